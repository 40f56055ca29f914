package app.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Opens the event database, keeps the activity log and builds the payment JSON. */
public final class EventStore {
    public static final EventStore instance = new EventStore();

    /** The one database of the app, made on first use. */
    public EventDatabase getInstance(Context context) {
        EventDatabase database = EventDatabase.instance;
        if (database == null) {
            synchronized (EventDatabase.class) {
                database = EventDatabase.instance;
                if (database == null) {
                    database = new EventDatabase(context.getApplicationContext(), "qris_hook_events.db", null, 2);
                    EventDatabase.instance = database;
                }
            }
        }
        return database;
    }

    /** Puts the line first in the activity log, which keeps the newest 50. */
    public void log(Context context, CapturedEvent event) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("qris_hook_listener_log", 0);
        try {
            synchronized (EventStore.class) {
                JSONArray old = new JSONArray(prefs.getString("recent", "[]"));
                JSONArray recent = new JSONArray().put(new JSONObject()
                        .put("sourcePackage", event.sourcePackage)
                        .put("sourceApp", event.sourceApp)
                        .put("title", event.title)
                        .put("text", event.text)
                        .put("postedAtMillis", event.postedAtMillis)
                        .put("stage", event.stage)
                        .put("status", event.status)
                        .put("error", event.error)
                        .put("requestBody", event.requestBody)
                        .put("response", event.response));
                for (int i = 0; i < old.length() && recent.length() < 50; i++) {
                    recent.put(old.get(i));
                }
                prefs.edit().putString("recent", recent.toString()).putLong("last_at", event.postedAtMillis).apply();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The listener's connection times, the time of the last logged line, and the log itself. */
    public static Map<String, Object> loadListenerLog(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("qris_hook_listener_log", 0);
        List<Map<String, Object>> recent = new ArrayList<>();
        try {
            JSONArray lines = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                Map<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> keys = line.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, line.get(key));
                }
                recent.add(map);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("connectedAt", prefs.contains("connected_at") ? prefs.getLong("connected_at", 0L) : null);
        log.put("disconnectedAt", prefs.contains("disconnected_at") ? prefs.getLong("disconnected_at", 0L) : null);
        log.put("lastAtMillis", prefs.contains("last_at") ? prefs.getLong("last_at", 0L) : null);
        log.put("recent", recent);
        return log;
    }

    /** The JSON posted to the webhook for one event; raw_notification is left out when null. */
    public static String buildPaymentJson(StoredEvent event, String type, String rawNotification) {
        try {
            JSONObject json = new JSONObject()
                    .put("event_id", event.eventId)
                    .put("type", type)
                    .put("merchant_id", event.merchantId)
                    .put("source_package", event.sourcePackage)
                    .put("source_app", event.sourceApp)
                    .put("received_at", Instant.ofEpochMilli(event.receivedAtMillis).toString())
                    .put("payment", new JSONObject()
                            .put("amount", event.amount)
                            .put("currency", event.currency)
                            .put("sender_name", event.senderName != null ? event.senderName : JSONObject.NULL)
                            .put("payment_source", event.paymentSource != null ? event.paymentSource : JSONObject.NULL))
                    .put("notification", new JSONObject()
                            .put("title", event.title)
                            .put("text", event.text)
                            .put("big_text", event.bigText));
            if (rawNotification != null) {
                json.put("raw_notification", new JSONObject(rawNotification));
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
