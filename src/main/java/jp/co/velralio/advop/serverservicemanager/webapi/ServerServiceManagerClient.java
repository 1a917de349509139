/*
 * Fetches the server's chunked-encoding setting over REST. makeRequest assembles a request
 * carrying fixed class-wide headers and an empty register body. getChunkSetting sends it as a GET
 * to the encoding servlet path, decodes the JSON reply into a map and reads its chunked entry. The
 * status code of the last decoded reply stays available through getStatusCode, and error replies
 * become an InvalidResponseException built from the decoded body.
 */
package jp.co.velralio.advop.serverservicemanager.webapi;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;
import jp.co.velralio.ssdk.sample.wrapper.common.ApiClient;
import jp.co.velralio.ssdk.sample.wrapper.common.ErrorResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.common.GenericJsonDecoder;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Request;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestHeader;

public class ServerServiceManagerClient extends ApiClient {

	private static final String TAG = "SrvServM::SSMCli";

	private static final String hostname = "gw.machine.address";
	private static final int port = 54080;
	private static final Map<String, String> mHeaders = new HashMap<String, String>();

	private static final String REST_PATH_SERVLET_ENCODING = "/rws/servlet/encoding";
	private static final String RES_BODY_KEY_CHUNK = "chunked";

	/**
	 * Stays -1 until a reply with a decodable body has been received, and is not reset between
	 * calls.
	 */
	private int mStatusCode = -1;

	static {
		// Filled once when the class loads, and every request from makeRequest copies these same
		// two entries; the Host value joins the fixed host name and port.
		mHeaders.put("Host", getHostPort());
		mHeaders.put("X-SS-Authorization", "JExvY2FsU3lzdGVtATo=");
	}

	public static String getHostPort() {
		return hostname + ":" + port;
	}

	public Request makeRequest() throws IOException, InvalidResponseException {
		RequestHeader header = new RequestHeader();
		header.putAll(mHeaders);

		RegisterRequestBody body = new RegisterRequestBody();

		Request request = new Request();
		request.setHeader(header);
		request.setBody(body);

		return request;
	}

	public String getChunkSetting() throws IOException, InvalidResponseException {
		String chunkSetting = null;
		Request request = makeRequest();
		RestResponse response = execute(build("GET", REST_PATH_SERVLET_ENCODING, request));

		// Returns null rather than throwing when there is no response, when the body does not
		// decode to a map, or when the chunked entry is not a string.
		if (response == null) {
			Log.i(TAG,"getChunkSetting error!! response is null!!");
		} else {
			Map<String, Object> body = GenericJsonDecoder.decodeToMap(response.makeContentString("UTF-8"));

			if (body == null) {
				Log.i(TAG,"getChunkSetting error!! Response Body is null!!");
			} else {
				// The status is recorded and checked only after the body has decoded, so a reply
				// other than 200 or 202 with an undecodable body returns null without an
				// exception.
				mStatusCode = response.getStatusCode();
				Log.d(TAG, "statusCode : " + mStatusCode);
				if (mStatusCode != 200 && mStatusCode != 202) {
					throw createInvalidResponseException(response, body);
				}

				if ( body.get(RES_BODY_KEY_CHUNK) instanceof String) {
					chunkSetting = (String) body.get(RES_BODY_KEY_CHUNK);
					Log.d(TAG, "Controller chunkSetting : " + chunkSetting);
				} else {
					Log.e(TAG, "getChunkSetting Invalid Response Body!! body:" + body);
				}
			}
		}

		return chunkSetting;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public static InvalidResponseException createInvalidResponseException(RestResponse response, Map<String, Object> map) {
		ErrorResponseBody errBody = null;
		// A null map yields an exception with no error body.
		if (map != null) {
			errBody = new ErrorResponseBody(map);
		}
		return new InvalidResponseException(response, errBody);
	}

}
