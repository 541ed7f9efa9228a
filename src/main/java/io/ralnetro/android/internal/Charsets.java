package io.ralnetro.android.internal;

import java.nio.charset.Charset;

/**
 * Character sets used by the JSON readers.
 */
public final class Charsets {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    private Charsets() {
    }

}
