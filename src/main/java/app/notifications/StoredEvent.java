/*
 * Carries one payment event between capture, storage and webhook delivery as final public fields,
 * so a changed event is always a new object. It records the source notification's package, app and
 * texts, the parsed amount, currency, sender and payment source, and the delivery state: status,
 * attempt count and the last response.
 */
package app.notifications;

/** One row of the events table. */
public final class StoredEvent {
    /**
     * Null until the event has a row; the short constructor always passes null.
     */
    public final Long rowId;
    public final String eventId;
    public final String notificationKey;
    public final String merchantId;
    public final String sourcePackage;
    public final String sourceApp;
    public final String title;
    public final String text;
    public final String bigText;
    /**
     * A whole number: the parsers in the tests drop any fraction, so 25.000,00 arrives as 25000.
     */
    public final long amount;
    public final String currency;
    public final String senderName;
    public final String paymentSource;
    public final long receivedAtMillis;
    /**
     * Free text; the shown callers create events as PENDING.
     */
    public final String status;
    public final int attempts;
    /**
     * Boxed so that a row can hold no HTTP code, as a new event does.
     */
    public final Integer lastCode;
    public final String lastError;
    public final String lastBody;
    public final String lastRequest;
    public final long updatedAtMillis;

    public StoredEvent(Long rowId, String eventId, String notificationKey, String merchantId,
                       String sourcePackage, String sourceApp, String title, String text, String bigText,
                       long amount, String currency, String senderName, String paymentSource,
                       long receivedAtMillis, String status, int attempts, Integer lastCode,
                       String lastError, String lastBody, String lastRequest, long updatedAtMillis) {
        this.rowId = rowId;
        this.eventId = eventId;
        this.notificationKey = notificationKey;
        this.merchantId = merchantId;
        this.sourcePackage = sourcePackage;
        this.sourceApp = sourceApp;
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.amount = amount;
        this.currency = currency;
        this.senderName = senderName;
        this.paymentSource = paymentSource;
        this.receivedAtMillis = receivedAtMillis;
        this.status = status;
        this.attempts = attempts;
        this.lastCode = lastCode;
        this.lastError = lastError;
        this.lastBody = lastBody;
        this.lastRequest = lastRequest;
        this.updatedAtMillis = updatedAtMillis;
    }

    /** A new event, not yet stored or sent. */
    public StoredEvent(String eventId, String notificationKey, String merchantId, String sourcePackage,
                       String sourceApp, String title, String text, String bigText, long amount,
                       String currency, String senderName, String paymentSource, long receivedAtMillis,
                       String status) {
        // Starts the delivery state from nothing: zero attempts, no code, an empty last error,
        // body and request, and an update time taken now, while receivedAtMillis keeps the
        // caller's time.
        this(null, eventId, notificationKey, merchantId, sourcePackage, sourceApp, title, text, bigText,
                amount, currency, senderName, paymentSource, receivedAtMillis, status, 0, null, "", "", "",
                System.currentTimeMillis());
    }
}
