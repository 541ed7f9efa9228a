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

    private static final class PlatformJsonReader extends JsonReader {

        private final android.util.JsonReader in;

        PlatformJsonReader(final android.util.JsonReader in) {
            this.in = in;
        }

        @Override
        public final JsonToken peek() {
            try {
                // Both enums use the same constant names.
                return JsonToken.valueOf(in.peek().name());
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final void beginArray() {
            try {
                in.beginArray();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final void endArray() {
            try {
                in.endArray();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final void beginObject() {
            try {
                in.beginObject();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final void endObject() {
            try {
                in.endObject();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final boolean hasNext() {
            try {
                return in.hasNext();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final String nextName() {
            try {
                return in.nextName();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final String nextString() {
            try {
                // Also reads a number, returning its literal text.
                return in.nextString();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final int nextInt() {
            try {
                return in.nextInt();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final boolean nextBoolean() {
            try {
                return in.nextBoolean();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final void nextNull() {
            try {
                in.nextNull();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

        @Override
        public final void skipValue() {
            try {
                in.skipValue();
            } catch (IOException e) {
                throw unchecked(e);
            }
        }

    }

}
