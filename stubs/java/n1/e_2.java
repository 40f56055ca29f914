// Stand-in for the Kotlin standard library's Result.Failure: holds the exception of a failed run.
package n1;

public final class e_2 {
    public final Throwable exception;

    public e_2(Throwable exception) {
        this.exception = exception;
    }
}
