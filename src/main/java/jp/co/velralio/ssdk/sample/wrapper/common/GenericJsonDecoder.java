/*
 * Converts JSON text to plain Java values by recursion: decodeToMap parses one object, toMap
 * copies its members into a map from Utils.createElementMap, and toValue turns nested objects into
 * maps, arrays into lists and JSON null into Java null, leaving strings, numbers and booleans as
 * org.json gives them.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericJsonDecoder {

	/**
	 * JSON objects become maps and arrays become lists; null when the text is no JSON object.
	 */
	public static Map<String, Object> decodeToMap(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Any parse failure, including text that is an array such as "[1]", returns null
			// instead of throwing.
			return toMap(new JSONObject(text));
		} catch (JSONException e) {
			return null;
		}
	}

	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		// The map is a HashMap, so member order from the text is not kept.
		Map<String, Object> map = Utils.createElementMap();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		// Mapping JSONObject.NULL to null keeps it out of the maps, where a getStringValue cast
		// would throw on it.
		return (value == JSONObject.NULL) ? null : value;
	}
}
