// Stand-in for the Kotlin standard library's Reader.readText.
package n1;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

public final class a_2 {
    private a_2() {
    }

    public static String H(Reader reader) throws IOException {
        StringWriter out = new StringWriter();
        reader.transferTo(out);
        return out.toString();
    }
}
