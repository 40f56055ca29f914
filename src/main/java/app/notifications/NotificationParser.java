package app.notifications;

import java.util.List;

/** Reads the payment out of one merchant app's notifications. */
public abstract class NotificationParser {
    /** The merchant id stored with each event and used in the settings. */
    public abstract String getKey();

    public abstract String getName();

    public abstract List<String> getPackageNames();

    /** The payment the notification reports, or null when it reports none. */
    public abstract PaymentInfo parse(ObservedNotification observedNotification);
}
