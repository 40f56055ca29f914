package app.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import f2.RegexPattern;
import f2.StringUtils;
import n1.CollectionFactory;
import o1.ArrayFormatter;
import o1.ArrayUtils;
import o1.CollectionUtils;
import z1.NullSafeEquals;

/**
 * Reads the payment out of one merchant app's notifications.
 * Ekstraksi field notifikasi dan payload mentah notifikasi.
 */
public abstract class NotificationParser {

    /**
     * Case-insensitive. "Rp" or "IDR" must stand as whole words, so "Rp15" fails the first
     * alternative but matches the second ("Rp", an optional dot, an optional space, then a digit).
     */
    public static final RegexPattern paymentPattern = new RegexPattern(
            "(?i)\\b(Rp|IDR)\\b|\\bRp\\.?\\s?[0-9]|\\bQRIS\\b|\\bpembayaran\\b|\\bpayment\\b");

    /** The merchant id stored with each event and used in the settings. */
    public abstract String getKey();

    public abstract String getName();

    public abstract List<String> getPackageNames();

    /** The payment the notification reports, or null when it reports none. */
    public abstract PaymentInfo parse(ObservedNotification observedNotification);

    /**
     * JSON payload apa adanya (extras + metadata).
     */
    public static String toJson(StatusBarNotification sbn) throws IOException, JSONException {
        Notification n = sbn.getNotification();
        JSONObject extras = new JSONObject();
        Bundle bundle = n.extras;
        // Each extras value is reduced to short text, so bitmaps and parcelables never reach the
        // JSON.
        for (String key : (List<String>) CollectionUtils.toList(bundle.keySet())) {
            Object v = bundle.get(key);
            // Ringkas nilai ekstra menjadi teks
            String value;
            if (v == null) value = "null";
            else if (v instanceof CharSequence) value = v.toString();
            else if (v instanceof Object[]) value = ArrayFormatter.format((Object[]) v, o -> "" + o, 30);
            else if (v instanceof Bitmap || v instanceof Icon) value = "<image>";
            else if (v instanceof Boolean || v instanceof Number) value = v.toString();
            else value = v.getClass().getSimpleName();
            // Each value is capped at 500 characters, so one long message cannot inflate the
            // payload.
            extras.put(key, StringUtils.truncate(value, 500));
        }
        return new JSONObject()
                .put("package", sbn.getPackageName())
                .put("id", sbn.getId())
                .put("tag", sbn.getTag() != null ? sbn.getTag() : JSONObject.NULL)
                .put("key", sbn.getKey())
                .put("post_time", sbn.getPostTime())
                .put("channel", n.getChannelId() != null ? n.getChannelId() : JSONObject.NULL)
                .put("category", n.category != null ? n.category : JSONObject.NULL)
                .put("group", n.getGroup() != null ? n.getGroup() : JSONObject.NULL)
                .put("flags", n.flags)
                .put("ongoing", sbn.isOngoing())
                .put("ticker", n.tickerText != null ? n.tickerText.toString() : JSONObject.NULL)
                .put("extras", extras)
                .toString();
    }

    /** Tambahkan ringkasan event ke Log Aktivitas. */
    public static void logActivity(Context ctx, ObservedNotification obs, String stage,
                               String status, String error, String requestBody, String response) {
        EventStore eventStore = EventStore.instance;
        // Only text and bigText go into the logged body; title is passed separately, so the two
        // are not duplicated.
        Iterable texts = ArrayUtils.asList(new String[]{obs.text, obs.bigText});
        ArrayList nonBlankTexts = new ArrayList<>();
        for (Object element : texts) {
            if (!StringUtils.isBlank((String) element)) {
                nonBlankTexts.add(element);
            }
        }
        eventStore.log(ctx, new CapturedEvent(
                obs.sourcePackage,
                obs.sourceApp,
                obs.title,
                CollectionUtils.join(nonBlankTexts, "\n", null, null, null, 62),
                obs.postedAtMillis,
                stage, status, error, requestBody, response
        ));
    }

    /**
     * Ubah notifikasi menjadi ObservedNotification. Bila renderOverlays aktif dan
     * semua teks kosong, teks diambil dari RemoteViews notifikasi.
     */
    public static ObservedNotification parseNotification(Context ctx, StatusBarNotification sbn,
                                                         boolean renderOverlays) throws InterruptedException {
        Bundle extras = sbn.getNotification().extras;
        PackageManager pm = ctx.getPackageManager();
        String appName;
        // Any failure looking up the label, including an uninstalled package, falls back to the
        // package name.
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(sbn.getPackageName(), 0);
            appName = pm.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
            appName = sbn.getPackageName();
        }

        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        String titleStr = title != null ? title.toString() : null;
        if (titleStr == null) {
            titleStr = "";
        }
        CharSequence mainText = extras.getCharSequence(Notification.EXTRA_TEXT);
        String textStr = mainText != null ? mainText.toString() : null;
        if (textStr == null) {
            textStr = "";
        }
        Bundle extras2 = sbn.getNotification().extras;
        // The order here sets the order of lines in bigText: big text, big title, text lines,
        // message texts, sub text, summary, info, then ticker.
        ArrayList<String> parts = new ArrayList<>();

