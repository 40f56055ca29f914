/*
 * Runs one of six activity actions in the background, chosen by the type given at construction.
 * Type 0 fetches donation QRIS details from the webhook server, and 1 posts a synthetic test
 * payment to the webhook. Type 2 retries pending events, 3 prunes delivered history and 4 loads
 * the listener log; any other value clears that log. Settings come from AppSettings and events
 * from EventDatabase. Every Throwable leaves call() unchecked through rethrow.
 */
package app.notifications;

import android.content.Context;

import com.drareto.qris.hook.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import base.Entry;
import collections.MapUtils;
import kotlin.io.TextStreamsKt;
import n1.CollectionFactory;

public final class QrisHookTask implements y1.ThrowingSupplier {
    /**
     * Selects the switch branch in call(); values above 4 all take the default branch.
     */
    public final int type;
    public final MainActivity activity;

    public QrisHookTask(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override // y1.ThrowingSupplier
    public final Object call() {
        try {
            Context context = this.activity;
            switch (this.type) {
                case 0: {
                    String webhookUrl = AppSettings.loadSettings(context).webhookUrl;
                    // The endpoint is the origin extracted from the configured webhook URL plus a
                    // fixed path. A malformed URL fails here, outside the inner catch, so it is
                    // rethrown rather than turned into null.
                    URLConnection connection = new URL(QrisHook.extractOrigin(webhookUrl).concat("/api/public/donation-info")).openConnection();
                    HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
                    httpURLConnection.setConnectTimeout(8000);
                    httpURLConnection.setReadTimeout(8000);
                    httpURLConnection.setRequestProperty("Accept", "application/json");
                    try {
                        try {
                            Map donationInfo;
                            // Any status other than 200 yields null rather than an exception.
                            if (httpURLConnection.getResponseCode() != 200) {
                                donationInfo = null;
                            } else {
                                InputStream inputStream = httpURLConnection.getInputStream();
                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8192);
                                String body;
                                // On a read failure the reader is closed with the error attached
                                // as suppressed, then the error is rethrown. On success it is
                                // closed normally below.
                                try {
                                    body = TextStreamsKt.readText(bufferedReader);
                                } catch (Throwable t) {
                                    CollectionFactory.closeWithSuppressed(bufferedReader, t);
                                    throw t;
                                }
                                bufferedReader.close();
                                // A body without a "qris" object also yields null. optString gives
                                // "" for missing fields, so the map holds three non-null strings.
                                JSONObject qris = new JSONObject(body).optJSONObject("qris");
                                if (qris == null) {
                                    donationInfo = null;
                                } else {
                                    Entry[] entries = new Entry[3];
                                    entries[0] = new Entry("image", qris.optString("image"));
                                    entries[1] = new Entry("merchantName", qris.optString("merchantName"));
                                    entries[2] = new Entry("merchantCity", qris.optString("merchantCity"));
                                    donationInfo = MapUtils.mapOf(entries);
                                }
                            }
                            return donationInfo;
                        } finally {
                            httpURLConnection.disconnect();
                        }
                    } catch (Exception ignored) {
                        return null;
                    }
                }
                case 1: {
                    HookConfig config = AppSettings.loadSettings(context);
                    long now = System.currentTimeMillis();
                    StringBuilder sb = new StringBuilder();
                    sb.append("test-");
                    sb.append(UUID.randomUUID());
                    // The synthetic event has an id of "test-" plus a random UUID, 1000 IDR and
                    // status PENDING. It is only serialized into the request with event type
                    // "qris.webhook.test", never written to the store.
                    String request = EventStore.buildPaymentJson(new StoredEvent(sb.toString(), "test", "test", "com.drareto.qris.hook", "Payment Listener Demo", "Webhook test", "Test payment Rp1000", "", 1000L, "IDR", "Payment Listener Demo", "Test", now, "PENDING"), "qris.webhook.test", null);
                    Map response = QrisHook.postWebhook(config.webhookUrl, config.webhookSecret, request).toMap();
                    Map result;
                    // An empty response gets an immutable single-entry map. Otherwise a copy is
                    // made so "request" can be added without touching the returned map; the copy
                    // overwrites any "request" key from the server.
                    if (response.isEmpty()) {
                        result = Collections.singletonMap("request", request);
                    } else {
                        Map copy = new LinkedHashMap(response);
                        copy.put("request", request);
                        result = copy;
                    }
                    return result;
                }
                case 2: {
                    // When the retry does not report full delivery, a later delivery is scheduled
                    // so pending events are not left waiting.
                    boolean delivered = QrisHook.retryPendingEvents(context);
                    if (!delivered) {
                        DeliveryScheduler.scheduleDelivery(context);
                    }
                    Entry[] entries = new Entry[2];
                    Boolean ok = delivered;
                    entries[0] = new Entry("ok", ok);
                    // Counted after the retry, so "undelivered" reflects what is still pending
                    // once this attempt ends.
                    Integer undelivered = EventDatabase.eventStore.getInstance(context).countPending();
                    entries[1] = new Entry("undelivered", undelivered);
                    return MapUtils.mapOf(entries);
                }
                case 3:
                    // Keeps PENDING and FAILED rows, which may still need delivery, and deletes
                    // every other status.
                    EventDatabase.eventStore.getInstance(context).getWritableDatabase().delete("events", "status NOT IN (?, ?)", new String[]{"PENDING", "FAILED"});
                    return null;
                case 4:
                    return EventStore.loadListenerLog(context);
                default:
                    // apply() writes the removal of "recent" asynchronously, so the method returns
                    // before it reaches disk.
                    context.getApplicationContext().getSharedPreferences("qris_hook_listener_log", 0).edit().remove("recent").apply();
                    return null;
            }
        } catch (Throwable thrown) {
            // The type parameter is inferred as RuntimeException here, so checked exceptions pass
            // through unchanged and undeclared.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so it never fails and the original throwable propagates
        // as is. The RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
