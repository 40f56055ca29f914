// Stand-in for the Kotlin standard library's collectionSizeOrDefault.
package collections;

import java.util.Collection;

public final class ListUtils {
    private ListUtils() {
    }

    public static int collectionSizeOrDefault(Iterable<?> items, int defaultSize) {
        return items instanceof Collection ? ((Collection<?>) items).size() : defaultSize;
    }
}
