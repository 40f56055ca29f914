package app.notifications;

import java.util.Map;

import base.Entry;
import collections.MapUtils;

/** The outcome of one webhook post: ok on 2xx, the HTTP code, an error text and the body. */
public final class WebhookResult {
    public final boolean ok;
    public final Integer code;
    public final String error;
    public final String body;

    public WebhookResult(boolean ok, Integer code, String error, String body) {
        this.ok = ok;
        this.code = code;
        this.error = error;
        this.body = body;
    }

    public Map<String, Object> toMap() {
        return MapUtils.mapOf(new Entry("ok", ok), new Entry("code", code), new Entry("error", error),
                new Entry("body", body));
    }
}
