package app.notifications;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QrisExecutors {
    /** One background thread, so notifications are handled in the order they arrive. */
    public static final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();

    private QrisExecutors() {
    }
}
