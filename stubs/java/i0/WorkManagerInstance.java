// Stand-in for AndroidX WorkManager: the per-application work manager.
package i0;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import h0.OneTimeWorkRequest;

public class WorkManagerInstance {
    private static WorkManagerInstance instance;

    public final Context context;
    /** Pending request under each unique name; guarded by synchronizing on this map. */
    public final Map<String, OneTimeWorkRequest> uniqueWork = new LinkedHashMap<>();
    /** Scheduled run of the request under each unique name; guarded by uniqueWork. */
    final Map<String, ScheduledFuture<?>> futures = new HashMap<>();
    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "WorkManager");
        t.setDaemon(true);
        return t;
    });

    private WorkManagerInstance(Context context) {
        this.context = context;
    }

    public static synchronized WorkManagerInstance getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.executor.shutdownNow();
            }
            instance = new WorkManagerInstance(app);
        }
        return instance;
    }
}
