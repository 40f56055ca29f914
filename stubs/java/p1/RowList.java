// Stand-in for the Kotlin standard library's list builder.
package p1;

import java.util.ArrayList;

public final class RowList extends ArrayList<Object> {
    public RowList(int capacity) {
        super(capacity);
    }
}
