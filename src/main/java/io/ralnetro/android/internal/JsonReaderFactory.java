/*
 * Turns streams, readers and strings into JsonReader instances through one shared factory, which
 * getInstance fills lazily from DefaultJsonReaderFactory. A string is encoded to UTF-8 bytes and
 * wrapped in a stream. parseStream decodes it through a UTF-8 reader, and ReaderSource wraps that
 * reader before the subclass's parseReader builds the JsonReader.
 */
package io.ralnetro.android.internal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import lombok.SneakyThrows;

public abstract class JsonReaderFactory {

    private static JsonReaderFactory instance;

    public static JsonReaderFactory getInstance() {
        JsonReaderFactory i;
        if ((i = instance) == null) {
            instance = i = DefaultJsonReaderFactory.instance;
        }
        return i;
    }

    public final JsonReader parseStream(final InputStream sourceStream) {
        return parseReader(new InputStreamReader(sourceStream, Charsets.UTF8));
    }

    public JsonReader parseReader(final Reader sourceReader) {
        return parseReader(ReaderSource.of(sourceReader));
    }

    protected abstract JsonReader parseReader(ReaderSource source);

    @SneakyThrows
    public JsonReader parseString(final String input) {
        // The charset name form of getBytes declares a checked encoding exception, which
        // SneakyThrows lets pass without a throws clause.
        return parseStream(new ByteArrayInputStream(input.getBytes(Charsets.UTF8.name())));
    }

}
