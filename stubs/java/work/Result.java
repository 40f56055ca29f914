// Stand-in for AndroidX WorkManager: outcome of a worker run.
package work;

public abstract class Result {
}
