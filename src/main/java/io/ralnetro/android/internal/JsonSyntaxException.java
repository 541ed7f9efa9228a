package io.ralnetro.android.internal;

/**
 * Thrown when the input or one of its values is not well-formed.
 */
public class JsonSyntaxException extends RuntimeException {

    public JsonSyntaxException(final Throwable cause) {
        super(cause);
    }

}
