/*
 * Builds a JSON request body whose single top-level entry, under the application key, is a nested
 * object holding an app name, a list of type strings and an HDD access flag. The outer body and
 * the nested Application both keep their fields in value maps through the WritableElement
 * accessors. getApplication hands out a wrapper over the nested map, and toEntityString encodes
 * the whole outer map as the HTTP entity with a JSON content type.
 */
package jp.co.velralio.advop.serverservicemanager.webapi;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.Utils;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

public class RegisterRequestBody extends WritableElement implements RequestBody {

	private static final String TAG = "SrvServM::RgstRB";
	private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

	private static final String KEY_APPLICATION = "application";

	/**
	 * Typed view over the nested application map, with a get, set and remove method for each
	 * field, keyed by the constants below.
	 */
	public static class Application extends WritableElement {

		public static final String KEY_APP_NAME = "appName";
		public static final String KEY_TYPE = "type";
		public static final String KEY_HDD_ACCESS = "hddAccess";

		public Application(Map<String, Object> values) {
			super(values);
		}

		public String getAppName() {
			return getStringValue(KEY_APP_NAME);
		}

		public void setAppName(String appName) {
			setStringValue(KEY_APP_NAME, appName);
		}

		public String removeAppName() {
			return removeStringValue(KEY_APP_NAME);
		}

		public List<String> getType() {
			return getArrayValue(KEY_TYPE);
		}

		public void setType(List<String> type) {
			setArrayValue(KEY_TYPE, type);
		}

		public List<String> removeType() {
			return removeArrayValue(KEY_TYPE);
		}

		public boolean getHddAccess() {
			return getBooleanValue(KEY_HDD_ACCESS);
		}

		public void setHddAccess(boolean hddAccess) {
			setBooleanValue(KEY_HDD_ACCESS, hddAccess);
		}

		public boolean removeHddAccess() {
			return removeBooleanValue(KEY_HDD_ACCESS);
		}

	}

	public RegisterRequestBody() {
		super(new HashMap<String, Object>());
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE_JSON;
	}

	@Override
	public String toEntityString() {
		String str;
		try {
			str = JsonUtils.getEncoder().encode(values);
		} catch (EncodedException e) {
			// On an encoding failure only the exception's class name is logged and an empty JSON
			// object is sent instead, so callers never receive null.
			Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
			str = "{}";
		}
		return str;
	}

	public Application getApplication() {
		// Creates and stores an empty element map when the key is absent, so this never returns
		// null and a first call adds the application entry to the body.
		Map<String, Object> o = getObjectValue(KEY_APPLICATION);
		if (o == null) {
			o = Utils.createElementMap();
			setObjectValue(KEY_APPLICATION, o);
		}
		return new Application(o);
	}

	public Application removeApplication() {
		Map<String, Object> o = removeObjectValue(KEY_APPLICATION);
		return (o == null) ? null : new Application(o);
	}

}
