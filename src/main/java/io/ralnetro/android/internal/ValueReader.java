package io.ralnetro.android.internal;

/**
 * Reads one value of some type from the current position of a {@link JsonReader}.
 */
public interface ValueReader {

    Object read(JsonReader json);

}
