/*
 * Sets up process-wide state before any activity runs. MyUtils gets the Application, Firebase is
 * initialized, and the default notification channel is registered so that notifications can be
 * posted to it.
 */
package com.obnotro.onevonelivevideocall;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MyUtils.getInstance().init(this);
        FirebaseApp.initializeApp(this);
        // The channel id comes from a resource string, so the messaging service and the tests name
        // the same channel.
        NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
