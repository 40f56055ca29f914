package com.drareto.qris.hook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import f2.StringUtils;

import app.notifications.AppSettings;
import app.notifications.DeliveryScheduler;
import app.notifications.HeartbeatScheduler;
import app.notifications.HookConfig;
import app.notifications.QrisHook;

import z1.NullSafeEquals;

public final class RestoreReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        // After boot or an app update, the listener binding and scheduled work must be set up
        // again.
        if (NullSafeEquals.equal(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || NullSafeEquals.equal(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            Context context2 = context.getApplicationContext();
            HookConfig hookConfigLoadSettings = AppSettings.loadSettings(context2);
            boolean z = hookConfigLoadSettings.active;
            // The watcher and delivery are restored only when the hook is active and notification
            // access is granted.
            if (z && QrisHook.isListenerEnabled(context2)) {
                QrisHook.rebindListener(context2);
                QrisHook.startWatcher(context2);
                DeliveryScheduler.scheduleDelivery(context2);
            }
            // Heartbeats depend only on a webhook URL, so they also report an inactive hook or
            // missing access.
            if (!StringUtils.isBlank(hookConfigLoadSettings.webhookUrl)) {
                HeartbeatScheduler.schedulePeriodicHeartbeat(context2);
                HeartbeatScheduler.scheduleHeartbeatNow(context2, 30L);
            }
            // Stops the watcher under exactly the conditions in which it was not started above.
            if (!z || !QrisHook.isListenerEnabled(context2)) {
                context2.getApplicationContext().stopService(new Intent(context2.getApplicationContext(), (Class<?>) WatcherService.class));
            }
        }
    }
}
