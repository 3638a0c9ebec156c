/*
 * Registers the app's one notification channel, id "notify_running", named after the app, at low
 * importance. On Android 8 and later, notifications posted to that id only show once init has run.
 */
package com.talvovo.microphone.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.talvovo.microphone.R;

/**
 * Notification channels of the app (Android 8 and later).
 */
public final class NotifyChannels {

    private NotifyChannels() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    public static void init(Context context) {
        // Channel classes exist only from API 26, so earlier versions skip registration entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // MicrophoneService's ongoing notification; low importance makes no sound.
            manager.createNotificationChannel(new NotificationChannel("notify_running", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
