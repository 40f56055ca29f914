package app.notifications;

/** One line of the activity log: what happened to a notification at one stage. */
public final class CapturedEvent {
    public final String sourcePackage;
    public final String sourceApp;
    public final String title;
    public final String text;
    public final long postedAtMillis;
    public final String stage;
    public final String status;
    public final String error;
    public final String requestBody;
    public final String response;

    public CapturedEvent(String sourcePackage, String sourceApp, String title, String text, long postedAtMillis,
                         String stage, String status, String error, String requestBody, String response) {
        this.sourcePackage = sourcePackage;
        this.sourceApp = sourceApp;
        this.title = title;
        this.text = text;
        this.postedAtMillis = postedAtMillis;
        this.stage = stage;
        this.status = status;
        this.error = error;
        this.requestBody = requestBody;
        this.response = response;
    }
}
