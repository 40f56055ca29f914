// Stand-in for AndroidX versionedparcelable's VersionedParcel: the base of a keyed-block cursor.
package parcel;

import collections.ArrayMap;

/**
 * Unlike VersionedParcel, this declares no typed read or write methods.
 */
public abstract class ParcelWriterBase {
    public final ArrayMap firstCache;
    public final ArrayMap secondCache;
    public final ArrayMap thirdCache;

    public ParcelWriterBase(ArrayMap firstCache, ArrayMap secondCache, ArrayMap thirdCache) {
        this.firstCache = firstCache;
        this.secondCache = secondCache;
        this.thirdCache = thirdCache;
    }

    public abstract void startBlock(int key);

    public abstract boolean seekKey(int key);

    public abstract ParcelWriterBase nested();
}
