/*
 * Checks JsonUtil's parsing of a JSON string into a map and its copying of arrays and objects, run
 * under Robolectric, which supplies Android's org.json classes.
 */
package io.repro.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void toMapReadsAnObjectAndGivesNullForMalformedJson() {
        Map<String, Object> map = JsonUtil.toMap("{\"level\":12,\"name\":\"Summoner\"}");
        assertEquals(2, map.size());
        // The value is boxed to Integer for assertEquals(Object, Object), so toMap must keep the
        // whole number 12 as an Integer, not a Long or Double.
        assertEquals(12, map.get("level"));
        assertEquals("Summoner", map.get("name"));
        // Truncated input and null input both give null instead of throwing.
        assertNull(JsonUtil.toMap("{\"level\":"));
        assertNull(JsonUtil.toMap(null));
    }

    @Test
    public void copyArrayCopiesNestedArraysAndObjects() throws JSONException {
        JSONArray source = new JSONArray("[1,[2,3],{\"a\":4}]");
        JSONArray copy = JsonUtil.copyArray(source);
        assertEquals(source.toString(), copy.toString());

        // Each change goes through the copy only, so the source keeping its original text shows
        // that the nested array and object were copied, not shared.
        copy.getJSONArray(1).put(0, 20);
        copy.getJSONObject(2).put("a", 40).put("b", 5);
        // Appending grows the copy's outer array only.
        copy.put(6);
        assertEquals("[1,[2,3],{\"a\":4}]", source.toString());
        assertEquals("[1,[20,3],{\"a\":40,\"b\":5},6]", copy.toString());
    }

    @Test
    public void copyObjectCopiesNestedArraysAndObjects() throws JSONException {
        JSONObject source = new JSONObject("{\"list\":[1],\"child\":{\"a\":2}}");
        JSONObject copy = JsonUtil.copyObject(source);
        copy.getJSONArray("list").put(3);
        copy.getJSONObject("child").put("a", 20);
        // Both nested containers of the source stay as parsed after the copy's were changed.
        assertEquals("[1]", source.getJSONArray("list").toString());
        assertEquals(2, source.getJSONObject("child").getInt("a"));
        assertEquals("[1,3]", copy.getJSONArray("list").toString());
        assertEquals(20, copy.getJSONObject("child").getInt("a"));
    }
}
