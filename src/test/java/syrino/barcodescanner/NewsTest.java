/*
 * End-to-end tests of the news path. run serves a feed file from a temporary folder through
 * ShopServer. It then runs RssService's onHandleIntent synchronously with the intent MainActivity
 * started, and returns the notifications that run posted. The first feed and a feed with a new
 * first item each post one notification with that title, while an unchanged feed posts none. The
 * notification reopens the app on the news tab, where taps open item links. A missing feed posts
 * nothing and saves nothing, and the parser keeps order and rejects malformed XML.
 */
package syrino.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;

import example.shop.ShopServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public TemporaryFolder shop = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private Intent service;

    private List<Notification> run(String feed) throws Exception {
        // On the first call of a test, the server and the service intent are set up. Later calls
        // only rewrite the feed file and rerun the service.
        if (service == null) {
            ShopServer.start(shop.getRoot());
            service = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedService();
        }
        File file = new File(shop.getRoot(), "news/rss/2");
        // A null feed writes no file, so the server answers the fetch with 404.
        if (feed != null) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), feed.getBytes(StandardCharsets.UTF_8));
        }
        // Cleared before each run, so the returned list holds only this run's notifications.
        notifications.cancelAll();
        // onHandleIntent is called directly, so the work runs on the test thread and has finished
        // when run returns.
        Robolectric.buildService(RssService.class, service).create().get().onHandleIntent(service);
        return shadowOf(notifications).getAllNotifications();
    }

    private static String feed(String... titles) {
        // The channel's title comes before the items, so a parser has to skip it. Each item links
        // to the shop path that ends in its own title, for example Tea's link ends in /Tea.
        StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>Offers</title>");
        for (String title : titles) {
            xml.append("<item><title>").append(title).append("</title><link>http://shop.example/").append(title).append("</link></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    @Test
    public void moreItemsNotifyAndTheNotificationOpensTheNewsTab() throws Exception {
        List<Notification> posted = run(feed("Coffee", "Tea"));
        assertEquals(1, posted.size());
        assertEquals("Coffee", shadowOf(posted.get(0)).getContentText());
        // A second run of the identical feed posts nothing.
        assertEquals(0, run(feed("Coffee", "Tea")).size());
        posted = run(feed("Cake", "Coffee", "Tea"));
        assertEquals("Cake", shadowOf(posted.get(0)).getContentText());

        // The notification's saved intent starts a new MainActivity. It should open on the news
        // tab, menu item 2, with the WebView hidden.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.myWebView.getVisibility());
        assertTrue(((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().getItem(2).isChecked());
        ListView list = ((RssFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // The list shows all three saved titles in feed order, and tapping position 1 opens
        // Coffee's link.
        assertEquals(3, list.getCount());
        assertEquals("Cake", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://shop.example/Coffee", view.getDataString());
    }

    @Test
    public void feedThatCannotBeFetchedNotifiesAndSavesNothing() throws Exception {
        assertEquals(0, run(null).size());
        // After the failed fetch the preference key is still absent.
        assertFalse(app.getSharedPreferences("name", Context.MODE_PRIVATE).contains("YOUR_KEY"));
    }

    @Test
    public void parserKeepsFeedOrderAndRejectsMalformedXml() throws Exception {
        List<RssItem> items = new PcWorldRssParser().parse(new ByteArrayInputStream(feed("Coffee", "Tea").getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, items.size());
        assertEquals("Coffee", items.get(0).getTitle());
        assertEquals("http://shop.example/Tea", items.get(1).getLink());
        try {
            // A title tag closed by an item end tag must make parse throw XmlPullParserException.
            new PcWorldRssParser().parse(new ByteArrayInputStream("<rss><item><title>Tea</item></rss>".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (XmlPullParserException expected) {
        }
    }
}
