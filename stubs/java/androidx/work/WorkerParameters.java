// Stand-in for AndroidX WorkManager: parameters handed to a worker.
package androidx.work;

import java.util.Set;

public class WorkerParameters {
    public final Set<String> tags;

    public WorkerParameters(Set<String> tags) {
        this.tags = tags;
    }
}
