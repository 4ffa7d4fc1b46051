/*
 * Hosts a WebView showing the shop site above a bottom navigation bar whose items switch between
 * the site's home page, its search page, an RSS fragment and a barcode scanner activity. onCreate
 * wires the WebView clients and the navigation listener, starts RssService and selects a first
 * tab; selectFragment does the switching, adding or removing the fragment tagged "notify" and
 * toggling the WebView's visibility. Scanner activities start through launchActivity, which first
 * makes sure the camera permission is held, and their result under request code 1 comes back in
 * onActivityResult as a search query loaded into the WebView. The activity is registered with
 * GlobalBus only between onStart and onStop.
 */
package syrino.barcodescanner;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.io.IOException;

public class MainActivity extends AppCompatActivity {


    /**
     * Key under which onSaveInstanceState stores mSelectedItem and onCreate reads it back.
     */
    private static final String SELECTED_ITEM = "arg_selected_item";

    private BottomNavigationViewEx mBottomNav;
    public WebView myWebView;
    public static final int NOTIFICATION_ID = 1;
    private static final int SECOND_ACTIVITY_RESULT_CODE = 0;
    /**
     * Holds a menu item id, not an index; selectFragment always sets it to the id of the item at
     * index 3, whichever item was tapped.
     */
    private int mSelectedItem;

