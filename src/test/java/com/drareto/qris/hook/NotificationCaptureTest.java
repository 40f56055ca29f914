package com.drareto.qris.hook;

import static com.drareto.qris.hook.HookTestSupport.drain;
import static com.drareto.qris.hook.HookTestSupport.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.service.notification.StatusBarNotification;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.notifications.EventDatabase;
import app.notifications.EventStore;
import app.notifications.StoredEvent;
import i0.WorkManagerInstance;

@RunWith(RobolectricTestRunner.class)
public class NotificationCaptureTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HookTestSupport.Webhook webhook;
    private QrisNotificationListenerService listener;

    @Before
    public void setUp() throws Exception {
        webhook = new HookTestSupport.Webhook();
        HookTestSupport.reset(context, webhook.url("/api/hooks/demo-token"));
        listener = Robolectric.setupService(QrisNotificationListenerService.class);
    }

    @After
    public void tearDown() {
        webhook.close();
    }

    private List<Object> events() {
        return EventDatabase.eventStore.getInstance(context).queryEvents("SELECT * FROM events ORDER BY id", new String[0]);
    }

    private void post(StatusBarNotification sbn) throws Exception {
        listener.onNotificationPosted(sbn);
        drain();
    }

    @Test
    public void bcaPaymentIsStoredAndDelivered() throws Exception {
        post(notification(context, "com.bca.msb", "Pembayaran QRIS",
                "Anda menerima pembayaran QRIS sebesar Rp25.000 dari BUDI SANTOSO."));

        String[] request = webhook.last();
        assertEquals("/api/hooks/demo-token", request[0]);
        assertEquals("s3cret", request[1]);
        JSONObject json = new JSONObject(request[3]);
        assertEquals("qris.payment", json.getString("type"));
        assertEquals("bca_merchant", json.getString("merchant_id"));
        assertEquals(25000, json.getJSONObject("payment").getLong("amount"));
        assertEquals("BUDI SANTOSO", json.getJSONObject("payment").getString("sender_name"));
        assertEquals("com.bca.msb", json.getJSONObject("raw_notification").getString("package"));
        StoredEvent event = (StoredEvent) events().get(0);
        assertEquals("SENT", event.status);
        assertEquals(Integer.valueOf(200), event.lastCode);
    }

    @Test
    public void failedDeliveryIsQueued() throws Exception {
        webhook.replies.add(new Object[]{500, "{\"error\":\"down\"}"});
        webhook.replies.add(new Object[]{500, "{\"error\":\"down\"}"});
        post(notification(context, "id.co.bni.merchant", "Transaksi", "Dana masuk IDR 15.000"));

        StoredEvent event = (StoredEvent) events().get(0);
        assertEquals("FAILED", event.status);
        assertEquals("HTTP 500", event.lastError);
        assertEquals(1, EventDatabase.eventStore.getInstance(context).countPending());
        assertTrue(WorkManagerInstance.getInstance(context).uniqueWork.containsKey("own_erp_qris_delivery"));
    }

    @Test
    public void sameNotificationIsCapturedOnce() throws Exception {
        StatusBarNotification sbn = notification(context, "com.gojek.gopaymerchant", "GoPay",
                "Pembayaran QRIS diterima: Rp10.000 di Toko Maju");
        post(sbn);
        post(sbn);

        assertEquals(1, events().size());
        assertEquals(1, webhook.requests.size());
        assertEquals(10000L, ((StoredEvent) events().get(0)).amount);
    }

    @Test
    public void notificationWithoutAmountIsLoggedAsIgnored() throws Exception {
        post(notification(context, "com.bca.msb", "Info", "Jaga kerahasiaan PIN Anda"));

        assertEquals(0, events().size());
        Map<?, ?> line = (Map<?, ?>) ((List<?>) EventStore.loadListenerLog(context).get("recent")).get(0);
        assertEquals("parse", line.get("stage"));
        assertEquals("IGNORED", line.get("status"));
    }

    @Test
    public void traceModeLogsOtherAppsWithoutSending() throws Exception {
        context.getSharedPreferences("qris_hook_settings", 0).edit().putBoolean("trace_all_apps", true).commit();
        post(notification(context, "com.example.shop", "Toko", "Pembayaran Rp 12.500 berhasil"));
        post(notification(context, "com.example.chat", "Ani", "Sampai jumpa besok"));

        List<?> recent = (List<?>) EventStore.loadListenerLog(context).get("recent");
        assertEquals(1, recent.size());
        Map<?, ?> line = (Map<?, ?>) recent.get(0);
        assertEquals("trace", line.get("stage"));
        assertEquals("com.example.shop", new JSONObject((String) line.get("requestBody")).getString("package"));
        assertEquals(0, events().size());
        assertEquals(0, webhook.requests.size());
    }

    @Test
    public void inactiveHookCapturesNothing() throws Exception {
        context.getSharedPreferences("qris_hook_settings", 0).edit().putBoolean("active", false)
                .putBoolean("trace_all_apps", true).commit();
        post(notification(context, "com.bca.msb", "Pembayaran QRIS", "Anda menerima pembayaran QRIS sebesar Rp5.000"));

        assertEquals(0, events().size());
        assertNull(EventStore.loadListenerLog(context).get("lastAtMillis"));
    }
}
