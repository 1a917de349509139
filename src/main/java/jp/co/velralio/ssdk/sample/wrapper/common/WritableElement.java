/*
 * Typed get, set and remove accessors over one map, which the constructor stores without copying,
 * so changes show through the caller's map and every element built on it. Getters cast without
 * checks: a value of another type throws ClassCastException on read, and a missing key gives null,
 * except for booleans.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.List;
import java.util.Map;

/**
 * An element backed by a map of values; subclasses read and write it by key.
 */
public class WritableElement {

	protected final Map<String, Object> values;

	public WritableElement(Map<String, Object> values) {
		this.values = values;
	}

	protected String getStringValue(String key) {
		return (String) values.get(key);
	}

	protected void setStringValue(String key, String value) {
		values.put(key, value);
	}

	protected String removeStringValue(String key) {
		return (String) values.remove(key);
	}

	/**
	 * An absent value reads as false.
	 */
	protected boolean getBooleanValue(String key) {
		// A stored false or any non-Boolean value reads as false too, so this never throws.
		return Boolean.TRUE.equals(values.get(key));
	}

	protected void setBooleanValue(String key, boolean value) {
		values.put(key, value);
	}

	protected boolean removeBooleanValue(String key) {
		// Returns whether the removed value was true; an absent key also gives false.
		return Boolean.TRUE.equals(values.remove(key));
	}

	/**
	 * Only the cast to List is checked; element types go unchecked until a caller uses them, e.g.
	 * ErrorResponseBody treating each element as a map.
	 */
	@SuppressWarnings("unchecked")
	protected <T> List<T> getArrayValue(String key) {
		return (List<T>) values.get(key);
	}

	protected <T> void setArrayValue(String key, List<T> value) {
		values.put(key, value);
	}

	@SuppressWarnings("unchecked")
	protected <T> List<T> removeArrayValue(String key) {
		return (List<T>) values.remove(key);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> getObjectValue(String key) {
		return (Map<String, Object>) values.get(key);
	}

	protected void setObjectValue(String key, Map<String, Object> value) {
		values.put(key, value);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> removeObjectValue(String key) {
		return (Map<String, Object>) values.remove(key);
	}
}
