/*
 * Builds a one-time background work request for DeliveryWorker with a network constraint and
 * backoff settings. It then enqueues the request through the app-wide WorkManagerInstance under
 * the fixed name own_erp_qris_delivery. Callers only supply a Context, and nothing is returned or
 * kept.
 */
package app.notifications;

import android.content.Context;

import com.drareto.qris.hook.DeliveryWorker;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import a.BackoffUtils;
import h0.OneTimeWorkRequest;
import h0.WorkRequestBuilder;
import i0.WorkEnqueuer;
import i0.WorkManagerInstance;
import n1.CollectionFactory;
import o1.CollectionUtils;
import q0.WorkSpec;
import r0.NetworkPolicy;
import work.NetworkConstraint;

public final class DeliveryScheduler {

    /** Jadwalkan worker pengiriman sekali jalan (backoff 30 detik, dibatasi 10 detik sampai 5 jam). */
    public static void scheduleDelivery(Context ctx) {
        WorkRequestBuilder builder = new WorkRequestBuilder(DeliveryWorker.class, 0);
        // No entries are ever added, so the set passed as the constraint's last argument is empty.
        LinkedHashSet entries = new LinkedHashSet<>();
        NetworkPolicy networkPolicy = new NetworkPolicy(null);
        Set entrySet = CollectionUtils.toSet(entries);
        NetworkConstraint constraints = new NetworkConstraint(
                networkPolicy, 2, false, false, false, false, -1L, -1L, entrySet);
        builder.workSpec.constraints = constraints;
        builder.backoffCriteriaSet = true;
        WorkSpec workSpec = builder.workSpec;
        workSpec.backoffPolicy = 1;
        workSpec.backoffDelayMillis = BackoffUtils.clamp(30000L, 10000L, 18000000L);
        OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
        // The application context is used so the shared WorkManagerInstance is looked up from the
        // app, not from the caller's shorter-lived context.
        Context appCtx = ctx.getApplicationContext();
        WorkManagerInstance wm = WorkManagerInstance.getInstance(appCtx);
        // The enqueuer takes a list, so the single request is wrapped in a one-element list.
        List<OneTimeWorkRequest> requests = CollectionFactory.<OneTimeWorkRequest>singletonList(request);
        new WorkEnqueuer(
                wm,
                "own_erp_qris_delivery",
                1,
                requests,0).enqueue();
    }
}
