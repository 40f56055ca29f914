// Stand-in for AndroidX WorkManager: result asking for a retry after backoff.
package work;

public class Retry extends Result {
    public Retry() {
    }
}