        addIfNotBlank(parts, extras2.getCharSequence(Notification.EXTRA_BIG_TEXT));
        addIfNotBlank(parts, extras2.getCharSequence(Notification.EXTRA_TITLE_BIG));
        CharSequence[] textLines = extras2.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (textLines != null) {
            for (CharSequence textLine : textLines) {
                addIfNotBlank(parts, textLine);
            }
        }
        Parcelable[] messages = extras2.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages != null) {
            for (Parcelable message : messages) {
                CharSequence charSequence;
                Bundle bundle;
                if ((message instanceof Bundle)) {
                    bundle = (Bundle) message;
                } else {
                    bundle = null;
                }
                // Entries that are not Bundles, or that have no "text", are skipped.
                if (bundle != null
                        && (charSequence = bundle.getCharSequence("text")) != null) {
                    addIfNotBlank(parts, charSequence);
                }
            }
        }
        addIfNotBlank(parts, extras2.getCharSequence(Notification.EXTRA_SUB_TEXT));
        addIfNotBlank(parts, extras2.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        addIfNotBlank(parts, extras2.getCharSequence(Notification.EXTRA_INFO_TEXT));
        addIfNotBlank(parts, sbn.getNotification().tickerText);
        // The LinkedHashSet drops repeats and keeps the first occurrence's position.
        Iterable distinctParts = CollectionUtils.distinct(new LinkedHashSet<>(parts));
        ArrayList extraParts = new ArrayList();
        for (Object element : distinctParts) {
            String it = (String) element;
            // Exact copies of title or text are removed so they do not appear again in bigText.
            // For example, a big text equal to EXTRA_TEXT is dropped, but one that merely contains
            // it is kept.
            if (!NullSafeEquals.equal(it, titleStr) && !NullSafeEquals.equal(it, textStr)) {
                extraParts.add(element);
            }
        }
        String bigText = CollectionUtils.join((List<String>) extraParts, "\n", null, null, null, 62);

        // The RemoteViews fallback runs only when the caller enables it and title, text and
        // bigText are all blank.
        if (renderOverlays
                && StringUtils.isBlank(titleStr)
                && StringUtils.isBlank(textStr)
                && StringUtils.isBlank(bigText)) {  // fallback: baca teks dari RemoteViews bila extras kosong
            RemoteViews[] remoteViewArray = new RemoteViews[3];
            Notification notification = sbn.getNotification();
            // The expanded view is listed first, so its lines come before the collapsed and
            // heads-up views in the collected set.
            remoteViewArray[0] = notification.bigContentView;
            remoteViewArray[1] = notification.contentView;
            remoteViewArray[2] = notification.headsUpContentView;
            List<RemoteViews> remoteViews = ArrayUtils.nonNull(remoteViewArray);
            String joined = "";
            if (!remoteViews.isEmpty()) {
                LinkedHashSet collected = new LinkedHashSet();
                CountDownLatch latch = new CountDownLatch(1);
                // The collector runs on the main looper and fills `collected`, counting the latch
                // down when it is done.
                new Handler(Looper.getMainLooper()).post(new ViewTextCollector(remoteViews, ctx, collected, latch));
                // The wait is bounded. After 3 seconds whatever has been collected so far is used,
                // and that may be nothing.
                latch.await(3L, TimeUnit.SECONDS);  // tunggu maksimal 3 detik; hasil parsial tetap dipakai
                // The collector may still be adding after a timeout, so the read holds the set's
                // lock.
                synchronized (collected) {
                    joined = CollectionUtils.join(collected, "\n", null, null, null, 62);
                }
            }
            ArrayList<String> lines = new ArrayList<>();
            for (Object element : StringUtils.splitLines(joined)) {
                String line = (String) element;
                if (!StringUtils.isBlank(line)) {
                    lines.add(line);
                }
            }
            // The first non-blank line becomes the title and the rest become bigText; text stays
            // as it was. Lines ["Pembayaran", "Rp 10.000", "QRIS"] give title "Pembayaran" and
            // bigText "Rp 10.000\nQRIS".
            if (!lines.isEmpty()) {
                titleStr = (String) CollectionUtils.first(lines);
                int tailSize = lines.size();
                List tail;
                int i = tailSize - 1;
                if (i <= 0) {
                    tail = Collections.emptyList();
                } else if (i == 1) {
                    tail = CollectionFactory.singletonList(CollectionUtils.last(lines));
                } else {
                    ArrayList<String> res = new ArrayList<>(i);
                    for (int index = 1, size = lines.size(); index < size; index++) {
                        res.add(lines.get(index));
                    }
                    tail = res;
                }
                bigText = CollectionUtils.join(tail, "\n", null, null, null, 62);
            }
        }
        return new ObservedNotification(
                Objects.requireNonNull(sbn.getPackageName()),
                Objects.requireNonNull(appName),
                titleStr,
                textStr,
                bigText,
                sbn.getPostTime()
        );
    }

    /** Tambahkan bagian teks yang sudah dinormalisasi bila tidak kosong. */
    public static void addIfNotBlank(ArrayList<String> parts, CharSequence value) {
        // A null value, or one that is empty after normalization, adds nothing.
        String str = value != null ? value.toString() : null;
        String s;
        if (str == null || (s = StringUtils.trim(str).toString()) == null
                || s.length() <= 0) s = null;
        if (s != null) {
            parts.add(s);
        }
    }

    /** Buat objek event persisten dengan id acak. */
    public static StoredEvent createEvent(ObservedNotification obs,
                                          String notificationKey,
                                          String merchantId,
                                          PaymentInfo payment,
                                          String reason) {
        // The event id is random, so two calls for the same notification produce two distinct ids.
        // The UNIQUE event_id check cannot merge them.
        return new StoredEvent(
                Objects.requireNonNull(UUID.randomUUID().toString()),
                notificationKey,
                merchantId,
                obs.sourcePackage,
                obs.sourceApp,
                obs.title,
                obs.text,
                obs.bigText,
                payment != null ? payment.amount : 0L,
                payment != null ? payment.currency : "IDR",
                payment != null ? payment.senderName : null,
                payment != null ? payment.paymentSource : null,
                obs.postedAtMillis,
                reason);
    }
}
