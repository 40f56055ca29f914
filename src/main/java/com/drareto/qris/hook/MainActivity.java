package com.drareto.qris.hook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import app.channel.ChannelResult;
import app.channel.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import o1.CollectionUtils;
import collections.ListUtils;
import collections.MapUtils;

import app.notifications.AppSettings;
import app.notifications.EventDatabase;
import app.notifications.HookConfig;
import app.notifications.HookRequestTask;
import app.notifications.NotificationParser;
import app.notifications.ParserRegistry;
import app.notifications.QrisExecutors;
import app.notifications.QrisHook;
import app.notifications.QrisHookTask;
import app.notifications.RecentEventsTask;

import activity.BaseActivity;

import y1.ThrowingSupplier;

import z1.NullSafeEquals;

import f2.StringUtils;

import n1.CollectionFactory;
import base.Entry;

/**
 * Screen that assembles the status snapshot for the UI and relays document-pick results back
 * through a pending callback.
 */
public final class MainActivity extends BaseActivity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ChannelResult pendingCallback;
    /** The request code of the payment-proof picker. */
    public static final int PICK_PROOF_REQUEST_CODE = 7301;

    /** The UI's calls over the method channel, by method name. */
    public final void onMethodCall(MethodCall call, ChannelResult result) {
        int task = Arrays.asList("donationInfo", "testWebhook", "retryPending", "clearHistory", "listenerLog",
                "clearListenerLog").indexOf(call.method);
        int request = Arrays.asList("uploadProof", "verifyTenantCode", "sendSupport").indexOf(call.method);
        if (task >= 0) {
            runInBackground(this, result, new QrisHookTask(this, task));
        } else if (request >= 0) {
            runInBackground(this, result, new HookRequestTask(this, call, request));
        } else if (call.method.equals("recentEvents")) {
            Number limit = (Number) call.argument("limit");
            runInBackground(this, result, new RecentEventsTask(this, limit == null ? 50 : limit.intValue()));
        } else if (call.method.equals("getStatus") || call.method.equals("saveSettings")) {
            try {
                if (call.method.equals("saveSettings")) {
                    saveSettings(call);
                }
                result.replySuccess(collectStatus());
            } catch (PackageManager.NameNotFoundException e) {
                result.replyError("status", e.getMessage(), null);
            }
        } else if (call.method.equals("openNotificationAccess")) {
            result.replySuccess(tryStartActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        } else if (call.method.equals("openAccessibilitySettings")) {
            result.replySuccess(tryStartActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        } else if (call.method.equals("openBatterySettings")) {
            result.replySuccess(tryStartActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        } else if (call.method.equals("requestPostNotifications")) {
            if (Build.VERSION.SDK_INT >= 33) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, PICK_PROOF_REQUEST_CODE + 1);
            }
            result.replySuccess(null);
        } else if (call.method.equals("pickProof")) {
            pendingCallback = result;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"}),
                    PICK_PROOF_REQUEST_CODE);
        } else {
            result.notImplemented();
        }
    }

    /** Writes what the UI saved, then re-arms the watcher, delivery and heartbeats as after an update. */
    private void saveSettings(MethodCall call) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("qris_hook_settings", 0).edit()
                .putBoolean("active", Boolean.TRUE.equals(call.argument("active")))
                .putString("webhook_url", StringUtils.trim(Objects.toString(call.argument("webhookUrl"), "")))
                .putString("webhook_secret", StringUtils.trim(Objects.toString(call.argument("webhookSecret"), "")))
                .putBoolean("trace_all_apps", Boolean.TRUE.equals(call.argument("traceAll")));
        List merchants = (List) call.argument("selectedMerchants");
        if (merchants != null) {
            editor.putStringSet("selected_merchants", new HashSet<String>(merchants));
        }
        Object themeMode = call.argument("themeMode");
        editor.putString("theme_mode", AppSettings.THEME_MODES.contains(themeMode) ? (String) themeMode : "system");
        Object language = call.argument("language");
        editor.putString("language", AppSettings.LANGUAGE_OPTIONS.contains(language) ? (String) language : "system");
        editor.apply();
        getApplicationContext().getSharedPreferences("qris_hook_screen_reader", 0).edit()
                .putBoolean("enabled", Boolean.TRUE.equals(call.argument("screenReader"))).apply();
        new RestoreReceiver().onReceive(this, new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
    }

    // Runs the task on the worker executor instead of the main thread.
    public static void runInBackground(MainActivity activity, ChannelResult result, ThrowingSupplier task) {
        Executor executor = QrisExecutors.workerExecutor;
        executor.execute(new AsyncRunnable(activity, result, task));
    }

    /**
     * Returns false instead of throwing when no activity handles the intent or the start is
     * refused.
     */
    public final boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Insertion order is kept: core status entries first, then screen-reader entries, then the
     * "merchants" list.
     */
    public final LinkedHashMap collectStatus() throws PackageManager.NameNotFoundException {
        HookConfig hookConfigLoadSettings = AppSettings.loadSettings(this);
        PowerManager powerManager = getSystemService(PowerManager.class);
        // Before API 33, posting notifications needs no runtime permission, so it is reported as
        // granted.
        boolean postNotificationsGranted = Build.VERSION.SDK_INT < 33 || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        Entry entry = new Entry("appVersion", packageInfo.versionName);
        Entry entry2 = new Entry("appBuild", Build.VERSION.SDK_INT >= 28
                ? Long.valueOf(packageInfo.getLongVersionCode())
                : Long.valueOf(packageInfo.versionCode));
        Entry entry3 = new Entry("notificationAccess", Boolean.valueOf(QrisHook.isListenerEnabled(this)));
        Entry entry4 = new Entry("listenerConnected", Boolean.valueOf(QrisNotificationListenerService.connected));
        Entry entry5 = new Entry("batteryUnrestricted", Boolean.valueOf(powerManager.isIgnoringBatteryOptimizations(getPackageName())));
        Entry entry6 = new Entry("postNotificationsGranted", Boolean.valueOf(postNotificationsGranted));
        Entry entry7 = new Entry("active", Boolean.valueOf(hookConfigLoadSettings.active));
        Entry entry8 = new Entry("webhookUrl", hookConfigLoadSettings.webhookUrl);
        Entry entry9 = new Entry("webhookSecret", hookConfigLoadSettings.webhookSecret);
        Entry entry10 = new Entry("undelivered", Integer.valueOf(EventDatabase.eventStore.getInstance(this).countPending()));
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("qris_hook_settings", 0);
        String str = null;
        String string2 = sharedPreferences.getString("theme_mode", "system");
        if (CollectionUtils.contains(AppSettings.THEME_MODES, string2)) {
            str = string2;
        }
        if (str == null) {
            str = "system";
        }
        Entry entry11 = new Entry("themeMode", str);
        Entry entry12 = new Entry("language", AppSettings.getLanguage(this));
        Entry entry13 = new Entry("traceAll", Boolean.valueOf(getApplicationContext().getSharedPreferences("qris_hook_settings", 0).getBoolean("trace_all_apps", false)));
        Entry entry14 = new Entry("trial", Boolean.valueOf(getApplicationContext().getSharedPreferences("qris_hook_settings", 0).getBoolean("trial_mode", false)));
        String string3 = getApplicationContext().getSharedPreferences("qris_hook_settings", 0).getString("tenant_code", "");
        // Reported as "" rather than null when no tenant code has been stored.
        Entry entry15 = new Entry("tenantCode", string3 == null ? "" : string3);
        // This setting is a colon-separated list of flattened component names. Access counts as
        // granted only if an entry unflattens to exactly this app's service. Unparseable entries
        // yield null and never match.
        String string4 = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
        List listSplit = StringUtils.split(string4 == null ? "" : string4, new String[]{":"});
        ComponentName componentName = new ComponentName(this, GoPayScreenService.class);
        boolean screenAccess = false;
        if (!listSplit.isEmpty()) {
            Iterator it = listSplit.iterator();
            while (it.hasNext()) {
                if (NullSafeEquals.equal(ComponentName.unflattenFromString((String) it.next()), componentName)) {
                    screenAccess = true;
                    break;
                }
            }
        }
        Entry entry16 = new Entry("screenAccess", Boolean.valueOf(screenAccess));
        // This reports whether the service is currently running, which is separate from whether
        // access is granted.
        Entry entry17 = new Entry("screenConnected", Boolean.valueOf(GoPayScreenService.instance != null));
        boolean gopayInstalled;
        try {
            // A successful lookup means the package is installed; NameNotFoundException means it
            // is not.
            getPackageManager().getPackageInfo("com.gojek.gopaymerchant", 0);
            gopayInstalled = true;
        } catch (PackageManager.NameNotFoundException unused) {
            gopayInstalled = false;
        }
        Map mapMapOf = MapUtils.mapOf(entry, entry2, entry3, entry4, entry5, entry6, entry7, entry8, entry9, entry10, entry11, entry12, entry13, entry14, entry15, entry16, entry17, new Entry("gopayInstalled", Boolean.valueOf(gopayInstalled)));

        SharedPreferences sharedPreferences2 = getApplicationContext().getSharedPreferences("qris_hook_screen_reader", 0);
        Entry entry18 = new Entry("screenReader", Boolean.valueOf(sharedPreferences2.getBoolean("enabled", false)));
        long j = sharedPreferences2.getLong("last_run_at", 0L);
        // A timestamp of zero or less means "never" and is reported as null rather than 0.
        Entry entry19 = new Entry("screenLastRunAt", j <= 0 ? null : Long.valueOf(j));
        String string5 = sharedPreferences2.getString("last_result", "");
        Map mapMapOf2 = MapUtils.mapOf(entry18, entry19, new Entry("screenLastResult", string5),
                new Entry("screenLastFoundAt", sharedPreferences2.getLong("last_found_at", 0L) <= 0 ? null
                        : Long.valueOf(sharedPreferences2.getLong("last_found_at", 0L))),
                new Entry("screenLastFoundCount", Integer.valueOf(sharedPreferences2.getInt("last_found_count", 0))));

        LinkedHashMap mutableMap = new LinkedHashMap(mapMapOf);
        // Screen-reader keys do not overlap the core keys, so putAll only appends.
        mutableMap.putAll(mapMapOf2);
        Iterable parsers = ParserRegistry.PARSERS;
        // Capacity is taken from the parser count, or 10 when the size is unknown.
        ArrayList merchants = new ArrayList(ListUtils.collectionSizeOrDefault(parsers, 10));
        for (NotificationParser parser : (Iterable<NotificationParser>) parsers) {
            Entry idEntry = new Entry("id", parser.getKey());
            Entry nameEntry = new Entry("name", parser.getName());
            // Only the first package is reported, and null when the parser lists none.
            Entry packageEntry = new Entry("package", CollectionUtils.firstOrNull(parser.getPackageNames()));
            List packages = parser.getPackageNames();
            // A merchant app counts as installed when any of its packages is present.
            boolean installed = false;
            if (!packages.isEmpty()) {
                Iterator iterator = packages.iterator();
                while (iterator.hasNext()) {
                    String packageName = (String) iterator.next();
                    try {
                        getPackageManager().getPackageInfo(packageName, 0);
                        installed = true;
                        break;
                    } catch (PackageManager.NameNotFoundException unused) {
                    }
                }
            }
            merchants.add(MapUtils.mapOf(idEntry, nameEntry, packageEntry,
                    new Entry("installed", Boolean.valueOf(installed)),
                    new Entry("selected", Boolean.valueOf(hookConfigLoadSettings.selectedMerchants.contains(parser.getKey())))));
        }
        Map mapSingletonMap = Collections.singletonMap("merchants", merchants);
        mutableMap.putAll(mapSingletonMap);
        return mutableMap;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes are ignored, and the pending callback is kept for them.
        if (requestCode != PICK_PROOF_REQUEST_CODE) {
            return;
        }
        Uri data = intent != null ? intent.getData() : null;
        // A cancelled or failed pick still replies success, but with a null map.
        if (resultCode != RESULT_OK) {
            data = null;
        }
        ChannelResult channelResult = this.pendingCallback;
        if (channelResult != null) {
            Map mapMapOf = null;
            if (data != null) {
                Entry entry = new Entry("uri", data.toString());
                Cursor cursorQuery = getContentResolver().query(data, new String[]{"_display_name"}, null, null, null);
                // Falls back to "proof" when the provider returns no row, a null name or a blank
                // name.
                String string2 = "proof";
                if (cursorQuery != null) {
                    try {
                        if (cursorQuery.moveToFirst()) {
                            String string3 = cursorQuery.getString(0);
                            if (string3 == null) {
                                string3 = "";
                            }
                            if (!StringUtils.isBlank(string3)) {
                                string2 = string3;
                            }
                        }
                    } catch (Throwable throwable) {
                        // On failure the cursor is closed before rethrowing; the normal path
                        // closes it below.
                        CollectionFactory.closeWithSuppressed(cursorQuery, throwable);
                        throw throwable;
                    }
                    cursorQuery.close();
                }
                mapMapOf = MapUtils.mapOf(entry, new Entry("name", string2));
            }
            channelResult.replySuccess(mapMapOf);
        }
        // Cleared after every handled result, so a callback is answered at most once.
        this.pendingCallback = null;
    }
}
