/*
 * Checks JsonReader reading JSON from a string or a UTF-8 stream, both into plain maps and lists
 * and token by token through typed helpers and adapters. Numbers come back as JsonNumber values
 * that keep their written text, which the helper n builds for comparison. A reader also holds
 * named values set with put, which toUrl uses to resolve relative links.
 */
package io.ralnetro.android.internal;

import static org.junit.Assert.*;

import android.graphics.Rect;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonReaderTest {

    private static JsonNumber n(String s) {
        return new JsonNumber(s);
    }

    @Test
    public void readsGenericValuesInOrder() {
        // Map keys keep document order z, a, m rather than sorted order, and values map to List,
        // String, Boolean, null and JsonNumber.
        Map map = JsonReader.fromString(
            "{\"z\":[1,\"x\",true,null,{\"n\":2.50}],\"a\":\"\u00e9\u20ac\",\"m\":false}").readMap();
        assertEquals(Arrays.asList("z", "a", "m"), new ArrayList<>(map.keySet()));
        // 2.50 is kept as "2.50", not normalised to 2.5.
        assertEquals(Arrays.asList(n("1"), "x", true, null, Map.of("n", n("2.50"))), map.get("z"));
        assertEquals("\u00e9\u20ac", map.get("a"));
        assertEquals(false, map.get("m"));

        // The stream variant decodes bytes as UTF-8, so ü survives; -1.0e3 also keeps its written
        // form.
        byte[] bytes = "[-1.0e3,\"\u00fc\",[]]".getBytes(StandardCharsets.UTF_8);
        assertEquals(Arrays.asList(n("-1.0e3"), "\u00fc", List.of()),
            JsonReader.fromStream(new ByteArrayInputStream(bytes)).readList());
    }

    @Test
    public void nextStringOrNullOrDefault() {
        JsonReader json = JsonReader.fromString("[null,\"s\",null,7]");
        json.beginArray();
        // A JSON null gives null or the default, and a number such as 7 is returned as its text
        // "7".
        assertNull(json.nextStringOrNull());
        assertEquals("s", json.nextStringOrNull());
        assertEquals("d", json.nextStringOrDefault("d"));
        assertEquals("7", json.nextStringOrDefault("d"));
        json.endArray();
    }

    @Test
    public void readsRectsWithAdapter() {
        RectAdapter rect = new RectAdapter();
        JsonReader json = JsonReader.fromString(
            "[{\"top\":2,\"x\":{\"y\":[1]},\"left\":1,\"right\":3,\"bottom\":4},null,[5,6,7,8,[9],{}],\"r\"]");
        json.beginArray();
        // The adapter reads an object's fields in any order and skips unknown keys with nested
        // content such as "x". It takes an array as left, top, right, bottom, ignoring items after
        // the fourth.
        assertEquals(new Rect(1, 2, 3, 4), json.readWith(rect));
        // readWithOrNull consumes a null and returns null.
        assertNull(json.readWithOrNull(rect));
        assertEquals(new Rect(5, 6, 7, 8), json.readWithOrNull(rect));
        // A string is neither form, so reading it as a Rect throws, and the string can still be
        // read afterwards.
        assertThrows(IllegalStateException.class, () -> json.readWith(rect));
        assertEquals("r", json.nextString());
        json.endArray();

        List list = new ArrayList();
        // readListWith appends each element to the given list. Fields an object leaves out stay 0,
        // so {"bottom":9} gives Rect(0, 0, 0, 9).
        JsonReader.fromString("[[1,2,3,4],{\"bottom\":9}]").readListWith(list, rect);
        assertEquals(Arrays.asList(new Rect(1, 2, 3, 4), new Rect(0, 0, 0, 9)), list);
    }

    @Test
    public void toUrlAbsoluteOrAgainstBaseUri() {
        JsonReader json = JsonReader.fromString(
            "[\"http://a.example/x?q=1\",\"../z?k=v\",\"https://o.example/p\",\"bad path\"]");
        json.beginArray();
        // An absolute link needs no base.
        assertEquals("http://a.example/x?q=1", json.toUrl().toString());
        json.put("BASE_URI", URI.create("http://h.example/a/b/c"));
        assertEquals("http://h.example/a/z?k=v", json.toUrl().toString());
        assertEquals("https://o.example/p", json.toUrl().toString());
        // The space in "bad path" makes it invalid, and this is reported as JsonSyntaxException.
        assertThrows(JsonSyntaxException.class, json::toUrl);
    }
}
