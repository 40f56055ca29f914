// Stand-in for the Kotlin standard library's Result.Failure, which Java cannot name: holds the
// exception of a failed run.
package n1;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
