// Stand-in for AndroidX WorkManager: network request wrapper of a constraint.
package r0;

public class NetworkPolicy {
    public static final NetworkPolicy DEFAULT = new NetworkPolicy(null);

    public final Object request;

    public NetworkPolicy(Object request) {
        this.request = request;
    }
}
