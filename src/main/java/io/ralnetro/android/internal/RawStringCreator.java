/*
 * Rebuilds a RawString from the single string that writeToParcel stored, and makes typed RawString
 * arrays for the parcel framework.
 */
package io.ralnetro.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

final class RawStringCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        return new RawString(source.readString());
    }
    
    @Override
    public final Object[] newArray(int size) {
        return new RawString[size];
    }
    
}
