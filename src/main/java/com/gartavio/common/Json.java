/*
 * Converts between JSON text and Java values for the common package. decode and decodeMap parse
 * text with org.json, while encode walks maps, collections, arrays, Parse objects and scalars
 * recursively into one shared StringBuilder. Each container encoder calls back into encode for its
 * elements, so nesting of any depth comes out as nested JSON.
 */
package com.gartavio.common;

import android.util.Log;

import com.parse.ParseACL;
import com.parse.ParseObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Json {
	private static final String TAG = "Json";
	
	/**
	 * Parses the value's string form with JSONTokener.nextValue, so the result may be a
	 * JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL. A ParseObject is returned
	 * as it is, not parsed.
	 */
	static Object decode(Object r) throws JSONException {
		if (r == null)
			return null;
		else if (r instanceof ParseObject) // Parse objects are passed through as they are
			return r;
		else
			return new JSONTokener(r.toString()).nextValue();
	}

	/**
	 * Only the top level becomes a HashMap. Nested objects and arrays stay as org.json values
	 * because opt returns them unconverted.
	 */
	static Map<String,Object> decodeMap(String s) throws JSONException {
		if (s == null)
			return null;
		
		try {
			JSONObject obj = (JSONObject) decode(s);
			Map<String,Object> data = new HashMap<String,Object>();
			@SuppressWarnings("unchecked")
			Iterator<String> i = obj.keys();
			while (i.hasNext()) {
				String k = i.next();
				data.put(k, obj.opt(k));
			}
			return data;
		} catch (ClassCastException e) {
			Log.e(TAG, "Expected JSON dictionary", e);
			throw new JSONException("Expected JSON dictionary");
		}
	}
	
	static String encode(Object obj) throws JSONException {
		if (obj == null)
			return null;
		
		StringBuilder json = new StringBuilder();
		encode(json, obj);
		return json.toString();
	}
	
	/**
	 * Order of tests matters: Map is tried before Collection, and arrays are detected by
	 * reflection. Booleans and other types fall back to toString. A non-finite Number makes
	 * numberToString throw a JSONException.
	 */
	@SuppressWarnings("unchecked")
	static void encode(StringBuilder json, Object obj) throws JSONException {
		if (obj == null)
			json.append("null");
		else if (obj instanceof Map<?, ?>)
			encodeMap(json, (Map<?, ?>) obj);
		else if (obj instanceof Collection<?>)
			encodeCollection(json, (Collection<?>) obj);
		else if (obj.getClass().isArray())
			encodeArray(json, obj);
		else if (obj instanceof ParseObject)
			encodeParseObject(json, (ParseObject)obj);
		else if (obj instanceof String)
			json.append(JSONObject.quote((String) obj));
		else if (obj instanceof Number)
			json.append(JSONObject.numberToString((Number) obj));
		else if (obj instanceof JSONObject)
			json.append(obj.toString());
		else
			json.append(obj.toString());
	}
	static void encodeMap(StringBuilder json, Map<?, ?> map)
			throws JSONException {
		// The counter puts a comma before every entry but the first, e.g. {"a":1,"b":2}. Keys are
		// written from their toString.
		int count = 0;
		json.append('{');
		for (Object key : map.keySet()) {
			if (count++ > 0)
				json.append(',');
			json.append(JSONObject.quote(key.toString()));
			json.append(':');
			encode(json, map.get(key));
		}
		json.append('}');
	}
	static void encodeCollection(StringBuilder json, Collection<?> objects)
			throws JSONException {
		int count = 0;
		json.append('[');
		for (Object obj : objects) {
			if (count++ > 0)
				json.append(',');
			encode(json, obj);
		}
		json.append(']');
	}
	/**
	 * Reflection covers primitive arrays too, since Array.get boxes each element; an int[]{1,2}
	 * becomes [1,2].
	 */
	static void encodeArray(StringBuilder json, Object arr)
			throws JSONException {
		json.append('[');
		for (int i = 0; i < Array.getLength(arr); i++) {
			if (i > 0)
				json.append(',');
			encode(json, Array.get(arr, i));
		}
		json.append(']');
	}

	/**
	 * ACL values are skipped. Each attribute is read first as a JSONObject, then as a JSONArray,
	 * and only then as a plain value.
	 */
	static void encodeParseObject(StringBuilder json, ParseObject parseObj) throws JSONException {
		int count = 0;
		json.append('{');
		for (String attr : parseObj.keySet()) {
			if (parseObj.get(attr) instanceof ParseACL)
				continue;
			if (count++ > 0) 
				json.append(',');
			json.append(JSONObject.quote(attr));
			json.append(':');
			if (parseObj.getJSONObject(attr) != null) 
				 encode(json, parseObj.getJSONObject(attr));
			else if (parseObj.getJSONArray(attr) != null)
				encode(json, parseObj.getJSONArray(attr));
			else
				encode(json, parseObj.get(attr));
		}
		// The object id and update time go in as extra keys after the attributes. They share the
		// comma counter, so an object with no attributes still gets no leading comma.
		if (parseObj.getObjectId() != null) {
			if (count++ > 0) 
				json.append(',');
			json.append(JSONObject.quote("__parse_objectId"));
			json.append(':');
			encode(json, parseObj.getObjectId());
		}
		 if (parseObj.getUpdatedAt() != null) {
			 if (count++ > 0) 
					json.append(',');
			 json.append(JSONObject.quote("__parse_updatedAt"));
			 json.append(':');
			 // Milliseconds become fractional seconds; 1500 ms gives 1.5.
			 encode(json, parseObj.getUpdatedAt().getTime() / 1000.0);
		 }
		json.append('}');
	}
	/**
	 * No instances; all members are static.
	 */
	private Json() {
	}
}
