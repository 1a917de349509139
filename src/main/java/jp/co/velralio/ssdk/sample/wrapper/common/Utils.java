/*
 * Makes the map type that decoded JSON objects are stored in.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.HashMap;
import java.util.Map;

public class Utils {

	public static Map<String, Object> createElementMap() {
		return new HashMap<String, Object>();
	}
}
