package parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.notifications.IntegerBinaryFunction;

@RunWith(RobolectricTestRunner.class)
public class ParcelCursorTest {
    private static Parcel written() {
        Parcel parcel = Parcel.obtain();
        ParcelCursor writer = new ParcelCursor(parcel);
        writer.startBlock(1);
        parcel.writeString("one");
        writer.startBlock(3);
        parcel.writeString("three");
        writer.startBlock(5);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void blocksAreFoundAgainByKey() {
        Parcel parcel = written();
        assertTrue(new ParcelCursor(parcel).seekKey(3));
        assertEquals("three", parcel.readString());

        parcel.setDataPosition(0);
        assertFalse(new ParcelCursor(parcel).seekKey(2));
    }

    @Test
    public void nestedCursorEndsWhereTheNextBlockBegins() {
        Parcel parcel = written();
        ParcelCursor cursor = new ParcelCursor(parcel);
        assertTrue(cursor.seekKey(1));
        ParcelCursor nested = cursor.nested();
        assertEquals(parcel.dataPosition(), nested.start);
        assertEquals(cursor.position, nested.end);
        assertTrue(nested.end < parcel.dataSize());
        assertEquals("one", parcel.readString());
    }

    @Test
    public void integerBinaryFunctionAdds() {
        assertEquals(5, new IntegerBinaryFunction().apply(2, 3));
    }
}
