/*
 * Checks the messaging path. A new token is stored where getDeviceToken reads it. Incoming
 * messages post a notification only while MainActivity is not in front. A notification's
 * customInfo extra is handed to the page through userClickNotification, whether the activity
 * starts from the notification or is already running.
 */
package com.obnotro.onevonelivevideocall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PushTest extends AppTestBase {
    private static final String CUSTOM_INFO = "{\"callId\":\"42\"}";
    /**
     * The customInfo JSON is passed as a single string argument, which is why it appears escaped
     * inside the handler call.
     */
    private static final String HANDED_TO_PAGE =
            "window.bridgeCallHandler(\"userClickNotification\",[\"{\\\"callId\\\":\\\"42\\\"}\"])";

    /** A message as Firebase hands it to the service, with a notification part or not. */
    private static RemoteMessage message(boolean withNotification) {
        Bundle bundle = new Bundle();
        bundle.putString("message", "call");
        if (withNotification) {
            // RemoteMessage finds its notification part under the gcm.n.* keys, so without them
            // the message carries data only.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Incoming call");
            bundle.putString("gcm.n.body", "Anna is calling you");
        }
        bundle.setClassLoader(null);
        return new RemoteMessage(bundle);
    }

    @Test
    public void newTokenIsStoredAndReachesThePage() throws Exception {
        // The token is stored before any activity exists. Launching afterwards shows that the page
        // reads the token from storage.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-9");
        launch();
        assertEquals("\"token-9\"", call("getDeviceToken", "null"));
    }

    @Test
    public void notificationIsPostedOnlyInTheBackground() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // No activity has been launched, so the app counts as in the background and a notification
        // is posted.
        service.onMessageReceived(message(true));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(service.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Incoming call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna is calling you", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        manager.cancelAll();
        // A message with no notification part posts nothing, even in the background.
        service.onMessageReceived(message(false));
        launch();
        // After launch the activity is in front, so even a message with a notification posts
        // nothing. The count then stays at zero.
        service.onMessageReceived(message(true));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void messageOfTheNotificationReachesThePageOnce() throws Exception {
        Intent fromNotification = new Intent(Intent.ACTION_MAIN).putExtra("customInfo", CUSTOM_INFO);
        fromNotification.setExtrasClassLoader(null);
        launch(fromNotification);
        // The message waits until the page calls showMainPage, and only then goes out.
        call("showMainPage", "null");
        assertEquals(HANDED_TO_PAGE, lastScript());
        // Answers the handler script as the page would. The second showMainPage then hands nothing
        // over.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"received\"");
        call("showMainPage", "null");
        assertEquals("", lastScript());
    }

    @Test
    public void messageReachesTheRunningPageAtOnceAndNoExtraHandsNothing() throws Exception {
        launch();
        call("showMainPage", "null");
        // Without a customInfo extra, showMainPage hands nothing to the page.
        assertEquals("", lastScript());
        Intent fromNotification = new Intent(activity, MainActivity.class).putExtra("customInfo", CUSTOM_INFO);
        fromNotification.setExtrasClassLoader(null);
        // An intent delivered to the running activity sends the message at once, without waiting
        // for another showMainPage.
        controller.newIntent(fromNotification);
        assertEquals(HANDED_TO_PAGE, lastScript());
    }
}
