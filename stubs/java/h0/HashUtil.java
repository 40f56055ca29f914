// Stand-in for the hash step the Kotlin compiler writes into data classes.
package h0;

public final class HashUtil {
    private HashUtil() {
    }

    public static int hash(Object value, int acc, int m) {
        return (acc + (value == null ? 0 : value.hashCode())) * m;
    }
}
