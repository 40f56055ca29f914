// Stand-in for the Kotlin standard library's mapOf.
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import base.Entry;

public final class MapUtils {
    private MapUtils() {
    }

    /** The entries in their order, null values kept. */
    public static Map<String, Object> mapOf(Entry... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Entry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
