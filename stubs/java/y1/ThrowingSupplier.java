// Stand-in for the Kotlin runtime's Function0: a task that gives one result.
package y1;

public interface ThrowingSupplier {
    Object call();
}
