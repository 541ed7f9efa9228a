package io.ralnetro.android.internal;

/**
 * Pull-style access to the tokens of a JSON document. Read failures surface as unchecked
 * exceptions, so callers declare none.
 */
public interface JsonStream {

    JsonToken peek();

    void beginArray();

    void endArray();

    void beginObject();

    void endObject();

    boolean hasNext();

    String nextName();

    String nextString();

    int nextInt();

    boolean nextBoolean();

    void nextNull();

    void skipValue();

}
