package app.notifications;

import android.content.Context;

import com.drareto.qris.hook.HeartbeatWorker;

import java.util.concurrent.TimeUnit;

import h0.OneTimeWorkRequest;
import h0.WorkRequestBuilder;
import i0.WorkEnqueuer;
import i0.WorkManagerInstance;
import n1.CollectionFactory;
import q0.WorkSpec;

public final class HeartbeatScheduler {

    /** One heartbeat after the delay, replacing one that is still waiting. */
    public static void scheduleHeartbeatNow(Context ctx, long delaySeconds) {
        WorkRequestBuilder builder = new WorkRequestBuilder(HeartbeatWorker.class, 0);
        builder.workSpec.constraints = HeartbeatWorker.online;
        builder.workSpec.initialDelayMillis = TimeUnit.SECONDS.toMillis(delaySeconds);
        enqueue(ctx, HeartbeatWorker.ONE_OFF, 0, builder);
    }

    /** A heartbeat every 15 minutes; an existing schedule is kept. */
    public static void schedulePeriodicHeartbeat(Context ctx) {
        WorkRequestBuilder builder = new WorkRequestBuilder(HeartbeatWorker.class, 0);
        WorkSpec workSpec = builder.workSpec;
        workSpec.constraints = HeartbeatWorker.online;
        workSpec.intervalMillis = TimeUnit.MINUTES.toMillis(15);
        workSpec.tags.add(HeartbeatWorker.TAG_PERIODIC);
        enqueue(ctx, HeartbeatWorker.PERIODIC, 1, builder);
    }

    private static void enqueue(Context ctx, String uniqueName, int policy, WorkRequestBuilder builder) {
        OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
        WorkManagerInstance wm = WorkManagerInstance.getInstance(ctx.getApplicationContext());
        new WorkEnqueuer(wm, uniqueName, policy, CollectionFactory.singletonList(request), 0).enqueue();
    }
}
