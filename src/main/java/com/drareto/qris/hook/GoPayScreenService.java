/*
 * Handles accessibility events only from the packages GoPayMerchantParser lists, and only while
 * the screen reader switch and the hook settings allow it. It flattens the active window's node
 * tree into texts, groups them into payments, records a run summary in preferences and hands the
 * payments to the worker executor. Each payment gets a dedup key from its short id, or from its
 * title and amount, and is stored and delivered through NotificationCapture only when no event has
 * that key yet. The static instance lets other code see whether the service is connected.
 */
package com.drareto.qris.hook;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.notifications.AmountExtractor;
import app.notifications.AppSettings;
import app.notifications.EventDatabase;
import app.notifications.GoPayMerchantParser;
import app.notifications.HookConfig;
import app.notifications.NotificationCapture;
import app.notifications.NotificationParser;
import app.notifications.ObservedNotification;
import app.notifications.PaymentInfo;
import app.notifications.QrisExecutors;
import app.notifications.ScreenPayment;
import f2.StringUtils;

/**
 * Reads GoPay Merchant's payment list off the screen, for payments that came without a
 * notification, and stores and delivers each new one like a notification payment.
 */
public final class GoPayScreenService extends AccessibilityService {
    /** Set while the service is connected. */
    public static volatile GoPayScreenService instance;

    /** An upper-case code of six or more letters and digits, holding a digit, with an optional "#". */
    private static final Pattern SHORT_ID = Pattern.compile("#?((?=[A-Z0-9]*[0-9])[A-Z0-9]{6,})");

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Set after super so the field only points at a service that has finished connecting.
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared on unbind so a service that is going away is no longer reported as connected.
        instance = null;
        return super.onUnbind(intent);
    }

    /**
     * Nothing to stop: each event is handled in full when it arrives.
     */
    @Override
    public void onInterrupt() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence packageName = event.getPackageName();
        if (packageName == null || !GoPayMerchantParser.packageNames.contains(packageName.toString())) {
            return;
        }
        // Mode 0 is MODE_PRIVATE; this file holds the enabled switch and the last run summary,
        // apart from the hook settings.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("qris_hook_screen_reader", 0);
        HookConfig config = AppSettings.loadSettings(this);
        // All three gates must pass: the screen reader switch, which is off by default, the hook
        // being active, and gopay_merchant among the selected merchants.
        if (!prefs.getBoolean("enabled", false) || !config.active
                || !config.selectedMerchants.contains("gopay_merchant")) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // When no window can be read, the event is dropped before anything is recorded, not even
        // last_run_at.
        if (root == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        List<ScreenPayment> payments = readPayments(texts);
        long now = System.currentTimeMillis();
        // Written before storing starts, so last_result says found even when every payment then
        // turns out to be a duplicate or fails to store.
        SharedPreferences.Editor editor = prefs.edit().putLong("last_run_at", now)
                .putString("last_result", payments.isEmpty() ? "empty" : "found");
        if (!payments.isEmpty()) {
            editor.putLong("last_found_at", now).putInt("last_found_count", payments.size());
        }
        editor.apply();
        String source = packageName.toString();
        // The key lookups and delivery run on the worker executor, away from the accessibility
        // callback.
        QrisExecutors.workerExecutor.execute(() -> {
            for (ScreenPayment payment : payments) {
                store(source, payment, now);
            }
        });
    }

    private void store(String sourcePackage, ScreenPayment payment, long now) {
        // Without a short id, two rows with the same title and amount share a key, so the second
        // is taken for a duplicate. For example, a row with id ABC123 gives screen:ABC123, while a
        // row titled Toko for 5000 with no id gives screen:Toko:5000.
        String key = "screen:" + (payment.shortId != null ? payment.shortId : payment.title + ":" + payment.amount);
        try {
            // The same payment is seen again on every redraw of the list; this key check is what
            // keeps it to one event.
            if (EventDatabase.eventStore.getInstance(this).existsByKey(key)) {
                return;
            }
            // Shaped like a notification so the notification path can take it: the title, an Rp
            // text with the raw amount such as Rp25000, and the short id or an empty string in the
            // field after the text.
            ObservedNotification observed = new ObservedNotification(sourcePackage,
                    GoPayMerchantParser.instance.getName(), payment.title, "Rp" + payment.amount,
                    payment.shortId != null ? payment.shortId : "", now);
            // The screen amount is already a number, so the PaymentInfo is built here instead of
            // parsing the texts again.
            NotificationCapture.deliver(this, observed, NotificationParser.createEvent(observed, key, "gopay_merchant",
                    new PaymentInfo(payment.amount, null, null, 14), "PENDING"), null);
        } catch (Exception e) {
            Log.w("DrareToQrisHook", "Could not store a payment read off the screen", e);
        }
    }

    /**
     * A pre-order walk: a parent's text comes before its children's, in child order, which is the
     * order readPayments groups rows by. Null children are skipped.
     */
    private static void collectTexts(AccessibilityNodeInfo node, List<String> texts) {
        CharSequence text = node.getText();
        if (text != null && !StringUtils.isBlank(text)) {
            texts.add(StringUtils.trim(text));
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                collectTexts(child, texts);
            }
        }
    }

    /**
     * Each text holding an amount closes one payment of the texts read since the last one: the
     * title is the first other text, the short id a text that is a short id code.
     */
    private static List<ScreenPayment> readPayments(List<String> texts) {
        List<ScreenPayment> payments = new ArrayList<>();
        List<String> row = new ArrayList<>();
        for (String text : texts) {
            // The amount text itself never joins a row; it only closes one.
            Long amount = AmountExtractor.extractAmount(text);
            if (amount == null) {
                row.add(text);
                continue;
            }
            String title = null;
            String shortId = null;
            // The first cell matching SHORT_ID becomes the id, and any other cell, including a
            // later id-like one, becomes the title if none is set yet. For example, the texts Toko
            // A, #AB12CD and then Rp. 7.500 give the title Toko A, the id AB12CD and the amount
            // 7500.
            for (String cell : row) {
                Matcher matcher = SHORT_ID.matcher(cell);
                if (matcher.matches() && shortId == null) {
                    shortId = matcher.group(1);
                } else if (title == null) {
                    title = cell;
                }
            }
            // An amount with no texts before it still makes a payment, with an empty title and no
            // id; texts after the last amount belong to no payment and are dropped.
            payments.add(new ScreenPayment(title != null ? title : "", shortId, amount));
            row.clear();
        }
        return payments;
    }
}
