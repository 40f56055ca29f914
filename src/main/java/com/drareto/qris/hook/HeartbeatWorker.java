package com.drareto.qris.hook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import work.Data;
import work.NetworkConstraint;
import work.Result;
import work.Retry;
import work.Success;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import o1.CollectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import r0.NetworkPolicy;

import f2.StringUtils;

import app.notifications.AppSettings;
import app.notifications.EventDatabase;
import app.notifications.HookConfig;
import app.notifications.QrisHook;
import app.notifications.EventStore;
import app.notifications.WebhookResult;

/**
 * Reports the hook's health to the webhook and raises an alarm notification when the hook is
 * active but the listener is not usable. It also stores the trial flag and tenant code returned by
 * the server.
 */
public final class HeartbeatWorker extends Worker {
    public static final String TAG_PERIODIC = "heartbeat-periodic";
    public static final String ONE_OFF = "own_erp_qris_heartbeat_now";
    public static final String PERIODIC = "own_erp_qris_heartbeat";
    public static final NetworkConstraint online;

    public HeartbeatWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();

            HookConfig hookConfig = AppSettings.loadSettings(context);
            // Give the listener time to connect; if it does not, ask for a rebind and wait again.
            if (hookConfig.active && QrisHook.isListenerEnabled(context) && !QrisNotificationListenerService.connected) {
                // Polls every 500 ms for up to 8 s, then up to another 10 s after a rebind, so a
                // run can block for about 18 s. This is acceptable only because doWork runs off
                // the main thread.
                long deadline = System.currentTimeMillis() + 8000;
                while (!QrisNotificationListenerService.connected && System.currentTimeMillis() < deadline) {
                    Thread.sleep(500L);
                }
                if (!QrisNotificationListenerService.connected) {
                    QrisHook.rebindListener(context);
                    long rebindDeadline = System.currentTimeMillis() + 10000;
                    while (!QrisNotificationListenerService.connected && System.currentTimeMillis() < rebindDeadline) {
                        Thread.sleep(500L);
                    }
                }
            }
            // Settings are read again after the wait, so the reported active flag reflects any
            // change made during it.
            HookConfig hookConfig2 = AppSettings.loadSettings(context);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            PowerManager powerManager = context.getSystemService(PowerManager.class);

            boolean active = hookConfig2.active;
            boolean listenerEnabled = QrisHook.isListenerEnabled(context);
            boolean listenerConnected = QrisNotificationListenerService.connected;
            boolean batteryUnrestricted = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            int undelivered = EventDatabase.eventStore.getInstance(context).countPending();
            Object obj = EventStore.loadListenerLog(context).get("lastAtMillis");
            // Only a stored Long counts as a timestamp. A missing or differently typed value
            // becomes null and is sent as JSON null.
            Long lastNotificationAt = obj instanceof Long ? (Long) obj : null;

            String versionName = packageInfo.versionName;
            if (versionName == null) {
                versionName = "";
            }
            // getLongVersionCode exists only from API 28; older releases have just the int
            // versionCode.
            long longVersionCode = Build.VERSION.SDK_INT >= 28
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // The alarm is cleared when the hook is inactive, or when access is granted and the
            // listener is connected; otherwise it is shown. Cancel and notify share id 1002, so a
            // later healthy run removes an earlier alarm.
            if (!active || (listenerEnabled && listenerConnected)) {
                notificationManager.cancel(1002);
            } else {
                Context contextLocalizedContext = AppSettings.localizedContext(context);
                // Creating a channel that already exists does not
                // duplicate it, so this can run on every unhealthy heartbeat.
                notificationManager.createNotificationChannel(new NotificationChannel("own_erp_qris_hook_alarm", contextLocalizedContext.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH));

                // The intent is made with FLAG_IMMUTABLE, which
                // newer platform releases require on PendingIntents.
                PendingIntent activity = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);

                // The text says which step is missing: access is granted but the listener is not
                // connected, or access is not granted at all.
                String string2 = listenerEnabled
                        ? contextLocalizedContext.getString(R.string.alarm_text_listener)
                        : contextLocalizedContext.getString(R.string.alarm_text_access);

