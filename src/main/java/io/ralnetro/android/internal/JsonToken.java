package io.ralnetro.android.internal;

/**
 * The kinds of token a {@link JsonStream} can report from peek.
 */
public enum JsonToken {

    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT

}
