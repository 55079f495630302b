/*
 * A foreground service that repeatedly POSTs a JSON body to a URL kept in default shared
 * preferences and turns each response with a non-empty id into a notification. Start saves the
 * URL, interval and data, then either starts the service, whose onStartCommand calls startPooling,
 * or sends a synchronous local StartAction broadcast to the running one. Every poll loop carries
 * the PoolingID value it was started with. Responses, errors and delayed re-sends whose id no
 * longer matches are dropped, so incrementing PoolingID in startPooling or stopService ends the
 * old loop. The server's timestamp is echoed in the next request, and notification messages
 * collect until NotificationClickedAction clears them.
 */
package com.gartetec.mxpmobile.Service;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.gartetec.mxpmobile.Util.RequestQueueSingleton;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PoolingService extends IntentService {


    private final String LOG_TAG = "MXP Mobile IntentService";
    public static final String CheckAction = "CheckPooling";
    public static final String StartAction = "StartPooling";
    public static final String StopAction = "StopPooling";
    public static final String NotificationClickedAction = "NotificationClickedPooling";
    public static final String NewNotificationAction = "NewNotificationPooling";
    private NotificationCompat.Builder notificationBuilder;
    private final BroadcastReceiver serviceReceiver = new PoolingServiceReceiver();
    public static final int POOLING_SERVICE_ID = 1338;
    public static final int POOLING_NOTIFICATION_ID = 133801;
    public static final int POOLING_NOTIFICATION_FLAG = 133802;
    /**
     * Generation counter for poll loops; only callbacks carrying the current value may send or
     * reschedule.
     */
    private int PoolingID = 0;
    private JsonObjectRequest jsonRequest;
    /**
     * Wall-clock millis when the last request was queued; planRequest measures the interval from
     * this moment.
     */
    private long PoolingCall = 0;
    /**
     * Last timestamp from the server, sent back in each request body; cancelCurrentRequest resets
     * it to 0 so a new loop starts from scratch.
     */
    private long PoolingTimestamp = 0;
    /**
     * Notification id to message for notifications not yet clicked; being a HashMap, the inbox
     * lines do not follow arrival order.
     */
    private Map<String,String> pendingNotifications;

    public PoolingService() {
        super("BLEService");
    }

    public PoolingService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        pendingNotifications = new HashMap<>();
        // One builder is reused for every pool notification, so each call must set or reset every
        // field it changes, including the style.
        notificationBuilder = new NotificationCompat.Builder(this, MessagingService.CHANNEL_ID_POOL_NOTIFICATION)
                .setSmallIcon(R.drawable.app128round)
                .setLights(Color.RED, 1000, 1000)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // StopAction is registered globally as well as locally because the Stop button on the
        // foreground notification sends an ordinary broadcast, while Stop() uses the local
        // manager.
        registerReceiver(serviceReceiver, new IntentFilter(StopAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter(StopAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter(CheckAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter(StartAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter(NotificationClickedAction));
        startForeground(POOLING_SERVICE_ID, buildForegroundNotification());
    }

    @Override
    public void onDestroy() {
        // Unregisters from both the global and the local receivers that onCreate registered with.
        unregisterReceiver(serviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    /**
     * onStartCommand is overridden without calling super, so no intent reaches this method; all
     * work runs from the receiver and the Volley callbacks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    private class PoolingServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case StartAction:
                    startPooling();
                    break;
                case StopAction:
                    // Preferences are cleared first, so a sticky restart finds no URL and stops
                    // itself.
                    deleteData();
                    stopService();
                    break;
                case NotificationClickedAction:
                    // After a click the next notification starts again as a single message rather
                    // than an inbox list.
                    pendingNotifications.clear();
                    break;
                // CheckAction lands here: it only tells the web page that pooling is running.
                default:
                    JSInterface receiver = JSInterface.getSingleton();
                    if(receiver != null) receiver.sendJSEvent("NativeEvent('PoolingStart');");
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPooling();
        // With START_STICKY the system may recreate the service and call this again; startPooling
        // rereads preferences, so it either resumes polling or stops if they were deleted.
        return START_STICKY;
    }

    private void deleteData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("poolUrl");
        editor.remove("poolData");
        editor.remove("poolInterval");
        editor.apply();
    }

    private void startPooling(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String url = preferences.getString("poolUrl","");
        String dataString = preferences.getString("poolData","");
        // Interval is stored in seconds (default 30) and converted to milliseconds for
        // sendRequest.
        int interval = preferences.getInt("poolInterval", 30);
        JSONObject data = Helper.getJSONObject(dataString);

        if(url != null && url.length() > 0){
            // Cancelling resets the timestamp to 0, and the pre-increment of PoolingID makes
            // callbacks from any earlier loop ignore themselves.
            cancelCurrentRequest();
            sendRequest(url, data, interval * 1000,++PoolingID);
            JSInterface receiver = JSInterface.getSingleton();
            if(receiver != null) receiver.sendJSEvent("NativeEvent('PoolingStart');");
        }
        else{
            // Nothing to poll without a URL, so the service shuts down.
            stopService();
        }
    }

    private void sendRequest(final String URL, final JSONObject data, final int interval, final int id){
        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("timestamp",this.PoolingTimestamp);
            jsonBody.put("data",data);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                URL,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject payload) {
                        // A response from a loop that has been restarted or stopped must not
                        // notify or reschedule.
                        if(PoolingID != id) return;
                        String npID = Helper.getArgsString(payload, "id");
                        String npTitle = Helper.getArgsString(payload, "title");
                        String npMessage = Helper.getArgsString(payload, "description");
                        // Whatever is read here, with -1 passed as the default, becomes the
                        // timestamp of the next request.
                        PoolingTimestamp = Helper.getArgsLong(payload, "timestamp", -1);
                        if(npID != null && npID.length() > 0) showPoolNotification(npID, npTitle,npMessage);
                        // The loop continues whether or not the response carried a notification.
                        planRequest(URL, data, interval, id);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(PoolingID != id) return;
                        Logger.d(LOG_TAG,error.getMessage());
                        // Errors, including the timeout from the retry policy below, reschedule
                        // just like successes, so polling survives network failures.
                        planRequest(URL, data, interval, id);
                    }
                }
        );

        // The request timeout equals the interval in milliseconds and no retries are made; retry
        // throws, so a timeout is delivered to the error listener.
        RetryPolicy retryPolicy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return interval;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw new VolleyError("Timed out");
            }
        };
        jsonRequest.setRetryPolicy(retryPolicy);
        RequestQueueSingleton.getInstance(this).add(jsonRequest);
        // Recorded after queueing; planRequest uses it to space sends one interval apart.
        PoolingCall = System.currentTimeMillis();
    }

    private void cancelCurrentRequest(){
        PoolingTimestamp = 0;
        // jsonRequest is cleared only when it was actually cancelled here.
        if(jsonRequest != null && !jsonRequest.isCanceled()){
            jsonRequest.cancel();
            jsonRequest = null;
        }
    }

    private void planRequest(final String URL, final JSONObject data, final int interval, final int id){
        final long currentMillis = System.currentTimeMillis();
        // Example with interval 30000: a request queued at 100000 and answered at 105000 gives
        // 75000 < 100000, so the delay is (100000 - 105000) + 30000 = 25000 and the next send
        // happens at 130000; a reply arriving 30000 or more after the send is followed at once.
        if(currentMillis - interval >= PoolingCall){
            sendRequest(URL, data, interval, id);
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The id is checked again because a stop or restart can happen during the delay.
                if(PoolingID == id) sendRequest(URL, data, interval, id);
            }
        },(PoolingCall - currentMillis) + interval);
    }

    private void showPoolNotification(String id, String title, String message){
        // The channel is set up before every post so the notify call always has a channel to use.
        MessagingService.createNotificationChannel(this,
                MessagingService.CHANNEL_ID_POOL_NOTIFICATION,
                R.string.notification_channel_pool_notification_name,
                R.string.notification_channel_pool_notification_description,
                NotificationManager.IMPORTANCE_HIGH);

        // A repeated id overwrites its message, so the count only grows for new ids.
        pendingNotifications.put(id, message);
        if(pendingNotifications.size() > 1) {
            // With several pending, the id passed to WebActivity becomes all pending ids joined by
            // commas.
            id = StringUtils.join(pendingNotifications.keySet(), ',');
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            int i = 0;
            // at most three lines are listed
            for(String key : pendingNotifications.keySet()){
                inboxStyle.addLine(String.format("%s (%s)", pendingNotifications.get(key), key));
                i++;
                if(i == 3) break;
            }

            // Example: 5 pending, 3 lines listed, summary reads "+2 more"; with 2 or 3 pending the
            // summary is empty.
            if(i != pendingNotifications.size())
                inboxStyle.setSummaryText(String.format("+%d more", pendingNotifications.size()-i));
            else
                inboxStyle.setSummaryText("");
            inboxStyle.setBigContentTitle(title);

            notificationBuilder
                    .setContentTitle(title)
                    .setContentText(pendingNotifications.size() == 1 ? "1 new notification." : String.format("%d new notifications.", pendingNotifications.size()))
                    .setStyle(inboxStyle);
        }
        else {
            notificationBuilder
                    .setContentTitle(title)
                    .setContentText(String.format("%s (%s)", message, id))
                    .setStyle(null);
        }

        Intent resultIntent = new Intent(this, WebActivity.class);
        // Brings an existing WebActivity to the front instead of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("PoolingID",id);
        resultIntent.setAction(NewNotificationAction);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras with the latest id list.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                POOLING_NOTIFICATION_FLAG,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed notification id means each post replaces the previous pool notification.
        mNotificationManager.notify(POOLING_NOTIFICATION_ID, notificationBuilder.build());
    }

    private void stopService(){
        // Incrementing first invalidates every pending response and delayed send of the current
        // loop before the request is cancelled.
        PoolingID++;
        cancelCurrentRequest();
        JSInterface receiver = JSInterface.getSingleton();
        if(receiver != null) receiver.sendJSEvent("NativeEvent('PoolingStop');");
        stopSelf();
    }

    private Notification buildForegroundNotification() {
        MessagingService.createNotificationChannel(this,
                MessagingService.CHANNEL_ID_POOLING,
                R.string.notification_channel_pooling_name,
                R.string.notification_channel_pooling_description,
                NotificationManager.IMPORTANCE_LOW);

        // The Stop button sends the global StopAction broadcast that onCreate registered for.
        Intent stopIntent = new Intent(StopAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent,PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, MessagingService.CHANNEL_ID_POOLING)
                .setSmallIcon(R.drawable.app128round)
                .setContentTitle(getString(R.string.notification_channel_pooling_name))
                .setContentText(getString(R.string.notification_channel_pooling_description))
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, "Stop", pendingIntent)
                .build();
    }

    /**
     * If the app is background-restricted, only a dialog offering the app's settings screen is
     * shown and nothing is saved or started.
     */
    public static void Start(final Activity activity, String url, JSONObject data, int interval){
        if(Helper.isAppBackgroundRestricted(activity)){
            Helper.confirm(
                    activity,
                    "Attention",
                    "Application background is disabled. Do you wish to open settings and enable it? (Battery -> Background)",
                    new Helper.DialogDelegate() {
                        @Override
                        public void onFinish(){
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    },
                    null
            );
            return;
        }
        if(url != null && url.length() > 0){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("poolUrl", url);
            editor.putInt("poolInterval", interval);
            // With null data any previously saved poolData stays in preferences and is posted
            // again.
            if(data != null) editor.putString("poolData", data.toString());
            editor.apply();
            boolean isServiceRunning = Helper.isServiceRunning(activity,PoolingService.class.getName());
            // A running service gets StartAction handled synchronously on the calling thread;
            // otherwise startService leads to onCreate and onStartCommand, which both begin
            // polling.
            Intent pool = (isServiceRunning) ? new Intent(StartAction) : new Intent(activity, PoolingService.class);
            if(isServiceRunning) LocalBroadcastManager.getInstance(activity).sendBroadcastSync(pool);
            else activity.startService(pool);
        }
    }

    public static void Stop(final Context context){
        // Reaches only a running service, through its local receiver; deleteData and stopService
        // run before this call returns.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(StopAction));
    }
}