                Notification notificationBuild = new Notification.Builder(context, "own_erp_qris_hook_alarm").setSmallIcon(R.drawable.ic_stat_qris).setContentTitle(contextLocalizedContext.getString(R.string.alarm_title)).setContentText(string2).setStyle(new Notification.BigTextStyle().bigText(string2)).setContentIntent(activity).setAutoCancel(true).setCategory(Notification.CATEGORY_ERROR).build();
                // A SecurityException from notify is swallowed, so the heartbeat is still posted.
                try {
                    notificationManager.notify(1002, notificationBuild);
                } catch (SecurityException unused) {
                }
            }
            WebhookResult webhookResultPostWebhook;
            // Without both a URL and a secret, nothing is posted and the run counts as an
            // unsuccessful delivery.
            if (StringUtils.isBlank(hookConfig.webhookUrl) || StringUtils.isBlank(hookConfig.webhookSecret)) {
                webhookResultPostWebhook = new WebhookResult(false, null, "Not set up", "");
            } else {
                String str = hookConfig.webhookUrl;
                String str2 = hookConfig.webhookSecret;
                // The "hb-" prefix plus a random UUID gives every heartbeat a distinct event_id.
                String string3 = new JSONObject().put("event_id", "hb-" + UUID.randomUUID()).put("type", "qris.heartbeat").put("source_app", "OWN ERP - QRIS HOOK").put("received_at", Instant.now().toString()).put("app", new JSONObject().put("version", versionName).put("build", longVersionCode)).put("hook", new JSONObject().put("active", active).put("notification_access", listenerEnabled).put("listener_connected", listenerConnected).put("battery_unrestricted", batteryUnrestricted).put("undelivered", undelivered).put("last_notification_at", lastNotificationAt == null ? JSONObject.NULL : lastNotificationAt)).toString();
                webhookResultPostWebhook = QrisHook.postWebhook(str, str2, string3);
                if (webhookResultPostWebhook.ok) {
                    String str3 = webhookResultPostWebhook.body;
                    Boolean boolOptBoolean = null;
                    JSONObject jSONObject = null;
                    try {
                        // The body is parsed here and again for tenant_code below. A non-JSON
                        // body, a missing key or a non-boolean value leaves the stored trial flag
                        // unchanged.
                        JSONObject jSONObject2 = new JSONObject(str3);
                        if (!jSONObject2.has("trial")) {
                            jSONObject2 = null;
                        }
                        if (jSONObject2 != null) {
                            boolOptBoolean = jSONObject2.getBoolean("trial");
                        } else {
                            boolOptBoolean = null;
                        }
                    } catch (JSONException unused2) {
                    }
                    if (boolOptBoolean != null) {
                        boolean zBooleanValue = boolOptBoolean.booleanValue();
                        context.getApplicationContext().getSharedPreferences("qris_hook_settings", 0).edit().putBoolean("trial_mode", zBooleanValue).apply();
                    }
                    String str4 = webhookResultPostWebhook.body;
                    String strTrim = null;
                    try {
                        JSONObject jSONObject3 = new JSONObject(str4);
                        // Stored only if present, not null and non-empty after trimming. For
                        // example, " AB1 " is saved as "AB1", while "   " is ignored.
                        if (jSONObject3.has("tenant_code") && !jSONObject3.isNull("tenant_code")) {
                            jSONObject = jSONObject3;
                        }
                        if (jSONObject != null) {
                            String string4 = jSONObject.getString("tenant_code");
                            if (string4 != null) {
                                strTrim = StringUtils.trim(string4).toString();
                                if (strTrim != null && strTrim.length() <= 0) {
                                    strTrim = null;
                                }
                            }
                        }
                    } catch (JSONException unused3) {
                        strTrim = null;
                    }
                    if (strTrim != null) {
                        context.getApplicationContext().getSharedPreferences("qris_hook_settings", 0).edit().putString("tenant_code", strTrim).apply();
                    }
                }
            }
            // Only one-off runs retry a failed delivery; the periodic run just waits for its next turn.
            return !webhookResultPostWebhook.ok && !getTags().contains(TAG_PERIODIC)
                    ? new Retry()
                    : new Success(Data.EMPTY);
        } catch (Throwable throwable) {
            // Checked exceptions, such as an interrupted sleep or a failed package lookup,
            // propagate out of doWork unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        LinkedHashSet contentUris = new LinkedHashSet();
        NetworkPolicy helper = new NetworkPolicy(null);
        Set triggers = CollectionUtils.toSet(contentUris);
        online = new NetworkConstraint(helper, 2, false, false, false, false, -1L, -1L, triggers);
    }
}
