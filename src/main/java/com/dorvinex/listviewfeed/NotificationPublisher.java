/*
 * Runs when its broadcast arrives. It downloads a page, looks for a voucher code that is not
 * already saved, and posts a notification titled with that code. onReceive first copies the saved
 * codes and both table selectors from MainActivity's preferences into fields. It then hands off to
 * a worker thread, where fetchLatestCode fetches MainActivity.url with Jsoup and calls loadFeed
 * once with the app selector and once with the desktop selector. The app result is preferred.
 * getNotification builds the notification that opens MainActivity.
 */
package com.dorvinex.listviewfeed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.support.v4.app.TaskStackBuilder;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotificationPublisher extends BroadcastReceiver {

    /**
     * The extra key whose int value becomes the notification id. A missing extra gives 0, and a
     * later notification with the same id replaces the earlier one.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    /**
     * Per-broadcast state that loadFeed reads. onReceive sets it before starting the worker.
     */
    String savedAppCodes = null;
    String savedDesktopCodes = null;

    String desktopCodeFormat = null;
    String appCodeFormat = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
        savedAppCodes = prefs.getString("FIRST_APP_CODE", null);
        savedDesktopCodes = prefs.getString("FIRST_DESKTOP_CODE", null);
        // When the preferences hold no selector, MainActivity's defaults are used.
        desktopCodeFormat = prefs.getString("desktopCodeFormat", MainActivity.defaultDesktopCodeFormat);
        appCodeFormat = prefs.getString("appCodeFormat", MainActivity.defaultAppCodeFormat);

        // The page is read on a worker thread; goAsync keeps the broadcast open until it ends.
        final PendingResult pendingResult = goAsync();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Network access happens on this thread
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                String newCode = fetchLatestCode(context, intent);

                // The same rule of more than three characters that loadFeed applies. The code is
                // uppercased for the title.
                if (newCode != null && newCode.length() > 3) {

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    int id = intent.getIntExtra(NOTIFICATION_ID, 0);

                    notificationManager.notify(id, getNotification(context, newCode.toUpperCase()));

                }
                // Ends the async broadcast once the fetch is over, whether or not a notification
                // was posted.
                pendingResult.finish();
            }
        });
    }

    @SuppressLint("NewApi")
    private Notification getNotification(Context context, String newCode) {
        Intent myIntent = new Intent(context, MainActivity.class);

        // Building the parent stack gives MainActivity a back stack when it is opened from the
        // notification. Request code 0 with UPDATE_CURRENT reuses one PendingIntent, which
        // ONE_SHOT allows to fire once.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(myIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentTitle(newCode);
        builder.setContentText("New Lazada Voucher Code available.");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(resultPendingIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        // Tapping the notification both opens MainActivity and removes the notification.
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        return builder.build();
    }

    private String fetchLatestCode(Context context, Intent intent) {

        // Without a connection, no request is made and no notification follows.
        if(!MainActivity.isConnectingToInternet(context))
            return null;

        Document document = null;
        String newAppCode = null;
        String newDesktopCode = null;

        try {
            // In Jsoup, maxBodySize(0) removes the body size limit, and the timeout is 15000 ms,
            // or 15 seconds.
            document = Jsoup.connect(MainActivity.url)
                    .maxBodySize(0)
                    .timeout(15000)
                    .get();

            newAppCode = loadFeed(document, appCodeFormat);
            newDesktopCode = loadFeed(document, desktopCodeFormat);

            // A new app code wins over a new desktop code. An IOException from the fetch gives
            // null.
            if(newAppCode != null && newAppCode.length() > 0){
                return newAppCode;
            }
            if(newDesktopCode != null && newDesktopCode.length() > 0){
                return newDesktopCode;
            }

        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Reads column 0 of data rows 1 to 3 in the first matching table. It returns the first cell
     * whose trimmed text is longer than three characters and whose lowercase form is not a
     * substring of the saved codes. The selector chooses which saved string is used: "AppCode"
     * found after position 0 means app codes, otherwise desktop codes. With saved text containing
     * "efgh", a cell reading "EFGH " is skipped and "WXYZ1" returns "wxyz1".
     */
    private String loadFeed(Document document, String formatCode) {

        int maxRow = 51;
        int lastCodeRow = 3;

        // Only the first match's rows are read. A page with no match has no new code.
        Elements tables = document.select(formatCode);
        if(tables.isEmpty()){
            return null;
        }
        Elements rowElems = tables.get(0).select("TR");

        // Caps the scan at the table's row count, so a two-row table examines only row 1.
        if(rowElems.size() <= maxRow){
            maxRow = rowElems.size();
        }

        //For each row, skipping the header row
        int rowIdx = 1;

        // The rowIdx <= lastCodeRow bound limits the scan to data rows 1 to 3. For example, a 10-row
        // table has rows 1, 2 and 3 examined.
        while(rowIdx < maxRow && rowIdx <= lastCodeRow){
            Elements colElems = rowElems.get(rowIdx).select("TD");

            int colIdx = 0;
            while(colIdx < colElems.size()){
                Element colElem = colElems.get(colIdx);

                if(colIdx == 0){
                    if(colElem.text() != null && colElem.text().trim().length() > 3){
                        if(formatCode.indexOf("AppCode") > 0){
                            if(savedAppCodes.indexOf(colElem.text().trim().toLowerCase()) < 0){
                                return colElem.text().trim().toLowerCase();
                            }
                        }else{
                            if(savedDesktopCodes.indexOf(colElem.text().trim().toLowerCase()) < 0){
                                return colElem.text().trim().toLowerCase();
                            }
                        }
                    }
                }

                // Stepping by 2 visits the even columns, but only column 0 is tested.
                colIdx += 2;
            }

            rowIdx++;
        }

        return null;
    }


}
