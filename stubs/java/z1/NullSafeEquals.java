// Stand-in for the Kotlin runtime's null-safe equality check.
package z1;

public final class NullSafeEquals {
    private NullSafeEquals() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
