/*
 * Checked exception that JsonUtils.Encoder throws when a map can't be written as JSON.
 */
package jp.co.velralio.ssdk.sample.wrapper.json;

public class EncodedException extends Exception {

	public EncodedException(String message) {
		super(message);
	}
}
