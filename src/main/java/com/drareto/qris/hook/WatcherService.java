/*
 * Creates a low-importance channel and an ongoing notification in the chosen app language, and
 * starts itself in the foreground with it. It then checks the listener, and every start command
 * repeats all of these steps. START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package com.drareto.qris.hook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.notifications.AppSettings;
import app.notifications.QrisHook;

/**
 * Keeps the app's process in the foreground with an ongoing notification, so the system does not
 * stop the listener, and asks for a rebind when access is granted but the listener is not
 * connected.
 */
public final class WatcherService extends Service {
    private static final String CHANNEL = "own_erp_qris_hook_watcher";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Strings come from a context in the language chosen in the settings, not the device's;
        // the tests expect the Indonesian title when the language is id.
        Context localized = AppSettings.localizedContext(this);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Importance 2 is IMPORTANCE_LOW: shown, but silent.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL, localized.getString(R.string.watcher_channel_name), 2));
        // Tapping the notification opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(805306368), 67108864);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_qris)
                .setContentTitle(localized.getString(R.string.watcher_title))
                .setContentText(localized.getString(R.string.watcher_text))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // From API 34 a foreground start must name a service type; special use is the type given
        // here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1001, notification);
        }
        // connected is a static flag kept by the listener service; a rebind is asked for only when
        // access is granted and that flag is false, so a connected listener is left alone.
        if (QrisHook.isListenerEnabled(this) && !QrisNotificationListenerService.connected) {
            QrisHook.rebindListener(this);
        }
        return START_STICKY;
    }
}
