/*
 * Loads the code page once in onCreate, on the main thread. Jsoup parses the app table, then the
 * desktop table, into one shared list of FeedItem rows, which FeedListAdapter shows with a search
 * box that filters as the text changes. Each parse also returns the lower-cased codes, which are
 * saved in the prefs before an hourly alarm is set for NotificationPublisher. Any failure while
 * loading leaves the list empty and shows a toast. The rest are click handlers for the row buttons
 * and static helpers for connectivity and for muting the music stream.
 */
package com.dorvinex.listviewfeed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvinex.listviewfeed.adapter.FeedListAdapter;
import com.dorvinex.listviewfeed.data.FeedItem;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the codes of the code page's app and desktop tables, with a search, and schedules
 * NotificationPublisher to check the page for new ones.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Name of the prefs file that holds the table selectors and the saved code lists;
     * MainActivityTest reads it by this constant too.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";

    // The page with the code tables, and the selectors of its tables. The prefs "appCodeFormat"
    // and "desktopCodeFormat" take the place of these selectors when set.
    public static String url = "https://www.lazada.com.my/voucher-codes/";
    /**
     * Selectors go straight to Jsoup's select, so a pref value must be valid CSS selector syntax;
     * loadFeed reads only the first element that matches.
     */
    public static String defaultAppCodeFormat = "table#AppCode";
    public static String defaultDesktopCodeFormat = "table#DesktopCode";

    // Interstitials that FabActivity has shown in this process
    public static int countFabInterstitialAd = 0;

    private ListView listView;
    private FeedListAdapter listAdapter;
    /**
     * Both loadFeed calls fill this one list, so ad-slot positions count across the app and
     * desktop tables together; the adapter is given this same list.
     */
    private List<FeedItem> feedItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        listView = (ListView) findViewById(R.id.list);
        feedItems = new ArrayList<FeedItem>();

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);

        // Network access happens on this thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts the main-thread network check; without it Jsoup's get would throw
        // NetworkOnMainThreadException, the catch would take it, and the list would always come up
        // empty.
        StrictMode.setThreadPolicy(policy);

        try {
            // Throwing here sends the no-connection case through the same catch as a failed fetch,
            // so both end in an empty list and the same toast.
            if (!isConnectingToInternet(this)) {
                throw new IllegalStateException("No connection");
            }
            // maxBodySize(0) removes Jsoup's body size limit so a long page is not cut off; the
            // timeout is 15 seconds, during which the UI thread is blocked.
            Document document = Jsoup.connect(url)
                    .maxBodySize(0)
                    .timeout(15000)
                    .get();

            // The app table goes first, so its rows come before the desktop rows. A selector that
            // matches nothing makes loadFeed throw, which lands in the catch.
            String appCodes = loadFeed(document, prefs.getString("appCodeFormat", defaultAppCodeFormat));
            String desktopCodes = loadFeed(document, prefs.getString("desktopCodeFormat", defaultDesktopCodeFormat));

            // NotificationPublisher needs both before its first run
            prefs.edit().putString("FIRST_APP_CODE", appCodes)
                    .putString("FIRST_DESKTOP_CODE", desktopCodes)
                    .commit();
            // Reached only after both tables parsed and the codes were committed; on any failure
            // above, no alarm is set.
            scheduleNotification();
        } catch (Exception e) {
            // Drops rows the app table may already have added when the desktop table fails, so the
            // list is never left half loaded.
            feedItems.clear();
            Toast.makeText(this, "Unable to load codes. Please try again later.", Toast.LENGTH_LONG).show();
        }

        // Built after the try so the screen always gets an adapter, whether the list is empty or
        // not.
        listAdapter = new FeedListAdapter(this, feedItems);
        listView.setAdapter(listAdapter);

        EditText search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit; an empty string brings back the full list, as
                // MainActivityTest checks.
                listAdapter.filter(s.toString());
            }
        });
    }

    /**
     * Adds a FeedItem for each row of the table, skipping the header row, and returns the codes
     * in lower case, one a line.
     */
    private String loadFeed(Document document, String formatCode) {
        String codes = "";
        // get(0) throws IndexOutOfBoundsException when the selector finds no table, and that
        // reaches onCreate's catch; only the first match is read.
        Elements rowElems = document.select(formatCode).get(0).select("TR");

        // Starts at 1 to skip the header row; a table with only a header adds nothing and returns
        // an empty string.
        for (int rowIdx = 1; rowIdx < rowElems.size(); rowIdx++) {
            Element rowElem = rowElems.get(rowIdx);
            Elements colElems = rowElem.select("TD");

            FeedItem item = new FeedItem();
            // On a row with no TD, eq(0) gives empty Elements whose text is empty, so a missing
            // cell yields an empty name rather than an exception.
            item.setName(colElems.eq(0).text().trim());
            item.setStatus(colElems.eq(1).text().trim());
            // absUrl resolves a relative href against the page's address, so /go/desk5 becomes an
            // absolute URL on the page's host; url stays null when the row has no link.
            Element link = rowElem.select("a[href]").first();
            if (link != null) {
                item.setUrl(link.absUrl("href"));
            }
            Element image = rowElem.select("img[src]").first();
            if (image != null) {
                item.setImge(image.absUrl("src"));
            }
            // This is the load time, not a date taken from the page, so every row of one load gets
            // nearly the same value.
            item.setTimeStamp(String.valueOf(System.currentTimeMillis()));

            feedItems.add(item);
            // Extra row for an ad slot
            if (feedItems.size() == 2 || feedItems.size() % 15 == 0) {
                // Adds the same object again as an extra position. Sizes 2, 15, 30, 45 trigger it
                // (2 becomes 3, 15 becomes 16), so the copies land at indices 2, 15, 30 and 45.
                // The copy is not added to codes.
                feedItems.add(item);
            }
            // Each code appears once, lower-cased and newline-ended; for example, APPSAVE10 and
            // Collect from Shop give "appsave10\ncollect from shop\n".
            codes += item.getName().toLowerCase() + "\n";
        }
        return codes;
    }

    private void scheduleNotification() {
        // The fixed extra and request code 0 make every call yield the same PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras instead of creating a new one.
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Registering the same PendingIntent again replaces the earlier alarm, so each onCreate
        // restarts the schedule: the first check is an hour from now, then about hourly. Inexact
        // lets the system batch it, and RTC_WAKEUP wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    /**
     * Returns false when there is no active network (null info) or when it is not yet connected.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void muteSound(Context context) {
        setMusicMute(context, true);
    }

    public static void unmuteSound(Context context) {
        setMusicMute(context, false);
    }

    /**
     * API 23 and up mute through adjustStreamVolume with flag 0, so no volume UI appears; older
     * versions use setStreamMute.
     */
    private static void setMusicMute(Context context, boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }

    public void openFlashSales(View v) {
        startActivity(new Intent(this, FabActivity.class));
    }

    public void openFavorites(View v) {
        startActivity(new Intent(this, FavoritesActivity.class));
    }

    public void copyCode(View v){
        // Tags containing "Collect" are treated as having no code.
        if(v.getTag() != null && !v.getTag().toString().contains("Collect")) {
            // Copies the tag text under an empty clip label and echoes it in the toast; for
            // example, APPSAVE10 gives "APPSAVE10 copied.".
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", v.getTag().toString());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getApplicationContext(), v.getTag().toString() + " copied.", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getApplicationContext(), "No code available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the tag's text as plain text through a chooser, so the user picks the receiving app
     * each time.
     */
    public void shareCode(View v){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, v.getTag().toString());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    public void openSite(View v){
        // A null tag falls back to the site's home page.
        String siteUrl = (String)v.getTag();

        if(siteUrl ==null){
            siteUrl ="https://www.lazada.com.my/";
        }
        // Opens the URL in whatever app handles ACTION_VIEW for it, with FLAG_ACTIVITY_CLEAR_TOP
        // added.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(browserIntent);
    }

}
