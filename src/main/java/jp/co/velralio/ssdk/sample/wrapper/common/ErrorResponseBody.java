/*
 * Reads an error body decoded into a map: getErrors wraps each map in its "errors" list as an
 * Errors element that reads messageId and message by key.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The error body of a response: {"errors": [{"messageId": ..., "message": ...}, ...]}.
 */
public class ErrorResponseBody extends WritableElement {

	private static final String KEY_ERRORS = "errors";

	public ErrorResponseBody(Map<String, Object> values) {
		super(values);
	}

	/**
	 * Null when the body has no error list.
	 */
	public List<Errors> getErrors() {
		// A missing "errors" key gives null but an empty list gives an empty list; each element
		// must be a map, else ClassCastException. Each Errors wraps the very map from the list, so
		// writes through it change this body.
		List<Map<String, Object>> list = getArrayValue(KEY_ERRORS);
		if (list == null) {
			return null;
		}
		List<Errors> errors = new ArrayList<Errors>();
		for (Map<String, Object> map : list) {
			errors.add(new Errors(map));
		}
		return errors;
	}

	public static class Errors extends WritableElement {

		private static final String KEY_MESSAGE_ID = "messageId";
		private static final String KEY_MESSAGE = "message";

		public Errors(Map<String, Object> values) {
			super(values);
		}

		public String getMessageId() {
			return getStringValue(KEY_MESSAGE_ID);
		}

		public String getMessage() {
			return getStringValue(KEY_MESSAGE);
		}
	}
}
