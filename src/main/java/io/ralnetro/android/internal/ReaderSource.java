/*
 * Wraps the Reader that a JSON parse reads from. The constructor is private, so instances come
 * only from the static of factory.
 */
package io.ralnetro.android.internal;

import java.io.Reader;

/**
 * The character source a {@link JsonReaderFactory} parses from.
 */
public final class ReaderSource {

    private final Reader reader;

    private ReaderSource(final Reader reader) {
        this.reader = reader;
    }

    public static ReaderSource of(final Reader reader) {
        return new ReaderSource(reader);
    }

    public Reader getReader() {
        return reader;
    }

}
