/*
 * Runs MainActivity against a page served by an in-process HTTP server on a free loopback port,
 * whose address replaces MainActivity.url before each test. The page holds an AppCode table, built
 * from the rows a test passes to serve, and a fixed DesktopCode table. The tests check the listed
 * rows, search, favorites, copy and share, ad slots, the saved code lists, notifications from the
 * hourly alarm, and the empty list without a network. The test thread writes page and hold while
 * the server thread reads them.
 */
package com.dorvinex.listviewfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorvinex.listviewfeed.adapter.FeedListAdapter;
import com.dorvinex.listviewfeed.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The fixed second table has a status containing "min spend", which the search test matches,
     * and a relative link.
     */
    private static final String DESKTOP_TABLE = "<table id='DesktopCode'><tr><th>Code</th><th>Status</th></tr>"
            + "<tr><td>DESK5</td><td>RM5 off min spend</td><td><a href='/go/desk5'>Go</a></td></tr></table>";

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread replaces
     * them.
     */
    private volatile String page;
    // When set, the page answers only once the latch is opened
    private volatile CountDownLatch hold;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces only the app rows; the desktop table is always appended after them.
     */
    private void serve(String appRows) {
        page = "<html><body><table id='AppCode'><tr><th>Code</th><th>Status</th></tr>" + appRows + "</table>"
                + DESKTOP_TABLE + "</body></html>";
    }

    @Before
    public void startPage() throws Exception {
        // The default app rows are a code with a link and an image, and a Collect line with no
        // link.
        serve("<tr><td>APPSAVE10</td><td>RM10 off on the app</td><td><a href='/go/app10'><img src='/img/app10.png'></a></td></tr>"
                + "<tr><td>Collect from Shop</td><td>Free shipping</td></tr>");
        // Port 0 asks the system for any free port; the actual port is read back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context also answers /codes, since HttpServer matches contexts by path prefix.
        server.createContext("/", exchange -> {
            // Read once into a local, so a latch the test swaps in mid-request does not change
            // this request's wait.
            CountDownLatch latch = hold;
            if (latch != null) {
                try {
                    // Waits at most 20 seconds, so a request still gets an answer if the latch is
                    // never opened.
                    latch.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Declares the byte length, not the character count, since UTF-8 may use several bytes
            // per character.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Static, so every fetch made through MainActivity.url goes to this server.
        MainActivity.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/codes";
    }

    @After
    public void stopPage() {
        // Stops with no grace delay.
        server.stop(0);
    }

    private static List<String> shownNames(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only positions of view type 1 carry a code name and are collected; others are
            // skipped, so four positions give three names.
            if (adapter.getItemViewType(i) == 1) {
                names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.name)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void listsSearchesAndFavoritesTheCodes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);

        // Position 2 is an ad slot over a second copy of the row before it
        assertEquals(List.of("APPSAVE10", "Collect from Shop", "DESK5"), shownNames(list));
        // Row 0 is APPSAVE10, and its status cell is shown in txtStatusMsg.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("RM10 off on the app", ((TextView) first.findViewById(R.id.txtStatusMsg)).getText().toString());

        EditText search = activity.findViewById(R.id.search);
        // Matches only DESK5, whose status contains "min spend".
        search.setText("min spend");
        assertEquals(List.of("DESK5"), shownNames(list));
        search.setText("");
        assertEquals(List.of("APPSAVE10", "Collect from Shop", "DESK5"), shownNames(list));

        first.findViewById(R.id.btnFav).performClick();
        // The button's tag becomes bookmarked once the row is saved.
        assertEquals("bookmarked", first.findViewById(R.id.btnFav).getTag());
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView favoriteList = favorites.findViewById(R.id.list2);
        assertEquals(List.of("APPSAVE10"), shownNames(favoriteList));
        // A second click on the same row removes the favorite again.
        first.findViewById(R.id.btnFav).performClick();
        assertEquals(0, SharedPreference.getFavorites(app).size());
    }

    @Test
    public void bindsAnAdSlotAfterAnotherHasLoaded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        List<FeedItem> items = new ArrayList<FeedItem>();
        // 46 entries make positions 30 and 45 exist, the indices where loadFeed would place its
        // copies.
        for (int i = 0; i < 46; i++) {
            items.add(FavoritesActivityTest.item("CODE" + i, "RM" + i + " off"));
        }
        FeedListAdapter adapter = new FeedListAdapter(activity, items);

        adapter.getView(30, null, list);
        // Runs whatever the first getView posted to the main looper, such as an ad load, before
        // the second position is bound.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(adapter.getView(45, null, list));
    }

    @Test
    public void copiesAndSharesAPlainCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        View first = list.getAdapter().getView(0, null, list);

        first.findViewById(R.id.button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the code alone.
        assertEquals("APPSAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("APPSAVE10 copied.", ShadowToast.getTextOfLatestToast());

        first.findViewById(R.id.button_feed_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("APPSAVE10\nRM10 off on the app"));
        // No unset field may show up in the text as the word null.
        assertFalse(text, text.contains("null"));
    }

    @Test
    public void savesTheCodesAndNotifiesOfANewOne() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // loadFeed's lower-cased output, in which the Collect row counts as a code too.
        assertEquals("appsave10\ncollect from shop\n",
                app.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("FIRST_APP_CODE", null));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent that scheduleNotification registered; sending it delivers the same
        // broadcast the hourly alarm would.
        PendingIntent alarm = shadowOf(alarmManager).getNextScheduledAlarm().operation;

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        fire(alarm);
        // The page is unchanged since startup, so no notification is expected.
        assertEquals(0, shadowOf(notificationManager).size());

        // NewCode7 is not in the saved list, and the notification title is expected in upper case.
        serve("<tr><td>NewCode7</td><td>RM7 off</td></tr><tr><td>APPSAVE10</td><td>RM10 off on the app</td></tr>");
        fire(alarm);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("NEWCODE7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The app table is gone, and the desktop table has a new code
        page = "<html><body><table id='DesktopCode'><tr><th>Code</th></tr><tr><td>DESK9</td><td>RM9 off</td></tr></table></body></html>";
        // The page was set directly rather than through serve, so it has no AppCode table; only
        // DESK9 is expected.
        fire(alarm);
        notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("DESK9", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    // The page answers only after the receiver has returned; then waits for its check to end
    private void fire(PendingIntent alarm) throws Exception {
        // The server now holds its answer until this latch opens.
        hold = new CountDownLatch(1);
        alarm.send();
        // Delivers the broadcast on the main looper; the receiver returns while its fetch is still
        // held.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        CountDownLatch checked = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after any
        // check already queued there has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void showsAnEmptyListWithoutAConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isConnectingToInternet return false, so onCreate throws into
        // its own catch.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("Unable to load codes. Please try again later.", ShadowToast.getTextOfLatestToast());
    }
}
