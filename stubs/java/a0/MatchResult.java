// Stand-in for the Kotlin standard library's MatchResult.
package a0;

import f2.GroupList;

public final class MatchResult {
    private final java.util.regex.MatchResult result;

    public MatchResult(java.util.regex.MatchResult result) {
        this.result = result;
    }

    public GroupList groups() {
        return new GroupList(result);
    }
}
