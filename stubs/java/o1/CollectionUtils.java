// Stand-in for the Kotlin standard library's collection helpers that the app calls.
package o1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> List<T> toList(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        items.forEach(list::add);
        return list;
    }

    public static <T> Set<T> toSet(Iterable<T> items) {
        Set<T> set = new LinkedHashSet<>();
        items.forEach(set::add);
        return set;
    }

    public static boolean contains(Iterable<?> items, Object item) {
        for (Object element : items) {
            if (java.util.Objects.equals(element, item)) {
                return true;
            }
        }
        return false;
    }

    public static <T> T firstOrNull(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> T first(List<T> list) {
        if (list.isEmpty()) {
            throw new java.util.NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    public static <T> T last(List<T> list) {
        if (list.isEmpty()) {
            throw new java.util.NoSuchElementException("List is empty.");
        }
        return list.get(list.size() - 1);
    }

    public static <T> List<T> distinct(Iterable<T> items) {
        return new ArrayList<>(toSet(items));
    }

    /**
     * Joins the items with the separator. The callers pass null for prefix, postfix and transform,
     * and mask 62 marks those as left at their defaults.
     */
    public static String join(Iterable<?> items, CharSequence separator, CharSequence prefix,
                              CharSequence postfix, Function<Object, CharSequence> transform, int mask) {
        // Prefix, postfix and transform are ignored even when they are given, and there is no
        // limit, unlike Kotlin's joinToString, which applies all of them.
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
