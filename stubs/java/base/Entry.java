// Stand-in for the Kotlin standard library's Pair, as the app builds maps from it.
package base;

public final class Entry {
    public final String key;
    public final Object value;

    public Entry(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
