// Stand-in for AndroidX WorkManager: builder of work requests.
package h0;

import androidx.work.Worker;

import q0.WorkSpec;

public class WorkRequestBuilder {
    public final WorkSpec workSpec = new WorkSpec();
    public boolean backoffCriteriaSet;
    private final Class<? extends Worker> workerClass;

    public WorkRequestBuilder(Class<? extends Worker> workerClass, int unused) {
        this.workerClass = workerClass;
    }

    /**
     * The request and the builder share this WorkSpec, while AndroidX's build separates them.
     */
    public Object build() {
        return new OneTimeWorkRequest(workerClass, workSpec);
    }
}
