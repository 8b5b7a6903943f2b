/*
 * Checks that Json.encode writes null as JSON null whether it is a map value, a list element or an
 * array element.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
    @Test
    public void encodeWritesNestedNullsAsNull() throws Exception {
        // A LinkedHashMap keeps insertion order, so the expected string can fix the order of the
        // keys.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("a", null);
        m.put("b", Arrays.asList(1, null));
        m.put("c", new String[] {null});
        assertEquals("{\"a\":null,\"b\":[1,null],\"c\":[null]}", Json.encode(m));
    }
}
