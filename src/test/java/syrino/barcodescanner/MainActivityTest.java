/*
 * Robolectric tests of MainActivity as seen from outside. Each test gets a freshly set-up
 * activity, its bottom navigation view and that view's menu from the field initialisers. The tests
 * then drive the tabs, the WebView's clients, the back key, the scan flow and the crash handler.
 * They check what was loaded, started or shown. Menu item 3 is the tab expected to be checked
 * whenever the shop page is showing.
 */
package syrino.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.Decoder;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This single-permission array is passed both to grantPermissions and to
     * onRequestPermissionsResult.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * JUnit builds a new test instance for each test method, so every test starts with an activity
     * that has just been created, started and resumed.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BottomNavigationView nav = (BottomNavigationView) activity.findViewById(R.id.navigation);
    private final Menu tabs = nav.getMenu();

    private String loaded() {
        // Reads the URL most recently given to the WebView, as recorded by its shadow.
        return shadowOf(activity.myWebView).getLastLoadedUrl();
    }

    private boolean newsShown() {
        // Fragment transactions run on the main looper, so it is idled before the container is
        // checked.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RssFragment;
    }

    @Test
    public void startShowsTheShopHomeAndStartsTheNewsService() {
        assertEquals("http://shop.example", loaded());
        assertTrue(tabs.getItem(3).isChecked());
        // getNextStartedService removes and returns the oldest recorded service intent, so this is
        // the first service the activity started.
        assertEquals(new ComponentName(activity, RssService.class), shadowOf(activity).getNextStartedService().getComponent());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
        // Both methods are called again directly. Only the request code of the last permission
        // request is asserted.
        activity.setupToolbar();
        activity.requestPermissionForCamera();
        assertEquals(MainActivity.CAMERA_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void tabsLoadSearchAndHomeAndShowTheNews() {
        // setSelectedItemId runs the navigation view's selection handling, as a tap would.
        nav.setSelectedItemId(R.id.menu_search);
        assertEquals("http://shop.example/search", loaded());
        nav.setSelectedItemId(R.id.notify);
        assertTrue(newsShown());
        // The news tab hides the WebView rather than dropping it, so returning home makes it
        // visible again on the home page.
        assertEquals(View.GONE, activity.myWebView.getVisibility());
        nav.setSelectedItemId(R.id.menu_home);
        assertFalse(newsShown());
        assertEquals(View.VISIBLE, activity.myWebView.getVisibility());
        assertEquals("http://shop.example", loaded());
        assertTrue(tabs.getItem(3).isChecked());
    }

    @Test
    public void progressDialogThenBackAndShareIcons() {
        // At 30% progress a ProgressDialog appears. It is fetched before the 100% call, so the
        // second assertion checks that same dialog was dismissed.
        shadowOf(activity.myWebView).getWebChromeClient().onProgressChanged(activity.myWebView, 30);
        ProgressDialog dialog = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(activity.myWebView).getWebChromeClient().onProgressChanged(activity.myWebView, 100);
        assertFalse(dialog.isShowing());

        // canGoBack is forced true so the back button's click reaches goBack; the counter shows
        // exactly one call.
        shadowOf(activity.myWebView).setCanGoBack(true);
        activity.findViewById(R.id.imageButton9).performClick();
        assertEquals(1, shadowOf(activity.myWebView).getGoBackInvocations());
        activity.findViewById(R.id.imageView5).performClick();
        // The share icon starts a chooser that wraps a send intent whose text is the app's store
        // page.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=syrino.barcodescanner", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shopLinksStayOthersGoOutErrorsShowTheOfflinePage() {
        WebView web = activity.myWebView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each URL returns true, so the client handles every load itself. Asset pages and shop
        // URLs load in the same WebView and start no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/index.html"));
        assertEquals("file:///android_asset/index.html", loaded());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/p/1"));
        assertEquals("http://shop.example/p/1", loaded());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A URL on any other host is handed to an ACTION_VIEW activity, with the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://maps.example/x"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://maps.example/x", out.getDataString());
        // With checkActivities(true), startActivity throws when nothing resolves the intent. The
        // market URL must then still return true and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A load error swaps in the offline asset page and shows a toast. An HTTP error only shows
        // a toast, and here it gets a null request and a null response.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://shop.example");
        assertEquals("file:///android_asset/index.html", loaded());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No internet"));
        client.onReceivedHttpError(web, null, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("sever is down"));
    }

    @Test
    public void backKeyShowsTheWebViewGoesBackAndChecksHome() {
        // With the news tab shown and history available, one back press must be reported as
        // handled. It must also bring the WebView back, step its history once and check item 3
        // again.
        nav.setSelectedItemId(R.id.notify);
        assertTrue(newsShown());
        shadowOf(activity.myWebView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(newsShown());
        assertEquals(View.VISIBLE, activity.myWebView.getVisibility());
        assertEquals(1, shadowOf(activity.myWebView).getGoBackInvocations());
        assertTrue(tabs.getItem(3).isChecked());
    }

    @Test
    public void scanSearchesTheShopForTheCodeAndCancelLoadsNothing() throws Exception {
        // With the camera already granted, the scan tab starts the scanner directly instead of
        // asking first.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        nav.setSelectedItemId(R.id.menu_notifications);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FullScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // A cancelled scan with no data leaves the home page loaded.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("http://shop.example", loaded());

        // Encodes a real EAN-13 and decodes the bitmap with ZXing, giving a BarcodeResult like one
        // the camera would deliver.
        BitMatrix matrix = new MultiFormatWriter().encode("4006381333931", BarcodeFormat.EAN_13, 300, 100);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are laid out row by row: pixel i is at x = i % width, y = i / width, so with
            // width w, i = w + 1 is (1, 1). Set modules become opaque black and the rest opaque
            // white.
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        BarcodeResult read = new BarcodeResult(new Decoder(new MultiFormatReader())
                .decode(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)), null);
        // The scanner is built from the very intent MainActivity started, then fed the decoded
        // result directly instead of from the camera.
        FullScannerActivity scanner = Robolectric.buildActivity(FullScannerActivity.class, started.intent).setup().get();
        scanner.barcodeResult(read);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's reply goes back to MainActivity, which loads the shop's search page with
        // the code as parameter q and checks item 3 again.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("http://shop.example/search?q=4006381333931", loaded());
        assertTrue(tabs.getItem(3).isChecked());
    }

    @Test
    public void withoutCameraTheScanAsksFirst() {
        // Without the camera permission, the scan tab requests it. Robolectric records that
        // request as a permission-request activity plus the list of permissions asked for.
        nav.setSelectedItemId(R.id.menu_notifications);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Results are reported with request code 1. A denial starts no scanner and shows a toast;
        // the later grant starts FullScannerActivity.
        activity.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera permission needed"));

        activity.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(FullScannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void crashSchedulesTheRestartAndEndsTheProcess() {
        // This is the handler installed during setup, which the first test checks is a
        // MyExceptionHandler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // This SecurityManager allows everything except exit, which it turns into a
        // SecurityException carrying the status. The test therefore survives the handler's exit
        // call and can check that the status was 2.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        long crashed = System.currentTimeMillis();
        try {
            handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
            // Reaching fail means the handler returned without calling exit.
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            // Both settings are reset even on failure, so later tests run with a normal JVM and no
            // leftover crash handler.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }

        ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The delay is measured from the wall-clock time taken just before the crash. It must fall
        // between 200 ms and just under 1 s, on an RTC alarm.
        long delay = alarm.getTriggerAtMs() - crashed;
        assertTrue(delay >= 200 && delay < 1000);
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
        // The alarm's PendingIntent is an activity intent that reopens MainActivity with the crash
        // extra set to true.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("crash", false));
    }
}
