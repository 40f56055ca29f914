// Stand-in for the Kotlin standard library's Regex, as the app calls it; java.util.regex does the work.
package f2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import a0.MatchResult;

public final class RegexPattern {
    public final Pattern pattern;

    public RegexPattern(String pattern) {
        this(pattern, 0);
    }

    public RegexPattern(String pattern, int flags) {
        this.pattern = Pattern.compile(pattern, flags);
    }

    /** The first match in text, or null. */
    public static MatchResult match(RegexPattern regex, CharSequence text) {
        Matcher matcher = regex.pattern.matcher(text);
        return matcher.find() ? new MatchResult(matcher.toMatchResult()) : null;
    }
}
