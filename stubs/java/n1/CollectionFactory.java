// Stand-in for Kotlin standard library helpers: closeFinally, listOf(one) and a list builder's build.
package n1;

import java.io.Closeable;
import java.util.Collections;
import java.util.List;

import p1.RowList;

public final class CollectionFactory {
    private CollectionFactory() {
    }

    /** Closes; a failure to close is added to cause, or thrown when there is none. */
    public static void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable t) {
            if (cause == null) {
                throw CollectionFactory.<RuntimeException>sneaky(t);
            }
            cause.addSuppressed(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    public static <T> List<T> singletonList(T item) {
        return Collections.singletonList(item);
    }

    /** A copy of the rows built so far. */
    public static RowList immutableCopy(RowList rows) {
        RowList copy = new RowList(rows.size());
        copy.addAll(rows);
        return copy;
    }
}
