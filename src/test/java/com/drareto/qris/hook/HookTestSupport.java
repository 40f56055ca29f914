/*
 * Gives the Robolectric tests a real HTTP webhook on a free loopback port, a reset of the hook's
 * static and stored state, a way to grant notification access, built status bar notifications, and
 * a wait for queued background work. Tests create a Webhook first and pass its url to reset, so
 * each post the code makes lands in that server's request list; close stops the server after each
 * test.
 */
package com.drareto.qris.hook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.notifications.EventDatabase;
import app.notifications.QrisExecutors;
import i0.WorkManagerInstance;

/** What the tests share: a local webhook, a fresh app state, notifications, and waiting. */
public final class HookTestSupport {
    /**
     * Counter for notification ids, so each built notification gets a distinct one for the life of
     * the test process.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    /** A local HTTP server that records each request and answers from a queue (default 200 ok). */
    public static final class Webhook implements AutoCloseable {
        /**
         * Each entry holds the path, the X-Webhook-Secret header, the Content-Type header and the
         * body, in that order; the handler and last() touch this list under the Webhook's monitor.
         */
        public final List<String[]> requests = new ArrayList<>();
        /**
         * Each reply is an Integer status and a String body, taken first in, first out; once the
         * queue is empty, every request gets 200 with {"ok":true}.
         */
        public final Deque<Object[]> replies = new ArrayDeque<>();
        private final HttpServer server;

        public Webhook() throws IOException {
            // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // ISO-8859-1 maps each byte to one char, so the string keeps the raw bytes; a
                // non-ASCII UTF-8 body shows up as several chars per character.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                Object[] reply;
                // Inside the lambda, this is the Webhook; recording the request and taking the
                // reply in one locked step means two requests cannot take the same reply.
                synchronized (this) {
                    requests.add(new String[]{exchange.getRequestURI().getPath(),
                            exchange.getRequestHeaders().getFirst("X-Webhook-Secret"),
                            exchange.getRequestHeaders().getFirst("Content-Type"), body});
                    reply = replies.isEmpty() ? new Object[]{200, "{\"ok\":true}"} : replies.poll();
                }
                byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
                // The length is the byte count of the UTF-8 body, which is known before any byte
                // is sent.
                exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public synchronized String[] last() {
            // Throws when no request has arrived yet.
            return requests.get(requests.size() - 1);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /**
     * A fresh app state: the work of earlier tests dropped, no database opened yet, listener
     * disconnected, hook active on the webhook.
     */
    public static void reset(Context context, String webhookUrl) {
        WorkManagerInstance.getInstance(context);
        EventDatabase.instance = null;
        QrisNotificationListenerService.connected = false;
        GoPayScreenService.instance = null;
        // commit rather than apply, so the settings are written before the test goes on.
        context.getSharedPreferences("qris_hook_settings", 0).edit().putBoolean("active", true)
                .putString("webhook_url", webhookUrl).putString("webhook_secret", "s3cret").commit();
    }

    public static void grantAccess(Context context) {
        // Writes this app's listener component into the secure setting that lists which listeners
        // have access, replacing any earlier value.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                context.getPackageName() + "/" + QrisNotificationListenerService.class.getName());
    }

    public static StatusBarNotification notification(Context context, String pkg, String title, String text) {
        Notification notification = new Notification.Builder(context, "payments").setContentTitle(title)
                .setContentText(text).build();
        int id = ids.incrementAndGet();
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, 0, notification,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    /** Waits until the worker executor has done what it was given and the main looper is idle. */
    public static void drain() throws Exception {
        // An empty task is queued behind the rest; waiting on its future covers the earlier tasks
        // only if the executor runs them one at a time, in order.
        QrisExecutors.workerExecutor.submit(() -> { }).get();
        // Idled afterwards, so callbacks that the finished work posted to the main looper also
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HookTestSupport() {
    }
}
