/*
 * Drives the listener, watcher, heartbeat, delivery and restore components under Robolectric
 * against a local webhook. The tests read the effects through preferences, the unique work map of
 * the WorkManagerInstance, shadows of started and stopped services, and the webhook's recorded
 * requests. Each test starts from HookTestSupport.reset with the hook active on the webhook and
 * closes the server afterwards. Only the tests that call grantAccess run with notification access.
 */
package com.drareto.qris.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkerParameters;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import app.notifications.EventDatabase;
import app.notifications.StoredEvent;
import h0.OneTimeWorkRequest;
import i0.WorkManagerInstance;
import work.Retry;
import work.Success;

@RunWith(RobolectricTestRunner.class)
public class HealthJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private HookTestSupport.Webhook webhook;

    @Before
    public void setUp() throws Exception {
        webhook = new HookTestSupport.Webhook();
        HookTestSupport.reset(context, webhook.url("/api/hooks/demo-token"));
    }

    @After
    public void tearDown() {
        webhook.close();
    }

    /**
     * The unique work kept by the WorkManagerInstance, keyed by work name, such as
     * HeartbeatWorker.ONE_OFF or own_erp_qris_delivery.
     */
    private Map<String, OneTimeWorkRequest> work() {
        return WorkManagerInstance.getInstance(context).uniqueWork;
    }

    /**
     * Inserts one PENDING event for 5000 IDR, which the delivery and restore tests need so that
     * there is something to resend.
     */
    private EventDatabase withPendingEvent() {
        EventDatabase database = EventDatabase.eventStore.getInstance(context);
        database.insertEvent(new StoredEvent("e-1", "k-1", "bni_merchant", "id.co.bni.merchant", "BNI", "T", "IDR 5.000",
                "", 5000, "IDR", null, null, 1L, "PENDING"));
        return database;
    }

    /**
     * The tags decide the run's kind: an empty set acts as a one-off run and TAG_PERIODIC as the
     * periodic one, as the retry test shows.
     */
    private static HeartbeatWorker heartbeat(Application context, Set<String> tags) {
        return new HeartbeatWorker(context, new WorkerParameters(tags));
    }

    @Test
    public void listenerConnectAndDisconnect() {
        QrisNotificationListenerService listener = Robolectric.setupService(QrisNotificationListenerService.class);
        // Connecting logs a time, schedules a one-off heartbeat 5000 ms out, and starts the
        // watcher.
        listener.onListenerConnected();
        assertTrue(context.getSharedPreferences("qris_hook_listener_log", 0).contains("connected_at"));
        assertEquals(5000, work().get(HeartbeatWorker.ONE_OFF).workSpec.initialDelayMillis);
        assertEquals(WatcherService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        // Disconnecting clears connected, logs the time, moves the one-off heartbeat to 60000 ms
        // and asks for exactly one rebind.
        listener.onListenerDisconnected();
        assertFalse(QrisNotificationListenerService.connected);
        assertTrue(context.getSharedPreferences("qris_hook_listener_log", 0).contains("disconnected_at"));
        assertEquals(60000, work().get(HeartbeatWorker.ONE_OFF).workSpec.initialDelayMillis);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());

        // With the hook turned off, a new connect stops the watcher instead of starting it.
        context.getSharedPreferences("qris_hook_settings", 0).edit().putBoolean("active", false).commit();
        listener.onListenerConnected();
        assertEquals(WatcherService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void watcherRunsInForegroundInTheChosenLanguage() {
        // Language id, with access granted and no connected listener, so the watcher is expected
        // to show its Indonesian title and ask for one rebind.
        context.getSharedPreferences("qris_hook_settings", 0).edit().putString("language", "id").commit();
        HookTestSupport.grantAccess(context);
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        WatcherService watcher = Robolectric.setupService(WatcherService.class);
        assertEquals(android.app.Service.START_STICKY, watcher.onStartCommand(new Intent(), 0, 1));

        Notification notification = shadowOf(watcher).getLastForegroundNotification();
        assertEquals("QRIS hook aktif", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void heartbeatReportsStoresAnswerAndRaisesThenClearsAlarm() throws Exception {
        // The reply's tenant code has spaces around it; the test expects it stored trimmed, and
        // expects trial true to be stored as trial_mode.
        webhook.replies.add(new Object[]{200, "{\"ok\":true,\"trial\":true,\"tenant_code\":\" TEN-001 \"}"});
        assertTrue(heartbeat(context, Collections.emptySet()).doWork() instanceof Success);

        // Element 3 of a recorded request is the body, and element 1 is the X-Webhook-Secret
        // header.
        JSONObject sent = new JSONObject(webhook.last()[3]);
        assertEquals("qris.heartbeat", sent.getString("type"));
        assertTrue(sent.getJSONObject("hook").getBoolean("active"));
        // Access has not been granted yet, so the heartbeat reports it off and raises notification
        // 1002 with the alarm text.
        assertFalse(sent.getJSONObject("hook").getBoolean("notification_access"));
        assertEquals("s3cret", webhook.last()[1]);
        assertTrue(context.getSharedPreferences("qris_hook_settings", 0).getBoolean("trial_mode", false));
        assertEquals("TEN-001", context.getSharedPreferences("qris_hook_settings", 0).getString("tenant_code", ""));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification alarm = shadowOf(manager).getNotification(1002);
        assertNotNull(alarm);
        assertEquals("Notification access is off. Open the app and allow notification access.",
                alarm.extras.getString(Notification.EXTRA_TEXT));

        // Once access is granted and the listener is flagged connected, the next heartbeat cancels
        // notification 1002.
        HookTestSupport.grantAccess(context);
        QrisNotificationListenerService.connected = true;
        heartbeat(context, Collections.emptySet()).doWork();
        assertNull(shadowOf(manager).getNotification(1002));
    }

    @Test
    public void failedHeartbeatRetriesOnlyWhenOneOff() {
        // Two 503 replies, one for each heartbeat: a failed one-off run returns Retry, while a
        // failed periodic run still returns Success and waits for its next period.
        webhook.replies.add(new Object[]{503, "busy"});
        webhook.replies.add(new Object[]{503, "busy"});
        assertTrue(heartbeat(context, Collections.emptySet()).doWork() instanceof Retry);
        assertTrue(heartbeat(context, Collections.singleton(HeartbeatWorker.TAG_PERIODIC)).doWork() instanceof Success);
    }

    @Test
    public void deliveryWorkerResendsUndelivered() throws Exception {
        EventDatabase database = withPendingEvent();
        // Only the first post gets 500; the second falls back to the webhook's default 200, so the
        // same worker first retries and then succeeds with nothing pending.
        webhook.replies.add(new Object[]{500, "{}"});
        DeliveryWorker worker = new DeliveryWorker(context, new WorkerParameters(Collections.emptySet()));
        assertTrue(worker.doWork() instanceof Retry);
        assertTrue(worker.doWork() instanceof Success);
        assertEquals("e-1", new JSONObject(webhook.last()[3]).optString("event_id"));
        assertEquals(0, database.countPending());
    }

    @Test
    public void restoreSchedulesByItsConditions() {
        Intent boot = new Intent("android.intent.action.BOOT_COMPLETED");
        // Without access and with nothing pending, restore schedules no delivery and stops the
        // watcher, but still sets up both heartbeats: the periodic one every 15 minutes and a
        // one-off after 30000 ms.
        new RestoreReceiver().onReceive(context, boot);
        assertFalse(work().containsKey("own_erp_qris_delivery"));
        assertEquals(WatcherService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(15 * 60000, work().get(HeartbeatWorker.PERIODIC).workSpec.intervalMillis);
        assertEquals(30000, work().get(HeartbeatWorker.ONE_OFF).workSpec.initialDelayMillis);

        HookTestSupport.grantAccess(context);
        OneTimeWorkRequest periodic = work().get(HeartbeatWorker.PERIODIC);
        // The delivery that restore starts finds nothing listening, so it stays enqueued for its retry.
        withPendingEvent();
        context.getSharedPreferences("qris_hook_settings", 0).edit().putString("webhook_url", "http://127.0.0.1:1/").commit();
        new RestoreReceiver().onReceive(context, boot);
        assertEquals(1, work().get("own_erp_qris_delivery").workSpec.backoffPolicy);
        // With access granted, restore starts the watcher instead.
        assertEquals(WatcherService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        // The same object, so restoring again keeps the existing periodic heartbeat instead of
        // replacing it.
        assertTrue(periodic == work().get(HeartbeatWorker.PERIODIC));
    }
}
