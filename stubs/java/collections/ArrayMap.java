// Stand-in for AndroidX collection's ArrayMap, as versionedparcelable keeps its caches in it.
package collections;

import java.util.HashMap;

public final class ArrayMap extends HashMap<Object, Object> {
}
