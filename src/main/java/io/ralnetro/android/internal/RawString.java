/*
 * Holds a fixed string that is written unchanged to a Writer and carried through Android parcels
 * as a single string. Equality, hash code and toString all use that string alone, so two instances
 * with the same text are interchangeable, for example as map keys.
 */
package io.ralnetro.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Writer;

/**
 * A convenience class for caching raw string contents, written out unchanged when serialized.
 */
public final class RawString implements Parcelable, Writable {
  
    public final String value;

    public RawString(final String value) {
        this.value = value;
    }

    @Override
    public final void writeTo(final Writer out) throws IOException {
        out.write(value);
    }
    
    @Override
    public final boolean equals(final Object obj) {
        return this == obj || obj instanceof RawString && value.equals(((RawString)obj).value);
    }
    
    @Override
    public final int hashCode() {
        return value.hashCode();
    }
    
    @Override
    public final String toString() {
        return value;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        // The string is the only thing written, and CREATOR reads it back in the same order.
        dest.writeString(value);
    }
    
    public static final Parcelable.Creator CREATOR = new RawStringCreator();
    
}