    private static final int ZBAR_CAMERA_PERMISSION = 1;
    /**
     * Scanner class kept while the camera permission dialog is open, so onRequestPermissionsResult
     * can start it after a grant.
     */
    private Class<?> mPendingActivity;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    /**
     * Shared by showProgressDialog and hideProgressDialog; stays null until the first page starts
     * loading.
     */
    private ProgressDialog progress;
    private int onLoadResourceCount = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);
        // Installed before the service and WebView are set up, so an uncaught exception on any
        // thread from here on goes to the relaunching handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler());
        // Starts RssService on every creation of the activity, so each launch triggers one feed
        // check.
        startService();

        myWebView = (WebView) findViewById(R.id.web_n);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = myWebView.getSettings();
        // LOAD_DEFAULT uses cached responses while they are still valid and the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAppCacheEnabled(true);

        webSettings.setJavaScriptEnabled(true);


        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Any progress above zero asks for the dialog; showProgressDialog checks
                // isShowing, so callbacks at 10, 40 and 80 open only one dialog.
                if (progress > 0) {
                    showProgressDialog("Please Wait");
                }
                // At 100 the page is complete; hideProgressDialog also binds the back and share
                // buttons.
                if (progress >= 100) {
                    hideProgressDialog();
                }
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with the offline page bundled in the app's
                // assets before the toast appears.
                view.loadUrl("file:///android_asset/index.html");
                Toast.makeText(getApplicationContext(), "No internet Connection..تعذر الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the app has handled the URL itself.
                boolean value = true;
                // Shop and file URLs are loaded by hand into this same WebView.
                if (url.contains("shop.example")) {

                    view.loadUrl(url);
                } else if (url.startsWith("file:")) {
                    view.loadUrl(url);

                } else if (!url.contains("shop.example")) {
                    // links outside the shop open in an external app
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no app opens this link: stay on the page
                    }
                } else {
                    value = super.shouldOverrideUrlLoading(view, url);
                }
                return value;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // The WebView calls this for an HTTP error status on any resource, sub-resources
                // included, so one page can raise several toasts.
                Toast.makeText(view.getContext(), "sever is down try later ", Toast.LENGTH_LONG).show();
            }


        });

        mBottomNav = (BottomNavigationViewEx) findViewById(R.id.navigation);

        mBottomNav.enableAnimation(false);
        mBottomNav.enableShiftingMode(false);
        mBottomNav.enableItemShiftingMode(false);

        mBottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Returning true marks the tapped item as selected in the bar.
                        selectFragment(item);
                        return true;
                    }
                });


        // On recreation the stored value is looked up as an item id with findItem, with 3 as the
        // fallback when the key is missing; on a first launch the item at index 3 is chosen.
        MenuItem selectedItem;
        if (savedInstanceState != null) {
            mSelectedItem = savedInstanceState.getInt(SELECTED_ITEM, 3);
            selectedItem = mBottomNav.getMenu().findItem(mSelectedItem);
        } else {
            selectedItem = mBottomNav.getMenu().getItem(3);
        }
        selectFragment(selectedItem);

        // RssService.sendNotification puts KEY set to YOUR VAL in its intent, so a launch from the
        // notification shows the RSS fragment over whichever tab was selected above.
        String str = getIntent().getStringExtra("KEY");
        if (str != null && str.equals("YOUR VAL")) {
            // opened from the RSS notification: show the RSS tab
            addRssFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id so a rotation restores the same tab.
        outState.putInt(SELECTED_ITEM, mSelectedItem);
    }

    /**
     * Each branch first removes any fragment tagged "notify", committing only when one exists, so
     * the container holds at most one RSS fragment; the RSS branch then adds a fresh one in a
     * second transaction.
     */
    private void selectFragment(MenuItem item) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("notify");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


        switch (item.getItemId()) {
            case R.id.menu_notifications:
                // The scanner tab leaves the WebView as it is; the scan result arrives in
                // onActivityResult under request code 1.
                launchActivity(FullScannerActivity.class);
                if (fragment != null) {
                    ft.remove(fragment);
                    ft.commit();
                }

                break;
            case R.id.menu_search:

                myWebView.setVisibility(View.VISIBLE);
                if (fragment != null) {
                    ft.remove(fragment);
                    ft.commit();
                }
                myWebView.loadUrl("http://shop.example/search");
                break;

            case R.id.notify:

                if (fragment != null) {
                    ft.remove(fragment);
                    ft.commit();
                }
                // Hiding the WebView uncovers the container that holds the fragment.
                myWebView.setVisibility(View.GONE);
                Fragment frag = RssFragment.newInstance();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.container, frag, "notify");
                transaction.commit();

                break;


            case R.id.menu_home:

                if (fragment != null) {
                    ft.remove(fragment);
                    ft.commit();
                }
                myWebView.setVisibility(View.VISIBLE);
                myWebView.loadUrl("http://shop.example");

                break;
        }

        // The id saved for recreation always comes from index 3, not from the tapped item.
        MenuItem homeItem = mBottomNav.getMenu().getItem(3);
        mSelectedItem = homeItem.getItemId();

        // uncheck the other items.
        for (int i = 0; i < mBottomNav.getMenu().size(); i++) {
            MenuItem menuItem = mBottomNav.getMenu().getItem(i);
            // Only the item whose id matches the tapped one stays checked; every other item is
            // unchecked.
            menuItem.setChecked(menuItem.getItemId() == item.getItemId());
        }
    }

    public void showProgressDialog(final String msg) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the dialog is always created on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress == null || !progress.isShowing())
                    progress = ProgressDialog.show(MainActivity.this, "", msg);

            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The catch absorbs any failure here, a null dialog included, so hiding never
                // throws.
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Throwable ignore) {
                }
            }
        });
        // The back and share listeners are rebound each time a page reaches 100;
        // setOnClickListener replaces the earlier listener, so only the latest binding acts.
        ImageView imageView = (ImageView) this.findViewById(R.id.imageButton9);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myWebView.canGoBack();
                myWebView.goBack();
            }
        });
        ImageView imageView2 = (ImageView) this.findViewById(R.id.imageView5);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a plain-text share of the store link; createChooser shows the app picker
                // on every tap.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "https://play.google.com/store/apps/details?id=syrino.barcodescanner";
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share Souqly??");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.a5)));
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        //registring as subscriber when Activity start
        GlobalBus.getBus().register(this);
    }

    /**
     * Wraps the framework's startService(Intent) so onCreate can start the feed service in one
     * call.
     */
    private void startService() {
        Intent intent = new Intent(this, RssService.class);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        //unregister when activity has stopped
        GlobalBus.getBus().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The item at index 3 acts as the home tab; Back on any other tab first removes the RSS
        // fragment and shows the WebView again.
        MenuItem homeItem = mBottomNav.getMenu().getItem(3);

        if (keyCode == KeyEvent.KEYCODE_BACK && !homeItem.isChecked()) {
            myWebView.setVisibility(View.VISIBLE);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("notify");
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }

        }
        boolean setValue = true;
        // With WebView history, Back goes one page back, consumes the key and rechecks the home
        // item; otherwise the default handling runs, which can finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
            myWebView.goBack();

            mBottomNav.getMenu().getItem(3)
                    .setChecked(true);

        } else {
            setValue = super.onKeyDown(keyCode, event);
        }

        return setValue;
    }

    /**
     * Always ends with a new RSS fragment: any existing one is removed, a fresh instance is added,
     * and the item at index 2 is checked.
     */
    private void addRssFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("notify");
        if (fragment != null) {
            FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
            ft2.remove(fragment);
            ft2.commit();
        }
        myWebView.setVisibility(View.GONE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fragment = RssFragment.newInstance();

        ft.add(R.id.container, fragment, "notify");
        ft.commit();
        mBottomNav.getMenu().getItem(2)
                .setChecked(true);
    }


    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Layout click targets; each one goes through launchActivity so the camera permission is
     * checked first.
     */
    public void launchSimpleActivity(View v) {
        launchActivity(SimpleScannerActivity.class);
    }

    public void launchSimpleFragmentActivity(View v) {
        launchActivity(SimpleScannerFragmentActivity.class);
    }

    public void launchFullActivity(View v) {
        launchActivity(FullScannerActivity.class);
    }

    public void launchFullFragmentActivity(View v) {
        launchActivity(FullScannerActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Request code 1 is the one launchActivity uses; Uri.encode escapes the scanned text, so a
        // value of "12 34" is sent as q=12%2034.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // search the shop for the scanned code
            String msg = data.getStringExtra("returnedData");
            myWebView = (WebView) findViewById(R.id.web_n);
            myWebView.setVisibility(View.VISIBLE);
            myWebView.loadUrl("http://shop.example/search?q=" + Uri.encode(msg));
            mBottomNav.getMenu().getItem(3).setChecked(true);
        }
    }


    /**
     * Runs one ping to a fixed address and counts exit code 0 as online; waitFor blocks the
     * calling thread until ping exits.
     */
    public boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        boolean activeNetwork = false;
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 -W 2000 8.8.8.8");


            int exitValue = ipProcess.waitFor();
            activeNetwork = (exitValue == 0);


        } catch (IOException e) {
            // An exec failure or an interrupt is only logged and leaves the result false.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return activeNetwork;
    }

    /**
     * Returns true when either the mobile or the Wi-Fi network reports CONNECTED.
     */
    private boolean isNetworkAvailable() {
        boolean activeNetwork = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mobile.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTED) {
            activeNetwork = true;
        }

        return activeNetwork;
    }

    public void launchActivity(Class<?> cls) {
        // Without the permission, the class is kept and the dialog shown, and the grant callback
        // starts it; with the permission, it starts at once for a result.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // remember the activity to start once the permission is granted
            mPendingActivity = cls;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    ZBAR_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, cls);
            intent.putExtra("sampleData", "This is Sample Data");

            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty grantResults array, which the system returns when the request is
                // cancelled, is handled like a denial and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mPendingActivity != null) {
                        Intent intent = new Intent(this, mPendingActivity);
                        // Same extra and request code as launchActivity, so onActivityResult
                        // handles both paths alike.
                        intent.putExtra("sampleData", "This is Sample Data");

                        startActivityForResult(intent, 1);

                    }
                } else {
                    Toast.makeText(this, "Camera permission needed to use barcode scanner. Please allow in App Settings for additional functionality", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public void requestPermissionForCamera() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

        // The rationale flag is true after an earlier denial; in that case only a toast appears
        // and no permission dialog is shown.
        if (shouldProvideRationale) {
            Toast.makeText(this, "Camera permission needed to use barcode scanner. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            final String[] permissions = new String[1];
            permissions[0] = Manifest.permission.CAMERA;
            ActivityCompat.requestPermissions(this, permissions, CAMERA_PERMISSION_REQUEST_CODE);
        }

    }
}
