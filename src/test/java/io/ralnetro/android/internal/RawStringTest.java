/*
 * Checks RawString, which holds JSON text as it is: writeTo emits the text unchanged, equality and
 * hash follow the text, and the value survives a Parcel round trip through CREATOR.
 */
package io.ralnetro.android.internal;

import static org.junit.Assert.*;

import android.os.Parcel;
import java.io.StringWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RawStringTest {

    @Test
    public void writesUnchangedEqualsByValueAndParcels() throws Exception {
        RawString raw = new RawString("{\"a\": [1, \"<\u00e9>\"]}");
        StringWriter out = new StringWriter();
        raw.writeTo(out);
        assertEquals("{\"a\": [1, \"<\u00e9>\"]}", out.toString());

        // new String makes a distinct object with the same text, so equality must compare content;
        // the bare String is not equal.
        RawString same = new RawString(new String(raw.value));
        assertEquals(raw, same);
        assertEquals(raw.hashCode(), same.hashCode());
        assertNotEquals(raw, new RawString("x"));
        assertNotEquals(raw, raw.value);

        Parcel parcel = Parcel.obtain();
        raw.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading back what was written.
        parcel.setDataPosition(0);
        assertEquals(raw, RawString.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        assertTrue(RawString.CREATOR.newArray(1) instanceof RawString[]);
    }
}
