/*
 * Receives push tokens and messages from Firebase Cloud Messaging. onNewToken stores the latest
 * token in the "sp" preferences, and JsApi.getDeviceToken reads it back from there for the web
 * page. onMessageReceived posts a system notification only for messages that carry a notification
 * payload, and only while MainActivity.isFront is false. Tapping that notification opens
 * MainActivity.
 */
package com.obnotro.onevonelivevideocall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.Logs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String PUSH_TAG = "pushTag";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logs.e(PUSH_TAG, "onNewToken," + token);
        // apply writes in the background, and each new token overwrites the previous one.
        getSharedPreferences("sp", Context.MODE_PRIVATE).edit()
                .putString("deviceToken", token)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            Logs.e(PUSH_TAG, " remoteMsg = " + new Gson().toJson(remoteMessage));
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // Data-only messages have no notification payload and are not shown.
            if (notification == null) {
                return;
            }
            Logs.e(PUSH_TAG, "notification = " + new Gson().toJson(notification));
            // While the app is in the foreground, no notification is posted.
            if (MainActivity.isFront) {
                return;
            }
            Logs.e(PUSH_TAG, "isFront =  false");
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
            // FLAG_ONE_SHOT lets the intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The channel id comes from resources; on Android 8.0 and later a channel with that id
            // must already exist, or the notification is not shown.
            Notification.Builder builder = new Notification.Builder(this, getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setContentIntent(pendingIntent);
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            manager.notify(0, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (remoteMessage != null) {
            try {
                new JSONObject(remoteMessage.getData()).getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
