package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.drareto.qris.hook.GoPayScreenService;
import com.drareto.qris.hook.HookTestSupport;
import com.drareto.qris.hook.MainActivity;
import com.drareto.qris.hook.QrisNotificationListenerService;
import com.drareto.qris.hook.RestoreReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.channel.ChannelResult;
import app.channel.MethodCall;
import app.notifications.EventStore;
import i0.WorkManagerInstance;

/**
 * Plays the app's host: Android starts MainActivity and the services, and the Flutter UI calls the
 * method channel. Runs the steps of the file named by -Dsteps (see the README), printing each step
 * and then its result.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private QrisNotificationListenerService listener;
    private GoPayScreenService screen;
    private int notificationId;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listener = Robolectric.setupService(QrisNotificationListenerService.class);
        Robolectric.setupContentProvider(ProofProvider.class, "example.proof");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.strip().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("  " + step(words[0], rest));
        }
    }

    private String step(String name, String rest) throws Exception {
        switch (name) {
            case "grant":
                HookTestSupport.grantAccess(app);
                listener.onListenerConnected();
                return "notification access granted, listener connected";
            case "disconnect":
                listener.onListenerDisconnected();
                return "listener disconnected";
            case "notify": {
                String[] parts = rest.split("\\s*\\|\\s*");
                Notification.Builder builder = new Notification.Builder(app, "example").setContentTitle(parts[1])
                        .setContentText(parts[2]);
                if (parts.length > 3) {
                    builder.setStyle(new Notification.BigTextStyle().bigText(parts[3]));
                }
                Object before = EventStore.loadListenerLog(app).get("recent");
                listener.onNotificationPosted(new StatusBarNotification(parts[0], parts[0], ++notificationId, null,
                        Process.myUid(), 0, 0, builder.build(), Process.myUserHandle(), System.currentTimeMillis()));
                HookTestSupport.drain();
                Object after = EventStore.loadListenerLog(app).get("recent");
                return after.equals(before) ? "nothing captured" : "log: " + JSONObject.wrap(((List<?>) after).get(0));
            }
            case "screen": {
                String[] parts = rest.split("\\s*\\|\\s*");
                if (screen == null) {
                    screen = Robolectric.setupService(GoPayScreenService.class);
                    java.lang.reflect.Method connected = GoPayScreenService.class.getDeclaredMethod("onServiceConnected");
                    connected.setAccessible(true);
                    connected.invoke(screen);
                }
                AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
                for (int i = 1; i < parts.length; i++) {
                    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
                    node.setText(parts[i]);
                    shadowOf(root).addChild(node);
                }
                shadowOf(screen).setRootInActiveWindow(root);
                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                event.setPackageName(parts[0]);
                screen.onAccessibilityEvent(event);
                HookTestSupport.drain();
                return "screen reader: " + app.getSharedPreferences("qris_hook_screen_reader", 0).getAll();
            }
            case "call": {
                JSONObject arguments = rest.contains("{") ? new JSONObject(rest.substring(rest.indexOf('{'))) : new JSONObject();
                String method = rest.split("\\s+", 2)[0];
                activity.onMethodCall(new MethodCall(method, toMap(arguments)), new Printer(method));
                HookTestSupport.drain();
                return "called " + method;
            }
            case "file": {
                File file = new File(rest.strip());
                Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                        new Intent().setData(ProofProvider.uriOf(file.getAbsoluteFile())));
                HookTestSupport.drain();
                return "picked " + file;
            }
            case "boot":
                new RestoreReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
                return "scheduled: " + WorkManagerInstance.getInstance(app).uniqueWork.keySet();
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                    HookTestSupport.drain();
                }
                return "waited " + rest + " s";
            default:
                return "unknown step";
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Prints the reply as the UI would get it. */
    private static final class Printer implements ChannelResult {
        private final String method;

        Printer(String method) {
            this.method = method;
        }

        @Override
        public void replySuccess(Object result) {
            System.out.println("  " + method + " replied: " + (result == null ? "null" : JSONObject.wrap(result)));
        }

        @Override
        public void replyError(String code, String message, Object details) {
            System.out.println("  " + method + " failed: " + code + " " + message);
        }

        @Override
        public void notImplemented() {
            System.out.println("  " + method + ": not implemented");
        }
    }
}
