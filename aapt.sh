#!/bin/sh
# Build step, run by Maven in generate-sources after it copied the AARs to target/aar/<scope>/:
# unpacks them, puts each one's classes.jar where javac (compile) or surefire (test) finds it,
# and runs Debian's aapt once over the app's and the compile AARs' resources. That gives R.java
# for the app and each AAR's package, with constant ids, and the resource apk with the assets,
# which Robolectric finds through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
t=target
res="-S src/main/res"
pkgs=""
for aar in $t/aar/*/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    case $aar in
        */test/*) unzip -qo "$d/classes.jar" -d $t/aar/test-classes; continue ;;
        *) unzip -qo "$d/classes.jar" -d $t/classes ;;
    esac
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml $res -A src/main/assets \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=syrino.barcodescanner
EOF
