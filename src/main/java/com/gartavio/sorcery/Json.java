/*
 * Converts JSON text into Java values and writes Lists, Maps and ParseObjects out as JSON text.
 * Decoding goes through JSONTokener. decodeMap copies only the top level of an object into a
 * HashMap, so nested values stay JSONObject or JSONArray. Encoding walks the value recursively:
 * encode picks a branch by runtime type, and the list, map and Parse helpers call back into it for
 * each element, all writing into one shared JSONStringer.
 */
package com.gartavio.sorcery;

import android.util.Log;

import com.parse.ParseObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Json {
    private static final String TAG = "Json";
    
    static Object decode(Object json) throws JSONException {
        if (json == null) return null;
        // A ParseObject is passed through as it is rather than turned into text and parsed again.
        if (json instanceof ParseObject) return json;
        
        // Depending on the first token, nextValue yields a JSONObject, JSONArray, String, Number,
        // Boolean or JSONObject.NULL.
        return new JSONTokener(json.toString()).nextValue();
    }

    static Map<String, Object> decodeMap(String json) throws JSONException {
        if (json == null) return null;
        
        try {
            // A top-level array or scalar fails this cast, and the catch below turns that into a
            // JSONException.
            JSONObject obj = (JSONObject)Json.decode(json);
            Map<String, Object> result = new HashMap<String, Object>();
            
            for (Iterator<String> i = obj.keys(); i.hasNext();) {
                String k = i.next();
                result.put(k, obj.opt(k));
            }
            return result;
        } catch (ClassCastException e) {
            Log.e(TAG, "Expected JSON dictionary", e);
            throw new JSONException("Expected JSON dictionary");
        }
    }

    static String encode(Object o) throws JSONException {
        if (o == null) return null;
        JSONStringer json = new JSONStringer();
        Json.encode(json, o);
        return json.toString();
    }
    
    static void encode(JSONStringer json, Object o) throws JSONException {
        if (o instanceof List) {
            encodeList(json, (List<?>)o);
        } else if (o instanceof Map) {
            encodeMap(json, (Map<?,?>)o);
        } else if (o instanceof ParseObject) {
            encodeParseObject(json, (ParseObject)o);
        } else {
            json.value(o);
        }
    }
    
    static void encodeList(JSONStringer json, List<?> list) throws JSONException {
        json.array();
        for (Object obj : list) {
            Json.encode(json, obj);
        }
        json.endArray();
    }
    
    static void encodeMap(JSONStringer json, Map<?,?> map) throws JSONException {
        json.object();
        for (Object key : map.keySet()) {
            // Keys are stringified, so an Integer key 1 is written as "1".
            json.key(key.toString());
            Json.encode(json, map.get(key));
        }
        json.endObject();
    }

    static void encodeParseObject(JSONStringer json, ParseObject ob) throws JSONException {
        json.object();
        for (String key : ob.keySet()) {
            json.key(key);
            // Nested JSON objects and arrays are checked first; only when neither is present is
            // the raw value encoded.
            if (ob.getJSONObject(key) != null) {
                Json.encode(json, ob.getJSONObject(key));
            } else if (ob.getJSONArray(key) != null) {
                Json.encode(json, ob.getJSONArray(key));
            } else {
                Json.encode(json, ob.get(key));
            }
        }
        // The object id is written after the fields under a reserved key, and only when it is
        // present.
        if (ob.getObjectId() != null) {
            json.key("__parse_objectId");
            json.value(ob.getObjectId());
        }
        if (ob.getUpdatedAt() != null) {
            json.key("__parse_updatedAt");
            // Milliseconds become fractional seconds, e.g. 1500 ms gives 1.5.
            json.value(ob.getUpdatedAt().getTime() / 1000.0);
        }
        json.endObject();
    }

    private Json() {}
}
