// Stand-in for AndroidX WorkManager: base class of a synchronous worker.
package androidx.work;

import android.content.Context;

import java.util.Set;

import work.Result;

/**
 * Lacks the input data and stop signals that AndroidX's Worker inherits.
 */
public abstract class Worker {
    private final Context context;
    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters params) {
        this.context = context;
        this.params = params;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public final Set<String> getTags() {
        return params.tags;
    }

    public abstract Result doWork();
}
