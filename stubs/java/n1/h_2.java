// Stand-in for the Kotlin standard library's Triple, as the app uses it: bytes, mime type, file name.
package n1;

public final class h_2 {
    public final Object c;
    public final String d;
    public final String e;

    public h_2(Object c, String d, String e) {
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
