// Stand-in for AndroidX WorkManager: a built work request (periodic if intervalMillis > 0).
package h0;

import androidx.work.Worker;

import java.util.UUID;

import q0.WorkSpec;

public class OneTimeWorkRequest {
    public final UUID id = UUID.randomUUID();
    public final Class<? extends Worker> workerClass;
    public final WorkSpec workSpec;

    OneTimeWorkRequest(Class<? extends Worker> workerClass, WorkSpec workSpec) {
        this.workerClass = workerClass;
        this.workSpec = workSpec;
    }
}
