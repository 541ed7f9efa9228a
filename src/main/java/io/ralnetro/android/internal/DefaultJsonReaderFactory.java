package io.ralnetro.android.internal;

import android.util.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The factory used unless another is installed; its readers hand the token work on to the
 * platform's android.util.JsonReader.
 */
final class DefaultJsonReaderFactory extends JsonReaderFactory {

    static final DefaultJsonReaderFactory instance = new DefaultJsonReaderFactory();

    private DefaultJsonReaderFactory() {
    }

    @Override
    protected JsonReader parseReader(final ReaderSource source) {
        return new PlatformJsonReader(new android.util.JsonReader(source.getReader()));
    }

    /**
     * Malformed input, including input that ends too early, becomes a JsonSyntaxException; any
     * other read failure an UncheckedIOException.
     */
    private static RuntimeException unchecked(final IOException e) {
        if (e instanceof MalformedJsonException || e instanceof EOFException) {
            return new JsonSyntaxException(e);
        }
        return new UncheckedIOException(e);
    }

    /** One read of the platform reader, which may throw IOException. */
    private interface Read<T> {
        T run() throws IOException;
    }

    private static <T> T read(final Read<T> read) {
        try {
            return read.run();
        } catch (IOException e) {
            throw unchecked(e);
        }
    }

    private static final class PlatformJsonReader extends JsonReader {

        private final android.util.JsonReader in;

        PlatformJsonReader(final android.util.JsonReader in) {
            this.in = in;
        }

        @Override
        public final JsonToken peek() {
            // Both enums use the same constant names.
            return read(() -> JsonToken.valueOf(in.peek().name()));
        }

        @Override
        public final void beginArray() {
            read(() -> { in.beginArray(); return null; });
        }

        @Override
        public final void endArray() {
            read(() -> { in.endArray(); return null; });
        }

        @Override
        public final void beginObject() {
            read(() -> { in.beginObject(); return null; });
        }

        @Override
        public final void endObject() {
            read(() -> { in.endObject(); return null; });
        }

        @Override
        public final boolean hasNext() {
            return read(in::hasNext);
        }

        @Override
        public final String nextName() {
            return read(in::nextName);
        }

        @Override
        public final String nextString() {
            // Also reads a number, returning its literal text.
            return read(in::nextString);
        }

        @Override
        public final int nextInt() {
            return read(in::nextInt);
        }

        @Override
        public final boolean nextBoolean() {
            return read(in::nextBoolean);
        }

        @Override
        public final void nextNull() {
            read(() -> { in.nextNull(); return null; });
        }

        @Override
        public final void skipValue() {
            read(() -> { in.skipValue(); return null; });
        }

    }

}
