/*
 * Handles incoming push data messages. It splits the body into a two-letter country code, a
 * display text and a trailing list of per-country update stamps. If the code names a tracked
 * country, it queues an advisory refresh for that country plus any tracked country whose stored
 * update time is older than its server stamp. A message titled with the deleted-messages text
 * refreshes every tracked country instead. When either case applies, one high-importance
 * notification is posted that opens the splash screen with the title, text and code as extras.
 */
package ca.gc.dfatd.travel.android.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.SplashScreen;
import ca.gc.dfatd.travel.android.TravelBaseActivity;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryRefreshTask;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseMessageHandler extends FirebaseMessagingService {

    private static final String TAG = FirebaseMessageHandler.class.getSimpleName();
    /**
     * Five spaces split the display text from the trailing list of country update stamps; indexOf
     * finds it, so the first run of five spaces in the body wins.
     */
    private static String SEPARATOR = "     ";

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;

    @Override
    public final void onMessageReceived(final RemoteMessage remoteMessage) {

        // Only data-payload keys are read; a message missing either "title" or "body" skips all
        // handling and only reaches the log line at the end.
        String title = remoteMessage.getData().get("title");
        String msgBody = remoteMessage.getData().get("body");
        boolean handle = false;

        if (title != null && msgBody != null) {
                // The first two characters are taken as the country code, so the body must be at
                // least two characters long. Example: "FRAdvisory changed
                // FR1700000000DE1699999999" gives code "FR", display text "Advisory changed" and
                // stamp list "FR1700000000DE1699999999".
                String tcode = msgBody.substring(0, 2);
                Log.i(TAG, "sendNotification>> " + title + ", " + msgBody + ", " + tcode);

                int separateIndex = msgBody.indexOf(SEPARATOR);
                // Without the separator, the display text is the whole body, code characters
                // included.
                String body = separateIndex != -1 ? msgBody.substring(2, separateIndex) : msgBody;

                // For a tracked country, refresh that country plus every tracked country whose
                // server timestamp is newer than the stored one.
                if (tcode != null && (TravelDatabaseHelper.isCountrySelected(tcode))) {
                    Country tracking = TravelDatabaseHelper.getCountryByCode(tcode);
                    if (tracking != null) {
                        handle = true;
                        // Ids of the advisories to re-fetch; the notified country goes first and
                        // can be added again below if its own stamp is also newer.
                        List<Integer> invalidIds = new ArrayList();
                        invalidIds.add(tracking.countryId);

                        // A body without the separator carries no update entries.
                        String timeInfo = separateIndex != -1 ? msgBody.substring(separateIndex + SEPARATOR.length()) : "";
                        Map<String, String> countryUpdates = parseCountryUpdates(new StringBuffer(timeInfo));
                        Log.i(TAG, "++++++Loaded last updated timestamp " + countryUpdates.size());
                        List<Country> trackedCountries = AppUtils.getTravelApplication().advisoryRepository.getTrackedCountries();
                        for (int i = 0; i < trackedCountries.size(); i++) {
                            Country c = trackedCountries.get(i);
                            String recentTCode = c.twoDigitCode;
                            Date recentDate = c.lastUpdatedTime;
                            Long dbUpdateTimestamp = TravelDatabaseHelper.toUnixSeconds(recentDate);
                            String countryUpdatedTimestamp = countryUpdates.get(recentTCode);
                            if (countryUpdatedTimestamp != null) {
                                // parseLong throws on anything but an optional sign and digits.
                                // The value is compared raw with toUnixSeconds' result, so both
                                // must use the same scale.
                                Long serverTimestamp = Long.parseLong(countryUpdatedTimestamp);
                                long recentUpdatedTimestamp = serverTimestamp;
                                long updateTimestampInDb = dbUpdateTimestamp;
                                Log.i(TAG, "++++++Long value recent update " + recentUpdatedTimestamp + " select update " + updateTimestampInDb);
                                Log.i(TAG, "+++++Recent update " + serverTimestamp + " in DB " + dbUpdateTimestamp);
                                Log.i(TAG, "_+++Compare " + (updateTimestampInDb < recentUpdatedTimestamp) + ">>>>" + (updateTimestampInDb == recentUpdatedTimestamp) + " >> " + (updateTimestampInDb > recentUpdatedTimestamp));
                                // A tracked country with no entry in the stamp list is skipped.
                                // One is added only when its stored time is strictly less than the
                                // server stamp, so equal stamps do not cause a refresh.
                                if (updateTimestampInDb < recentUpdatedTimestamp){
                                    invalidIds.add(c.countryId);
                                    Log.i(TAG, "++++To update " + LocaleUtils.formatDateTime(TravelDatabaseHelper.fromUnixSeconds(serverTimestamp)) + " country last update " + recentDate.toString()  + " (" + dbUpdateTimestamp + "<" + serverTimestamp + ")") ;
                                }
                            }
                        }
                        Log.i(TAG, "++++Also check lost notification, resync " + invalidIds.size() + " advisories in total");
                        AdvisoryRefreshTask.Params params = new AdvisoryRefreshTask.Params(invalidIds );
                        new AdvisoryRefreshTask(getApplicationContext()).execute(params);
                    }
                } else {
                    // Any message for an untracked code lands here; unless its title is the
                    // deleted-messages text, handle stays false and nothing is refreshed or shown.
                    if (title != null && title.equals(getString(R.string.gcm_message_deleted))) {
                        // lost notification count entire app updates
                        handle = true;
                        List<Country> countries = AppUtils.getTravelApplication().advisoryRepository.getTrackedCountries();
                        List<Integer> invalidIds = new ArrayList();
                        for (int i = 0; i < countries.size(); i++) {
                            Country c = countries.get(i);
                            invalidIds.add(c.countryId);
                        }
                        Log.i(TAG, "++++Lost notification, resync " + invalidIds.size() + " advisories");
                        AdvisoryRefreshTask.Params params = new AdvisoryRefreshTask.Params(invalidIds );
                        new AdvisoryRefreshTask(getApplicationContext()).execute(params);
                        // The deleted-messages notification shows a fixed explanatory text instead
                        // of the pushed body.
                        body = getResources().getString(R.string.gcm_message_deleted_details);
                    }

                }
                if(handle){
                    // The manager and builder fields are reassigned on every handled message, so
                    // they carry nothing from one message to the next.
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent resultIntent = new Intent(this, SplashScreen.class);
                    resultIntent.putExtra("fromActivity", TravelBaseActivity.class.getName());
                    resultIntent.putExtra("notification", true);
                    resultIntent.putExtra("title", title);
                    resultIntent.putExtra("message", body);
                    resultIntent.putExtra("twoDigitCode", tcode);
                    // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT puts
                    // this message's extras into a matching intent that is still pending.
                    // FLAG_ONE_SHOT lets it fire once.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            getApplicationContext(),
                            0,
                            resultIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        // Creating a channel whose id already exists does not reset the user's
                        // settings for it, so repeating this per message keeps those settings.
                        // Before Android O there are no channels, and the builder is used without
                        // one.
                        NotificationChannel notificationChannel = new NotificationChannel("GoCTravel", "GoCTravel", importance);
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationBuilder = new Notification.Builder(getApplicationContext());
                        notificationBuilder.setChannelId("GoCTravel");
                    } else {
                        notificationBuilder = new Notification.Builder(getApplicationContext());
                    }


                    notificationBuilder.setSmallIcon(R.drawable.travel_smart_app_icon)
                            .setContentTitle(title)
                            .setContentText(body);
                    notificationBuilder.setContentIntent(resultPendingIntent);
                    // The fixed id makes each new notification replace the previous one rather
                    // than stack.
                    notificationManager.notify(8689 , notificationBuilder.build());
                }
        }
        Log.i(TAG, "Received: " + remoteMessage.toString());
    }

    /**
     * Turns a run of code/number entries into a map from code to the raw number text. A code is
     * two uppercase ASCII letters or the five characters "PT-20", and its number runs until the
     * next uppercase letter or the end. Example: "PT-20123US456" gives PT-20→"123", then US→"456".
     * A repeated code keeps its last value.
     */
    private static Map<String, String> parseCountryUpdates(StringBuffer countryUpdatesStrBuf) {
        Log.i(TAG, "countryUpdatesStrBuf = " + countryUpdatesStrBuf.toString());
        Map<String, String> res = new HashMap<>();
        int offset = 0;
        while (countryUpdatesStrBuf.length() > offset) {
            String line = countryUpdatesStrBuf.substring(offset);
            // Parsing stops when two or fewer characters remain, or when the text at the offset
            // does not start with a code.
            if (line.length() > 2) {
                String tCode = "";
                String tCodeNumber = "";
                boolean hack = line.startsWith("PT-20");
                int tCodeLen = hack ? 5 : (line.charAt(0) >= 'A' && line.charAt(0) <= 'Z') && (line.charAt(1) >= 'A' && line.charAt(1) <= 'Z') ? 2 : -1;
                if (tCodeLen != -1) {
                    tCode = line.substring(0, tCodeLen);
                    line = line.substring(tCodeLen);
                    tCodeLen = line.length();
                    int numOffset = 0;
                    // Anything but an uppercase letter counts as part of the number, so values are
                    // not checked for digits. A code followed directly by another code, as in
                    // "FRDE12", maps FR to an empty string.
                    while (numOffset < line.length()) {
                        if (((line.charAt(numOffset) >= 'A' && line.charAt(numOffset) <= 'Z'))) {
                            tCodeLen = numOffset;
                            break;
                        }
                        numOffset++;
                    }
                    tCodeNumber = line.substring(0, tCodeLen);
                    res.put(tCode, tCodeNumber);
                    Log.i(TAG, "__put " + tCode + " - " + tCodeNumber);
                    // Each pass moves forward by at least the code's length, so the loop always
                    // ends.
                    offset += (tCodeLen + tCode.length());
                } else {
                    // nothing parseable left, stop instead of looping forever
                    break;
                }

            } else {
                break;
            }
        }
        return res;
    }
}
