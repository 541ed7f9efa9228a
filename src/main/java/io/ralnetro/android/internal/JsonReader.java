package io.ralnetro.android.internal;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Base for JSON token readers that adds helpers for reading whole values and keeps named
 * attributes.
 */
public abstract class JsonReader implements KeyValueStore, JsonStream {

    /**
     * Created lazily on the first put, so readers that never store attributes allocate no map.
     */
    private HashMap attributes;

    public static JsonReader fromStream(final InputStream sourceStream) {
        return JsonReaderFactory.getInstance().parseStream(sourceStream);
    }

    public static JsonReader fromString(final String input) {
        return JsonReaderFactory.getInstance().parseString(input);
    }

    /**
     * Get an attribute of any possible type given its name.
     * 
     * @see #put
     */
    @Override
    public final Object get(final String name) {
        // Returns null both for a missing name and for a name stored with a null value.
        return (attributes != null) ? attributes.get(name) : null;
    }

    /**
     * Given a name and value, store this attribute in this instance.
     * 
     * @see #get
     */
    @Override
    public final void put(final String name, final Object value) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        attributes.put(name, value);
    }

    /**
     * Determines whether the next JSON token is a string value.
     */
    public final boolean isString() {
        return peek() == JsonToken.STRING;
    }

    /**
     * Consumes a JSON null token and reports true; otherwise nothing is consumed and the stream
     * position is unchanged.
     */
    private boolean consumeNullIfPresent() {
        boolean present = peek() == JsonToken.NULL;
        if (present) {
            nextNull();
        }
        return present;
    }

    /**
     * If the next value is "null" return a java null, otherwise {@link #nextString()} is used to
     * read the next value in as a string.
     */
    public final String nextStringOrNull() {
        return (consumeNullIfPresent()) ? null : nextString();
    }

    /**
     * If the next value is "null" return the given default value, otherwise {@link #nextString()}
     * is used to read the next value in as a string.
     */
    public final String nextStringOrDefault(final String defaultValue) {
        return consumeNullIfPresent() ? defaultValue : nextString();
    }

    /**
     * Reads any one JSON value as generic Java objects: List, Map, String, JsonNumber, Boolean or
     * null. Nested arrays and objects recurse through readList and readMap.
     */
    private Object readValue() {
        Object value;
        JsonToken token = peek();
        switch (token) {
            case BEGIN_ARRAY: {
                value = readList();
                break;
            }
            case BEGIN_OBJECT: {
                value = readMap();
                break;
            }
            case STRING: {
                value = nextString();
                break;
            }
            case NUMBER: {
                // Numbers keep their literal text in a JsonNumber, so no precision is lost by
                // choosing a numeric type here.
                value = new JsonNumber(nextString());
                break;
            }
            case BOOLEAN: {
                value = nextBoolean();
                break;
            }
            case NULL: {
                nextNull();
                value = null;
                break;
            }
            default:
                // Reached for tokens that do not begin a value, such as END_ARRAY or NAME.
                throw new IllegalStateException("Expected a value but was " + token);
        }
        return value;
    }

    /**
     * Read a complete array into a new list instance and return the list.
     */
    public final List readList() {
        // Elements are kept in source order.
        List list = new LinkedList();
        readListInto(list);
        return list;
    }

    private void readListInto(final List list) {
        beginArray();
        while (hasNext()) {
            list.add(readValue());
        }
        endArray();
    }

    /**
     * Read a complete object into a new map instance and return the map instance. Keys are read
     * using {@link #nextName} and values are read as generic values.
     */
    public final Map readMap() {
        // LinkedHashMap keeps members in source order; a repeated name keeps its last value but
        // its first position.
        Map map = new LinkedHashMap();
        readMapInto(map);
        return map;
    }

    /**
     * Read a complete object into the given map instance. Keys are read using {@link #nextName}
     * and values are read as generic values.
     */
    public final void readMapInto(final Map map) {
        beginObject();
        while (hasNext()) {
            map.put(nextName(), readValue());
        }
        endObject();
    }

    /**
     * Using the given adapter, attempt to read an object from the current value.
     */
    public final Object readWith(final ValueReader reader) {
        return reader.read(this);
    }

    public final Object readWithOrNull(final ValueReader reader) {
        // A JSON null yields null without calling reader, so adapters need not handle the null
        // token.
        return consumeNullIfPresent() ? null : reader.read(this);
    }

    /**
     * Read a complete array into the given list instance, using the given item adapter for each
     * element.
     */
    public final void readListWith(final List list, final ValueReader itemReader) {
        beginArray();
        while (hasNext()) {
            list.add(itemReader.read(this));
        }
        endArray();
    }

    /**
     * Reads the next string as a URL, resolved against the "BASE_URI" attribute when present.
     */
    @SneakyThrows
    public final URL toUrl() {
        // Set through put; any object stored under this name must be a URI or the cast fails.
        URI baseUri = (URI)get("BASE_URI");
        String value = nextString();
        if (baseUri != null) {
            return org.apache.http.client.utils.URIUtils.resolve(baseUri, JsonReader.toUri(value)).toURL();
        } else {
            // Without a base the string must be an absolute URL.
            return new URL(value);
        }
    }

    private static URI toUri(String name) throws JsonSyntaxException {
        try {
            return new URI(name);
        } catch (URISyntaxException e) {
            // URISyntaxException is rethrown as JsonSyntaxException so a malformed value is
            // reported as a parse error.
            throw new JsonSyntaxException(e);
        }
    }

}
