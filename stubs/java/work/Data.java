// Stand-in for AndroidX WorkManager: worker output data (always empty here).
package work;

public final class Data {
    public static final Data EMPTY = new Data();

    private Data() {
    }
}
