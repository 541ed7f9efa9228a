package io.ralnetro.android.internal;

import java.io.IOException;
import java.io.Writer;

/**
 * A serializable object that knows how to write itself into a {@link java.io.Writer} in serial
 * text form.
 */
public interface Writable {

    /**
     * Writes this object's serial text form to out.
     */
    void writeTo(Writer out) throws IOException;

}
