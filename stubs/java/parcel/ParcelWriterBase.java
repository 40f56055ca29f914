// Stand-in for AndroidX versionedparcelable's VersionedParcel: the base of a keyed-block cursor.
package parcel;

public abstract class ParcelWriterBase {
    public final e.b_2 firstCache;
    public final e.b_2 secondCache;
    public final e.b_2 thirdCache;

    public ParcelWriterBase(e.b_2 firstCache, e.b_2 secondCache, e.b_2 thirdCache) {
        this.firstCache = firstCache;
        this.secondCache = secondCache;
        this.thirdCache = thirdCache;
    }

    public abstract void startBlock(int key);

    public abstract boolean seekKey(int key);

    public abstract ParcelWriterBase nested();
}
