/*
 * Helpers for org.json values. One turns a JSON object string into a map of its top-level keys.
 * The others deep-copy arrays and objects so that the copy shares no nested JSONArray or
 * JSONObject with the source.
 */
package io.repro.android.util;

import io.repro.android.ErrorReporter;
import io.repro.android.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    
    /**
     * Only the top level is unwrapped; nested objects and arrays stay as org.json values in the
     * map. Null input, invalid JSON or non-object JSON logs the input and yields null.
     */
    public static Map<String, Object> toMap(String json) {
        try {
            Map<String, Object> map = new HashMap<>();

            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()){
                String key = keys.next();
                Object value = jsonObject.get(key);
                map.put(key, value);
            }
            return map;
        } catch (JSONException|NullPointerException e) {
            Logger.logError("Failed to convert JSON String to Map: '" + json + "'", e);
            return null;
        }
    }

    public static JSONArray copyArray(JSONArray source) {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            // Leaf values, including JSONObject.NULL, are put in as the same instances. Only
            // containers are copied recursively.
            Object item = source.opt(i);
            if (item instanceof JSONArray) {
                item = copyArray((JSONArray) item);
            } else if (item instanceof JSONObject) {
                item = copyObject((JSONObject) item);
            }
            copy.put(item);
        }
        return copy;
    }

    public static JSONObject copyObject(JSONObject source) {
        JSONObject copy = new JSONObject();
        for (Iterator<String> i = source.keys(); i.hasNext(); ) {
            String key = i.next();
            Object item = source.opt(key);
            if (item instanceof JSONArray) {
                item = copyArray((JSONArray) item);
            } else if (item instanceof JSONObject) {
                item = copyObject((JSONObject) item);
            }
            try {
                // If put throws, the key is reported and left out, so the copy can have fewer keys
                // than the source.
                copy.put(key, item);
            } catch (JSONException e) {
                ErrorReporter.report("invalid JSONObject item key=" + key + ", value=" + item);
            }
        }
        return copy;
    }
}
