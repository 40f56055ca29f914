// Stand-in for AndroidX collection's ArrayMap, as versionedparcelable keeps its caches in it.
package e;

import java.util.HashMap;

public final class b_2 extends HashMap<Object, Object> {
}
