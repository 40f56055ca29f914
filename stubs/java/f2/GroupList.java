// Stand-in for the Kotlin standard library's match group values.
package f2;

public final class GroupList {
    private final java.util.regex.MatchResult result;

    public GroupList(java.util.regex.MatchResult result) {
        this.result = result;
    }

    /** The text of group i, or "" when the group did not take part in the match. */
    public String get(int i) {
        String group = result.group(i);
        return group == null ? "" : group;
    }
}
