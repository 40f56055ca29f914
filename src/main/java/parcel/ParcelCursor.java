/*
 * Reads and writes key-tagged blocks in a Parcel, each laid out as a size int, a key int, then the
 * payload. When writing, startBlock records where each header sits and patches the previous
 * block's size when the next one begins. When reading, seekKey walks headers from position toward
 * end. nested() opens a child cursor on the same Parcel that shares the three caches and adds two
 * spaces of indent.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import collections.ArrayMap;

public final class ParcelCursor extends ParcelWriterBase {
    public final int end;
    public final String indent;
    /**
     * -1 means no block has been started yet, so there is no header to patch.
     */
    public int openKey = -1;
    /**
     * Key of the last header read; -1 means none has been read.
     */
    public int blockKey = -1;
    public final Parcel parcel;
    /**
     * Maps each started key to the parcel offset of its size header.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    public int position;
    public final int start;

    public ParcelCursor(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    public ParcelCursor(Parcel parcel, int start, int end, String indent, ArrayMap firstCache, ArrayMap secondCache, ArrayMap thirdCache) {
        super(firstCache, secondCache, thirdCache);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.indent = indent;
    }

    @Override // parcel.ParcelWriterBase
    public final void startBlock(int key) {
        int openKey = this.openKey;
        SparseIntArray offsets = this.offsets;
        Parcel parcel = this.parcel;
        if (openKey >= 0) {
            // Patch the size of the previous block into its header
            int blockStart = offsets.get(openKey);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(blockStart);
            // The size counts the 8-byte header. A header at 100 with the next block starting at
            // 140 gets size 40.
            parcel.writeInt(dataPosition - blockStart);
            parcel.setDataPosition(dataPosition);
        }
        this.openKey = key;
        offsets.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

    @Override // parcel.ParcelWriterBase
    public final boolean seekKey(int key) {
        while (true) {
            int position = this.position;
            int end = this.end;
            int blockKey = this.blockKey;
            // Past the end, only the last header read can still match.
            if (position >= end) {
                return blockKey == key;
            }
            if (blockKey == key) {
                return true;
            }
            // Blocks are ordered by the string form of their keys
            if (String.valueOf(blockKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            Parcel parcel = this.parcel;
            // Each step reads the header at position and advances by its size. Since the size
            // includes the header, position lands on the next header, and the parcel is left just
            // after the header of the block that was read.
            parcel.setDataPosition(this.position);
            int size = parcel.readInt();
            this.blockKey = parcel.readInt();
            this.position += size;
        }
    }

    @Override // parcel.ParcelWriterBase
    public final ParcelCursor nested() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int position = this.position;
        int end = this.end;
        // Once this cursor has moved, the child ends at the current position; otherwise it
        // inherits this cursor's end. The child starts at the parcel's current data position.
        if (position != this.start) {
            end = position;
        }
        return new ParcelCursor(parcel, dataPosition, end, this.indent + "  ", this.firstCache, this.secondCache, this.thirdCache);
    }
}
