// Stand-in for AndroidX WorkManager: range clamping helper.
package a;

public final class BackoffUtils {
    private BackoffUtils() {
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
