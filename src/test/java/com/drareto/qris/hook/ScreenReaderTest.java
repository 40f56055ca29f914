package com.drareto.qris.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.notifications.EventDatabase;
import app.notifications.StoredEvent;

@RunWith(RobolectricTestRunner.class)
public class ScreenReaderTest {
    private final SharedPreferences reader =
            RuntimeEnvironment.getApplication().getSharedPreferences("qris_hook_screen_reader", 0);
    private HookTestSupport.Webhook webhook;
    private GoPayScreenService service;

    @Before
    public void setUp() throws Exception {
        webhook = new HookTestSupport.Webhook();
        HookTestSupport.reset(RuntimeEnvironment.getApplication(), webhook.url("/api/hooks/demo-token"));
        reader.edit().putBoolean("enabled", true).commit();
        service = Robolectric.setupService(GoPayScreenService.class);
        service.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String text : new String[]{"Riwayat", "Budi", "#A1B2C3D4", "Rp25.000", "Kopi Kenangan", "QRIS",
                "Rp 12.500", "Lihat semua"}) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(text);
            shadowOf(root).addChild(node);
        }
        shadowOf(service).setRootInActiveWindow(root);
    }

    @After
    public void tearDown() {
        webhook.close();
    }

    private void windowChanged() throws Exception {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.gojek.gopaymerchant");
        service.onAccessibilityEvent(event);
        HookTestSupport.drain();
    }

    private List<Object> events() {
        return EventDatabase.eventStore.getInstance(service).queryEvents("SELECT * FROM events ORDER BY id", new String[0]);
    }

    @Test
    public void paymentsOnScreenAreDeliveredOnce() throws Exception {
        windowChanged();
        List<Object> events = events();
        assertEquals(2, events.size());
        StoredEvent first = (StoredEvent) events.get(0);
        assertEquals("screen:A1B2C3D4", first.notificationKey);
        assertEquals("Riwayat", first.title);
        assertEquals(25000, first.amount);
        assertEquals("SENT", first.status);
        StoredEvent second = (StoredEvent) events.get(1);
        assertEquals("screen:Kopi Kenangan:12500", second.notificationKey);
        assertEquals("gopay_merchant", new JSONObject(webhook.last()[3]).getString("merchant_id"));
        assertEquals(2, reader.getInt("last_found_count", 0));
        assertEquals("found", reader.getString("last_result", ""));

        windowChanged();
        assertEquals(2, events().size());
        assertEquals(2, webhook.requests.size());
    }

    @Test
    public void disabledReaderReadsNothing() throws Exception {
        reader.edit().putBoolean("enabled", false).commit();
        windowChanged();
        assertEquals(0, events().size());
        assertFalse(reader.contains("last_run_at"));
    }
}
