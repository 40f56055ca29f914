package app.notifications;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import f2.RegexPattern;

/**
 * The capture of one posted notification, run on the worker executor: parse it, store the payment
 * and post it to the webhook.
 */
public final class NotificationCapture implements Runnable {
    private final Context context;
    private final StatusBarNotification sbn;

    public NotificationCapture(Context context, StatusBarNotification sbn) {
        this.context = context;
        this.sbn = sbn;
    }

    @Override
    public void run() {
        try {
            HookConfig config = AppSettings.loadSettings(context);
            if (!config.active) {
                return;
            }
            NotificationParser parser = null;
            for (NotificationParser candidate : ParserRegistry.PARSERS) {
                if (config.selectedMerchants.contains(candidate.getKey())
                        && candidate.getPackageNames().contains(sbn.getPackageName())) {
                    parser = candidate;
                    break;
                }
            }
            boolean traceAll = context.getApplicationContext().getSharedPreferences("qris_hook_settings", 0)
                    .getBoolean("trace_all_apps", false);
            if (parser == null && !traceAll) {
                return;
            }
            ObservedNotification observed = NotificationParser.parseNotification(context, sbn, true);
            if (parser == null) {
                // Tracing only logs what other apps post that looks like a payment.
                if (RegexPattern.match(NotificationParser.paymentPattern, observed.joinNonBlankTexts()) != null) {
                    NotificationParser.logActivity(context, observed, "trace", "TRACE", null,
                            NotificationParser.toJson(sbn), null);
                }
                return;
            }
            String notificationKey = sbn.getKey() + ":" + sbn.getPostTime();
            if (EventDatabase.eventStore.getInstance(context).existsByKey(notificationKey)) {
                return;
            }
            PaymentInfo payment = parser.parse(observed);
            if (payment == null) {
                NotificationParser.logActivity(context, observed, "parse", "IGNORED", null, null, null);
                return;
            }
            deliver(context, observed, NotificationParser.createEvent(observed, notificationKey, parser.getKey(),
                    payment, "PENDING"), NotificationParser.toJson(sbn));
        } catch (Exception e) {
            Log.w("DrareToQrisHook", "Could not capture a notification", e);
        }
    }

    /** Stores the event, posts it and records the attempt; a failed post schedules a redelivery. */
    public static void deliver(Context context, ObservedNotification observed, StoredEvent event, String raw) {
        EventDatabase database = EventDatabase.eventStore.getInstance(context);
        database.insertEvent(event);
        HookConfig config = AppSettings.loadSettings(context);
        String request = EventStore.buildPaymentJson(event, "qris.payment", raw);
        WebhookResult result = QrisHook.postWebhook(config.webhookUrl, config.webhookSecret, request);
        database.updateAttempt(event.eventId, result.ok, result.code, result.error, result.body, request, false);
        NotificationParser.logActivity(context, observed, "deliver", result.ok ? "SENT" : "FAILED", result.error,
                request, result.body);
        if (!result.ok) {
            DeliveryScheduler.scheduleDelivery(context);
        }
    }
}
