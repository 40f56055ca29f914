package com.drareto.qris.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import app.notifications.AppSettings;
import app.notifications.HeartbeatScheduler;
import app.notifications.NotificationCapture;
import app.notifications.QrisExecutors;

public final class QrisNotificationListenerService extends NotificationListenerService {
    /**
     * Volatile because HeartbeatWorker and the UI read it from other threads, while these
     * callbacks write it.
     */
    public static volatile boolean connected;

    @Override
    public final void onListenerConnected() {
        super.onListenerConnected();
        connected = true;
        Context context = getApplicationContext();
        context.getApplicationContext().getSharedPreferences("qris_hook_listener_log", 0).edit().putLong("connected_at", System.currentTimeMillis()).apply();
        // A heartbeat shortly after connecting reports the recovery quickly; after a disconnect a
        // longer delay (60) is used.
        HeartbeatScheduler.scheduleHeartbeatNow(getApplicationContext(), 5L);

        Context context3 = getApplicationContext();
        // The watcher runs only while the hook is active. startForegroundService can be refused,
        // so a failure is logged rather than crashing the listener.
        if (AppSettings.loadSettings(context3).active) {
            try {
                Context context4 = getApplicationContext();
                context4.getApplicationContext().startForegroundService(new Intent(context4.getApplicationContext(), (Class<?>) WatcherService.class));
            } catch (Exception e) {
                Log.w("DrareToQrisHook", "Could not start the watcher service", e);
            }
        } else {
            Context context5 = getApplicationContext();
            context5.getApplicationContext().stopService(new Intent(context5.getApplicationContext(), (Class<?>) WatcherService.class));
        }
    }

    @Override
    public final void onListenerDisconnected() {
        connected = false;
        Context context = getApplicationContext();
        context.getApplicationContext().getSharedPreferences("qris_hook_listener_log", 0).edit().putLong("disconnected_at", System.currentTimeMillis()).apply();
        HeartbeatScheduler.scheduleHeartbeatNow(getApplicationContext(), 60L);
        ComponentName componentName = new ComponentName(this, (Class<?>) QrisNotificationListenerService.class);
        // Asks the system to bind the listener again right away instead of waiting for the user.
        requestRebind(componentName);
        super.onListenerDisconnected();
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification statusBarNotification) {
        statusBarNotification.getClass();
        Context context = getApplicationContext();
        // Parsing and storage run on the worker executor, keeping the listener callback short.
        QrisExecutors.workerExecutor.execute(new NotificationCapture(context, statusBarNotification));
    }
}
