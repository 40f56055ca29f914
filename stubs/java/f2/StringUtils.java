// Stand-in for the Kotlin standard library's string helpers that the app calls; the JDK does the work.
package f2;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence s) {
        return s.toString().isBlank();
    }

    public static String trim(CharSequence s) {
        return s.toString().strip();
    }

    /** The first n characters, or the whole text when it is shorter. */
    public static String truncate(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    public static List<String> splitLines(CharSequence s) {
        return Arrays.asList(s.toString().split("\r\n|\n|\r", -1));
    }

    public static List<String> split(CharSequence s, String[] delimiters) {
        StringBuilder regex = new StringBuilder();
        for (String delimiter : delimiters) {
            regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(delimiter));
        }
        return Arrays.asList(s.toString().split(regex.toString(), -1));
    }
}
