// Stand-in for AndroidX WorkManager: network request wrapper of a constraint.
package r0;

public class NetworkPolicy {
    public final Object request;

    public NetworkPolicy(Object request) {
        this.request = request;
    }
}
