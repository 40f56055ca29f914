package com.drareto.qris.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import app.channel.ChannelResult;
import app.channel.MethodCall;
import app.notifications.EventDatabase;
import app.notifications.StoredEvent;
import example.ProofProvider;

@RunWith(RobolectricTestRunner.class)
public class MethodChannelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HookTestSupport.Webhook webhook;
    private MainActivity activity;

    /** Records the one reply a call gets. */
    static final class Reply implements ChannelResult {
        Object value = "no reply";

        @Override
        public void replySuccess(Object result) {
            value = result;
        }

        @Override
        public void replyError(String code, String message, Object details) {
            value = "error " + code + ": " + message;
        }

        @Override
        public void notImplemented() {
            value = "not implemented";
        }
    }

    @Before
    public void setUp() throws Exception {
        webhook = new HookTestSupport.Webhook();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HookTestSupport.reset(activity, webhook.url("/api/hooks/demo-token"));
        Robolectric.setupContentProvider(ProofProvider.class, "example.proof");
    }

    @After
    public void tearDown() {
        webhook.close();
    }

    private Object call(String method, Object... keyValues) throws Exception {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.onMethodCall(new MethodCall(method, arguments), reply);
        HookTestSupport.drain();
        return reply.value;
    }

    @Test
    public void statusListsMerchantsAndUnknownCallsAreNotImplemented() throws Exception {
        Map<?, ?> status = (Map<?, ?>) call("getStatus");
        assertEquals(Arrays.asList("appVersion", "appBuild", "notificationAccess", "listenerConnected"),
                Arrays.asList(status.keySet().toArray()).subList(0, 4));
        assertEquals("system", status.get("themeMode"));
        List<?> merchants = (List<?>) status.get("merchants");
        Map<?, ?> gopay = (Map<?, ?>) merchants.get(2);
        assertEquals("gopay_merchant", gopay.get("id"));
        assertEquals("com.gojek.gopaymerchant", gopay.get("package"));
        assertEquals(true, gopay.get("selected"));
        assertEquals("not implemented", call("launchRocket"));
    }

    @Test
    public void savedSettingsAreReadBack() throws Exception {
        Map<?, ?> status = (Map<?, ?>) call("saveSettings", "active", false, "webhookUrl", " http://127.0.0.1:1/api/hooks/t ",
                "webhookSecret", "abc", "selectedMerchants", Arrays.asList("bca_merchant"), "themeMode", "dark",
                "language", "xx", "traceAll", true, "screenReader", true);
        assertEquals("http://127.0.0.1:1/api/hooks/t", status.get("webhookUrl"));
        assertEquals("dark", status.get("themeMode"));
        assertEquals("system", status.get("language"));
        assertEquals(true, status.get("traceAll"));
        assertEquals(true, status.get("screenReader"));
        assertEquals(false, ((Map<?, ?>) ((List<?>) status.get("merchants")).get(1)).get("selected"));
        assertEquals(WatcherService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void testWebhookRepliesWithItsRequest() throws Exception {
        Map<?, ?> reply = (Map<?, ?>) call("testWebhook");
        assertEquals(true, reply.get("ok"));
        assertEquals(200, reply.get("code"));
        assertEquals("qris.webhook.test", new JSONObject((String) reply.get("request")).getString("type"));
        assertEquals(reply.get("request"), webhook.last()[3]);
    }

    @Test
    public void recentEventsNewestFirst() throws Exception {
        EventDatabase database = EventDatabase.eventStore.getInstance(activity);
        for (String id : new String[]{"a", "b", "c"}) {
            database.insertEvent(new StoredEvent(id, "k" + id, "bca_merchant", "com.bca.msb", "BCA", "T", "",
                    "big " + id, 1000, "IDR", "ANI", null, 1L, "PENDING"));
        }
        List<?> events = (List<?>) call("recentEvents", "limit", 2);
        assertEquals(2, events.size());
        Map<?, ?> newest = (Map<?, ?>) events.get(0);
        assertEquals("c", newest.get("eventId"));
        assertEquals("Merchant BCA", newest.get("merchantName"));
        assertEquals("big c", newest.get("text"));
        assertEquals(18, newest.size());
    }

    @Test
    public void proofUploadReencodesImagesAndRefusesLargePdfs() throws Exception {
        File image = folder.newFile("receipt.photo.png");
        ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "png", image);
        Map<?, ?> reply = (Map<?, ?>) call("uploadProof", "uri", ProofProvider.uriOf(image).toString(),
                "tenantCode", "TEN-001", "amount", "50000");
        assertEquals(true, reply.get("ok"));
        String[] request = webhook.last();
        assertEquals("/api/public/donation-proof", request[0]);
        assertTrue(request[3].contains("name=\"hookToken\"\r\n\r\ndemo-token\r\n"));
        assertTrue(request[3].contains("filename=\"receipt.photo.jpg\"\r\nContent-Type: image/jpeg"));

        File pdf = folder.newFile("big.pdf");
        Files.write(pdf.toPath(), new byte[1048577]);
        int sent = webhook.requests.size();
        reply = (Map<?, ?>) call("uploadProof", "uri", ProofProvider.uriOf(pdf).toString());
        assertEquals("tooLarge", reply.get("error"));
        assertEquals(sent, webhook.requests.size());
    }

    @Test
    public void tenantCodeIsVerified() throws Exception {
        webhook.replies.add(new Object[]{200, "{\"ok\":true}"});
        webhook.replies.add(new Object[]{404, "{\"error\":\"invalidCode\"}"});
        assertEquals(true, ((Map<?, ?>) call("verifyTenantCode", "tenantCode", "TEN-001")).get("ok"));
        assertEquals("demo-token", new JSONObject(webhook.last()[3]).getString("hookToken"));
        Map<?, ?> refused = (Map<?, ?>) call("verifyTenantCode", "tenantCode", "NOPE");
        assertEquals(false, refused.get("ok"));
        assertEquals("invalidCode", refused.get("error"));
    }

    @Test
    public void supportRequestCarriesItsFields() throws Exception {
        call("sendSupport", "expectedAmount", 25000.0, "contact", "wa 0812", "note", "missing payment",
                "sourcePackage", "com.bca.msb");
        JSONObject sent = new JSONObject(webhook.last()[3]);
        assertEquals("qris.support.request", sent.getString("type"));
        assertEquals("com.bca.msb", sent.getString("source_package"));
        assertEquals(25000, sent.getJSONObject("support").getLong("expected_amount"));
        assertEquals("wa 0812", sent.getJSONObject("support").getString("contact"));
    }

    @Test
    public void pickedProofIsReported() throws Exception {
        Reply reply = new Reply();
        activity.onMethodCall(new MethodCall("pickProof", null), reply);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.PICK_PROOF_REQUEST_CODE, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File file = folder.newFile("bukti.pdf");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(ProofProvider.uriOf(file)));
        assertEquals("bukti.pdf", ((Map<?, ?>) reply.value).get("name"));

        activity.onMethodCall(new MethodCall("pickProof", null), reply);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(reply.value);
        assertFalse(activity.pendingCallback != null);
    }
}
