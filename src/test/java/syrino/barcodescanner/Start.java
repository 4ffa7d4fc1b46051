/*
 * Runs the app's launch path under Robolectric and reports what results. The launcher activity
 * comes from the package manager's launch intent rather than being named, and it is built and set
 * up. The service intent it started is then run synchronously. The test prints the loaded URL,
 * each checked tab, the service that ran and every notification, then draws the window's decor
 * view into a PNG. The shop property is handled before the activity starts, so the proxy settings
 * already apply to its loads and to the service's fetch.
 */
package syrino.barcodescanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.View;

import example.shop.ShopServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: opens the launcher's activity, runs the
 * RssService intent that it started, prints what the screen holds and saves a picture of the
 * window to target/start.png. With -Dshop=FOLDER the shop's stand-in (stubs/) serves FOLDER.
 * Run: mvn -q test -Dtest=Start [-Dshop=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        if (System.getProperty("shop") != null) {
            ShopServer.start(new File(System.getProperty("shop")));
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launch component is not an Activity, and the cast that follows
        // expects that activity to be MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        // The first started service is run as RssService, the service that MainActivityTest checks
        // is started first.
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(RssService.class, started).create().get().onHandleIntent(started);

        System.out.println(activity.getLocalClassName() + " shows " + shadowOf(activity.myWebView).getLastLoadedUrl());
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        // Each checked menu item is printed, so this loop prints the checked tab or tabs.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.getItem(i).isChecked()) {
                System.out.println("Checked tab: " + tabs.getItem(i).getTitle());
            }
        }
        System.out.println("Ran " + started.getComponent().getShortClassName());
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw paint
        // real pixels into it.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
