/*
 * Receives Firebase Cloud Messaging traffic and registers the device's push token with the web
 * app's backend. Incoming data messages become high-priority notifications that open WebActivity.
 * registerPushNotifications runs on every new token and can also be forced. It reads the user info
 * saved by saveUserInformation, fetches the current instance-ID token and POSTs it with the user's
 * GUID to the saved APIUrl. The token is remembered only after the API reports success, so an
 * unchanged token is not sent again unless forced. Each failure step shows an alert with its
 * reason.
 */
package com.gartetec.mxpmobile.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.gartetec.mxpmobile.Util.RequestQueueSingleton;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MXP MessagingService";

    /**
     * CHANNEL_ID_NOTIFICATIONS carries push messages and CHANNEL_ID_BLE carries the BLE service's
     * foreground notification.
     */
    public final static String CHANNEL_ID_NOTIFICATIONS = "com.gartetec.mxpmobile_notifications";
    public final static String CHANNEL_ID_BLE = "com.gartetec.mxpmobile_service";
    public final static String CHANNEL_ID_POOLING = "com.gartetec.mxpmobile_pooling";
    public final static String CHANNEL_ID_POOL_NOTIFICATION = "com.gartetec.mxpmobile_pool_notification";

    /**
     * A rotated token is registered without force. It is sent only if user info has been saved and
     * the token differs from the last one the backend accepted.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        registerPushNotifications(this, false);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "Remote Message Received");
        // Only the data payload is read; twi_title and twi_body become the title and body, and a
        // missing key gives null text.
        Map<String, String> data = remoteMessage.getData();
        createNotification(data.get("twi_title"), data.get("twi_body"));
    }

    /**
     * The channel is created before every build, because on API 26+ a notification is posted only
     * to an existing channel.
     */
    private void createNotification(String title, String message) {
        // Build notification
        createNotificationChannel(this, CHANNEL_ID_NOTIFICATIONS,
                R.string.notification_channel_notifications_name,
                R.string.notification_channel_notifications_description,
                NotificationManager.IMPORTANCE_HIGH);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_NOTIFICATIONS)
                .setSmallIcon(R.drawable.app128round)
                .setContentTitle(title)
                .setContentText(message)
                .setLights(Color.RED, 1000, 1000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        Intent resultIntent = new Intent(this, WebActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and refreshed
        // for every message, and a tap opens WebActivity in a new task. Each message is posted
        // with id 0, so it replaces the previous notification.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
    }

    /**
     * Shared with BLEService, which calls it before building its foreground notification. Each
     * channel gets red lights and the given importance and text resources.
     */
    public static void createNotificationChannel(Context context, String channel, int nameRes, int descriptionRes, int importance) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(nameRes);
            String description = context.getString(descriptionRes);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(channel, name, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setDescription(description);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Stores the token the backend last accepted, under a key taken from string resources; it is
     * written only after a successful registration response.
     */
    private static void saveFirebaseToken(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.variable_fcm_token), token)
                .apply();
    }
    /**
     * Returns an empty string when nothing is stored, which differs from any non-empty token, so
     * registration goes ahead.
     */
    private static String loadFirebaseToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.variable_fcm_token), "");
    }

    /**
     * Persists the user info as JSON text. A null userInfo leaves loadUserInformation returning
     * null, which turns registration off.
     */
    public static void saveUserInformation(Context context, JSONObject userInfo) {
        String userInfoStr = null;
        if (userInfo != null)
            userInfoStr = userInfo.toString();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.variable_api_user_info), userInfoStr)
                .apply();
    }
    /**
     * Returns null when nothing is saved; text that fails to parse triggers an alert and also
     * gives null.
     */
    public static JSONObject loadUserInformation(Context context) {
        String infoStr = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.variable_api_user_info), "");
        if (infoStr != null && infoStr.length() > 0) {
            JSONObject userInfo = null;
            try {
                userInfo = new JSONObject(infoStr);
            } catch (JSONException x) {
                registeringForNotificationsFailed(x.getMessage(), context);
            }
            return userInfo;
        }
        return null;
    }

    // Send new FCM token to WebApp Backend
    public static void registerPushNotifications(final Context context, final boolean force) {
        // Without saved user info, the method returns silently and never fetches a token.
        final JSONObject APIUserInfo = loadUserInformation(context);

        if (APIUserInfo != null) {
            // Get updated InstanceID token.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // The token fetch is asynchronous; a failed task and a null token both alert
                    // with No FCM token yet.
                    if (!task.isSuccessful()) {
                        registeringForNotificationsFailed("No FCM token yet", context);
                        return;
                    }

                    // Get new Instance ID token
                    final String DeviceToken = task.getResult().getToken();

                    if (DeviceToken != null) {

                        // Register again if forced or if the token differs from the last registered one
                        String oldToken = loadFirebaseToken(context);
                        // With force false and a saved token equal to DeviceToken, the whole
                        // request is skipped; a new token, or force true, sends it again.
                        if (force || oldToken == null || !oldToken.equals(DeviceToken)) {

                            try {
                                // Both keys must be present and non-empty; otherwise the user is
                                // alerted with Bad parameters from web app.
                                if (APIUserInfo.has("UserGUID") && APIUserInfo.has("APIUrl")) {

                                    String UserGUID = APIUserInfo.getString("UserGUID");
                                    String APIUrl = APIUserInfo.getString("APIUrl");

                                    if (UserGUID != null && UserGUID.length() != 0 && APIUrl != null && APIUrl.length() != 0) {

                                        Helper.toast(context, "Registering push notifications.");

                                        // WebApp API binds the current user with the Firebase DeviceToken
                                        JSONObject bind = new JSONObject();
                                        bind.put("UserGUID", UserGUID);
                                        bind.put("DeviceToken", DeviceToken);
                                        bind.put("BindingType", "fcm");

                                        // The POST body is UserGUID, DeviceToken and BindingType
                                        // fcm. The reply must be a JSON object with a boolean
                                        // success and, on failure, an optional reason.
                                        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, APIUrl, bind,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject object) {
                                                        try {
                                                            // getBoolean throws when success is missing or can't
                                                            // be read as a boolean, which lands in the catch
                                                            // below with the exception message.
                                                            if (object.getBoolean("success")) {
                                                                // Save last successfully registered token
                                                                saveFirebaseToken(context, DeviceToken);
                                                                Helper.toast(context, "Push notifications successfully registered.");
                                                            } else if (object.has("reason")) {
                                                                registeringForNotificationsFailed(object.getString("reason"), context);
                                                            } else {
                                                                registeringForNotificationsFailed("Unknown error from API", context);
                                                            }
                                                        } catch (JSONException x) {
                                                            registeringForNotificationsFailed(x.getMessage(), context);
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // Reports the HTTP status code when the server
                                                        // answered, or 0 when no response arrived, as with a
                                                        // timeout or no connectivity.
                                                        registeringForNotificationsFailed(String.valueOf(error.networkResponse != null ? error.networkResponse.statusCode : 0), context);
                                                    }
                                                });
                                        // The request goes on the shared queue and completes later
                                        // through the listeners above.
                                        RequestQueueSingleton.getInstance(context).add(request);
                                    } else {
                                        registeringForNotificationsFailed("Bad parameters from web app", context);
                                    }
                                } else {
                                    registeringForNotificationsFailed("Bad parameters from web app", context);
                                }
                            } catch (Exception x) {
                                // Also catches JSONException from building the body or reading the
                                // user info fields.
                                registeringForNotificationsFailed(x.getMessage(), context);
                            }
                        }
                    } else {
                        registeringForNotificationsFailed("No FCM token yet", context);
                    }
                }
            });
        }
    }
    /**
     * Every failure path ends here with one alert that puts the reason in parentheses, for example
     * Push notifications failed to register. (404).
     */
    private static void registeringForNotificationsFailed(String reason, Context context) {
        Helper.alert(context, "Attention", String.format("Push notifications failed to register. (%s)", reason), null);
    }
}
