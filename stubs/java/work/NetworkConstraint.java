// Stand-in for AndroidX WorkManager: work constraints (held, not enforced).
package work;

import java.util.Set;

import r0.NetworkPolicy;

public class NetworkConstraint {
    public final NetworkPolicy policy;
    public final int requiredNetworkType;
    public final boolean requiresCharging;
    public final boolean requiresDeviceIdle;
    public final boolean requiresBatteryNotLow;
    public final boolean requiresStorageNotLow;
    public final long triggerContentUpdateDelayMillis;
    public final long triggerMaxContentDelayMillis;
    /**
     * This is a raw Set, so it accepts elements of any type, while AndroidX's Constraints holds a
     * typed Set of ContentUriTrigger.
     */
    public final Set contentUriTriggers;

    public NetworkConstraint(NetworkPolicy policy, int requiredNetworkType, boolean requiresCharging,
            boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow,
            long triggerContentUpdateDelayMillis, long triggerMaxContentDelayMillis, Set contentUriTriggers) {
        this.policy = policy;
        this.requiredNetworkType = requiredNetworkType;
        this.requiresCharging = requiresCharging;
        this.requiresDeviceIdle = requiresDeviceIdle;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
        this.requiresStorageNotLow = requiresStorageNotLow;
        this.triggerContentUpdateDelayMillis = triggerContentUpdateDelayMillis;
        this.triggerMaxContentDelayMillis = triggerMaxContentDelayMillis;
        this.contentUriTriggers = contentUriTriggers;
    }
}
