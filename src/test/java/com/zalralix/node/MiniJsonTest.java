package com.zalralix.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MiniJsonTest {

    @Test
    public void parsesValuesWithTheirTypes() {
        Map<String, Object> m = MiniJson.parseObject(
                " {\"n\": -42, \"d\": 1.5, \"e\": 2e3, \"s\": \"a\\\"b\\\\c\\n\\u00e9\","
                        + " \"t\": true, \"f\": false, \"z\": null, \"l\": [1, {\"k\": []}], \"o\": {}} ");
        assertEquals(-42L, m.get("n"));
        assertEquals(1.5, m.get("d"));
        assertEquals(2000.0, m.get("e"));
        assertEquals("a\"b\\c\n\u00e9", m.get("s"));
        assertEquals(Boolean.TRUE, m.get("t"));
        assertEquals(Boolean.FALSE, m.get("f"));
        assertTrue(m.containsKey("z") && m.get("z") == null);
        List<?> l = (List<?>) m.get("l");
        assertEquals(1L, l.get(0));
        assertEquals(Arrays.asList(), ((Map<?, ?>) l.get(1)).get("k"));
        assertTrue(MiniJson.parse("[]") instanceof List);
        assertTrue(MiniJson.obj(m, "o").isEmpty());
    }

    @Test
    public void accessorsFallBackForMissingOrOtherTypes() {
        Map<String, Object> m = MiniJson.parseObject("{\"s\":\"x\",\"n\":7,\"o\":{\"a\":1}}");
        assertEquals("x", MiniJson.str(m, "s"));
        assertNull(MiniJson.str(m, "n"));
        assertNull(MiniJson.str(m, "missing"));
        assertNull(MiniJson.str(null, "s"));
        assertEquals(7L, MiniJson.lng(m, "n", -1));
        assertEquals(-1L, MiniJson.lng(m, "s", -1));
        assertEquals(-1L, MiniJson.lng(null, "n", -1));
        assertEquals(1L, MiniJson.lng(MiniJson.obj(m, "o"), "a", 0));
        assertNull(MiniJson.obj(m, "s"));
    }

    @Test
    public void writeRoundTrips() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("list", Arrays.asList(1L, "two", null, true));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("s", "q\"\\\n\t\u0001");
        m.put("n", 12L);
        m.put("d", 0.25);
        m.put("b", false);
        m.put("z", null);
        m.put("o", inner);
        String json = MiniJson.write(m);
        assertEquals("{\"s\":\"q\\\"\\\\\\n\\t\\u0001\",\"n\":12,\"d\":0.25,\"b\":false,\"z\":null,"
                + "\"o\":{\"list\":[1,\"two\",null,true]}}", json);
        assertEquals(m, MiniJson.parseObject(json));
    }

    @Test
    public void malformedInputThrows() {
        String[] bad = {null, "", "   ", "{", "[1,", "{\"a\":1,}", "[1,]", "{\"a\" 1}", "{a:1}",
                "\"open", "tru", "1 2", "{} x", "1.2.3", "-", "\"\\u12\"", "\"\\uzzzz\""};
        for (String s : bad) {
            try {
                MiniJson.parse(s);
                fail("accepted " + s);
            } catch (IllegalArgumentException expected) {
                // malformed
            }
        }
        try {
            MiniJson.parseObject("[1]");
            fail("an array is not an object");
        } catch (IllegalArgumentException expected) {
            // not an object
        }
    }
}
