// Stand-in for the Kotlin standard library's joinToString on arrays, with a limit.
package o1;

import java.util.function.Function;

public final class ArrayFormatter {
    private ArrayFormatter() {
    }

    /** ", "-joined, at most limit items, then "..." when there are more. */
    public static String format(Object[] items, Function<Object, String> transform, int limit) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            if (i == limit) {
                return sb.append("...").toString();
            }
            sb.append(transform.apply(items[i]));
        }
        return sb.toString();
    }
}
