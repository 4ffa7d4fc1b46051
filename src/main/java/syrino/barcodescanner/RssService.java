/*
 * Fetches the shop's RSS feed on the IntentService worker thread, parses it, and compares its item
 * count with the list stored from the previous run, posting a notification when the feed has
 * grown. The previous list is kept as JSON in SharedPreferences and staged through the static
 * savedItems list: loadArray fills it, onHandleIntent compares against it, and saveArray writes
 * the new list and empties the static list again. Tapping the notification opens MainActivity with
 * the extra that makes it show the RSS fragment.
 */
package syrino.barcodescanner;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class RssService extends IntentService {

    private static final String RSS_LINK = "http://shop.example/news/rss/2";

    public static final String ITEMS = "items";


    /**
     * Static, so it lives across service runs in one process; saveArray empties it, and loadArray
     * leaves it unchanged when nothing or an empty list is stored.
     */
    public static ArrayList<RssItem> savedItems = new ArrayList<RssItem>();
    /**
     * An action for intents that indicates that the task of parsing an RSS
     * feed has been finished.
     */
    public static final String ACTION_RSS_PARSED = "syrino.barcodescanner.ACTION_RSS_PARSED";
    /**
     * The name is given to the IntentService worker thread, which handles one intent at a time.
     */
    public RssService() {
        super("RssService");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<RssItem> items = null;


//        check logs for debugging
        Log.d(Constants.TAG, "Service started");

        try {
            PcWorldRssParser parser = new PcWorldRssParser();
            InputStream inputStream = getInputStream(RSS_LINK);
            // getInputStream returns null when the connection fails; the run then ends with the
            // stored list untouched.
            if (inputStream != null) {
                items = parser.parse(inputStream);


                loadArray(this);
                if (savedItems != null) {

                    // notify only when the feed has more items than last time
                    if (savedItems.size() != items.size())

                    {
                        // Example: 5 stored and 7 fetched posts the title of item 0 and saves the
                        // 7; 7 stored and 5 fetched saves silently. On a first run nothing is
                        // stored and savedItems is empty, so any non-empty feed notifies.
                        if (savedItems.size() < items.size()) {
                            sendNotification("عروض جديدة Souqly", items.get(0).getTitle());
                            saveArray(items);
                        } else {
                            saveArray(items);
                        }
                    } else {

                        saveArray(items);
                    }


                }

            }

        } catch (XmlPullParserException pue) {
            // Parse and read failures are only logged, so the stored list stays as it was.
            Log.w(pue.getMessage(), pue);
        } catch (IOException ie) {
            Log.w(ie.getMessage(), ie);
        }

    }


    /**
     * The whole list is written as one JSON string under a single key, replacing the previous
     * run's list.
     */
    public void saveArray(List<RssItem> items) {
        SharedPreferences sp = this.getSharedPreferences("name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        savedItems.clear();
        Gson gson = new Gson();


        String arraylist_in_string = gson.toJson(items); /* save the list as a JSON string */

        editor.putString("YOUR_KEY", arraylist_in_string);

        // commit writes synchronously, which this service does on its worker thread.
        editor.commit();

    }

    /**
     * Static, so other code can restore the saved list into savedItems with only a Context.
     */
    public static void loadArray(Context mContext) {

        SharedPreferences sp = mContext.getSharedPreferences("name", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String arraylist_in_string = sp.getString("YOUR_KEY", null);

        if (arraylist_in_string != null) {
            // TypeToken keeps the generic element type, so Gson builds RssItem objects instead of
            // generic maps.
            Type type = new TypeToken<ArrayList<RssItem>>() {
            }.getType();


            List<RssItem> arrayList = gson.fromJson(arraylist_in_string, type);

            if (arrayList != null) {
                if (arrayList.size() > 0) {
                    savedItems.clear();
                    savedItems.addAll(arrayList); /* restore the saved list */

                }
            }
        }
    }

    public InputStream getInputStream(String link) {
        InputStream inputStream = null;
        try {
            URL url = new URL(link);
            inputStream = url.openConnection().getInputStream();

        } catch (IOException e) {
            // On failure the method logs and returns null, which onHandleIntent treats as nothing
            // to parse.
            Log.w(Constants.TAG, "Exception while retrieving the input stream", e);
        }

        return inputStream;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void sendNotification(String Title, String Description) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setSmallIcon(R.mipmap.btn_stat_notify2);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and clears the activities above
        // it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("data", "message");
        // This is the extra that MainActivity.onCreate checks before showing the RSS fragment.
        notificationIntent.putExtra("KEY", "YOUR VAL");
        // The fixed request code 1000 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, with its extras refreshed each time.
        PendingIntent intent = PendingIntent.getActivity(this, 1000, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(intent);

// Sets the big icon to be used in the expanded notification
        b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.stat_notify2));

// Sets the title for the notification
        b.setContentTitle(Title);
// Sets the text body for the notification
        b.setContentText(Description);
// Dismisses the notification on click
        b.setAutoCancel(true);
//Setting Sound
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        b.setSound(uri);


        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Seconds since the epoch reduced modulo Integer.MAX_VALUE fit in a non-negative int;
        // notifications posted in different seconds get different ids and stack rather than
        // replace each other.
        int code = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        manager.notify(code, b.build());

    }
}
