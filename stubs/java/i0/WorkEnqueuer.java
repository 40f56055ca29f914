// Stand-in for AndroidX WorkManager: enqueues unique work and runs it.
package i0;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import h0.OneTimeWorkRequest;
import q0.WorkSpec;
import work.Result;
import work.Retry;

/**
 * Work is kept only in memory, runs on daemon threads and never waits for its constraints, unlike
 * AndroidX WorkManager, which stores work in its database and holds it until the constraints are
 * met.
 */
public class WorkEnqueuer {
    private static final long MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L;

    private final WorkManagerInstance wm;
    private final String uniqueName;
    private final int policy;
    private final List<? extends OneTimeWorkRequest> requests;

    /** policy 0 replaces pending work under the name, 1 keeps it and drops the new request. */
    public WorkEnqueuer(WorkManagerInstance wm, String uniqueName, int policy,
            List<? extends OneTimeWorkRequest> requests, int unused) {
        this.wm = wm;
        this.uniqueName = uniqueName;
        this.policy = policy;
        this.requests = requests;
    }

    public void enqueue() {
        synchronized (wm.uniqueWork) {
            for (OneTimeWorkRequest request : requests) {
                if (wm.uniqueWork.containsKey(uniqueName)) {
                    if (policy == 1) {
                        continue;
                    }
                    ScheduledFuture<?> old = wm.futures.remove(uniqueName);
                    if (old != null) {
                        old.cancel(false);
                    }
                }
                wm.uniqueWork.put(uniqueName, request);
                schedule(request, request.workSpec.initialDelayMillis, 1);
            }
        }
    }

    // Caller holds the uniqueWork lock.
    private void schedule(OneTimeWorkRequest request, long delayMillis, int attempt) {
        wm.futures.put(uniqueName, wm.executor.schedule(
                () -> run(request, attempt), delayMillis, TimeUnit.MILLISECONDS));
    }

    private void run(OneTimeWorkRequest request, int attempt) {
        WorkSpec spec = request.workSpec;
        Result result = null;
        try {
            Worker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(wm.context, new WorkerParameters(spec.tags));
            result = worker.doWork();
        } catch (Throwable t) {
            Log.w("WorkManager", "Work " + request.id + " failed", t);
        }
        synchronized (wm.uniqueWork) {
            if (wm.uniqueWork.get(uniqueName) != request) {
                return; // replaced meanwhile
            }
            // Periodic work runs again one interval after each run ends, even when it returns
            // Retry, while AndroidX applies backoff to a periodic worker that asks to retry.
            if (spec.intervalMillis > 0) {
                schedule(request, spec.intervalMillis, 1);
            } else if (result instanceof Retry) {
                schedule(request, backoff(spec, attempt), attempt + 1);
            } else {
                wm.uniqueWork.remove(uniqueName);
                wm.futures.remove(uniqueName);
            }
        }
    }

    private static long backoff(WorkSpec spec, int attempt) {
        long delay = spec.backoffPolicy == 1
                ? spec.backoffDelayMillis * attempt
                : spec.backoffDelayMillis << Math.min(attempt - 1, 20);
        return Math.min(delay, MAX_BACKOFF_MILLIS);
    }
}
