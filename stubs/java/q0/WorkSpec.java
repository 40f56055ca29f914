// Stand-in for AndroidX WorkManager: mutable description of a work request.
package q0;

import java.util.LinkedHashSet;
import java.util.Set;

import work.NetworkConstraint;

public class WorkSpec {
    /** Default backoff policy: exponential. */
    public static final int BACKOFF_DEFAULT = 0;

    public NetworkConstraint constraints;
    /** 0 exponential, 1 linear. */
    public int backoffPolicy = BACKOFF_DEFAULT;
    public long backoffDelayMillis = 30000;
    public long initialDelayMillis;
    /** 0 for one-time work; greater than 0 for periodic work. */
    public long intervalMillis;
    public final Set<String> tags = new LinkedHashSet<>();
}
