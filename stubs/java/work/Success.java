// Stand-in for AndroidX WorkManager: successful worker result.
package work;

public class Success extends Result {
    public final Data data;

    public Success(Data data) {
        this.data = data;
    }
}
