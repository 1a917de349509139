package jp.co.velralio.ssdk.sample.wrapper.json;

import java.util.Map;

import org.json.JSONObject;

public class JsonUtils {

	/**
	 * The encoder holds no state, so every caller shares this one.
	 */
	private static final Encoder ENCODER = new Encoder();

	public static Encoder getEncoder() {
		return ENCODER;
	}

	public static class Encoder {

		/**
		 * Nested maps and lists become JSON objects and arrays.
		 */
		public String encode(Map<String, Object> map) throws EncodedException {
			String text = null;
			try {
				// toString gives null when a value can't be written, such as a NaN number.
				text = new JSONObject(map).toString();
			} catch (RuntimeException e) {
				// Any runtime failure while building or writing becomes the checked exception,
				// carrying the cause's text.
				throw new EncodedException(e.toString());
			}
			if (text == null) {
				throw new EncodedException("can't encode " + map);
			}
			return text;
		}
	}
}
