/*
 * Carries a REST reply that was rejected, together with its optional parsed error body, and reads
 * error details from both. The exception message is the reply's status line. printResponseInfo
 * logs the status fields and every error entry, and the two getError accessors return fields of
 * the first error only.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import android.util.Log;

import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;

public class InvalidResponseException extends Exception {
	private static final String TAG = "SrvServM::IRExc";

	private final RestResponse response;
	private final ErrorResponseBody body;

	public InvalidResponseException(RestResponse response, ErrorResponseBody body) {
		// The status line is read here, so the response must be non-null when the exception is
		// constructed.
		super(response.getStatusLine());
		this.response = response;
		this.body = body;
	}

	public RestResponse getResponse() {
		return response;
	}

	public int getStatusCode() {
		return response.getStatusCode();
	}

	public boolean hasBody() {
		return body != null;
	}

	public ErrorResponseBody getBody() {
		return body;
	}

	public void printResponseInfo(String rqsName) {
		Log.d(TAG, "printResponseInfo request[" + rqsName + "]");
		if (getResponse() != null) {
			RestResponse rs = getResponse();
			Log.i(TAG,
			        rqsName
			                + " responseCode[" + rs.getStatusCode() +"]"
			                + " responseLine[" + rs.getStatusLine() + "]"
			                + " responsePhrase[" + rs.getReasonPhrase() + "]"
			);
			if (getBody() != null) {
				if (getBody().getErrors() != null) {
					for (int i = 0; i < getBody().getErrors().size(); i++) {
						Log.i(TAG,
						        "messageId[" + getBody().getErrors().get(i).getMessageId() + "]"
						                + " message[" + getBody().getErrors().get(i).getMessage() + "]"
						);
					}
				} else {
					Log.w(TAG, "errors is null");
				}
			} else {
				Log.w(TAG, "body is null");
			}
		} else {
			Log.w(TAG, "response is null");
		}
	}

	public String getErrorMessage() {
		// Returns null when there is no body, no error list or an empty list; otherwise it returns
		// only the first entry's message.
		if ( getBody() != null && getBody().getErrors() != null && getBody().getErrors().size() > 0 ) {
			return getBody().getErrors().get(0).getMessage();
		} else {
			return null;
		}
	}

	public String getErrorMessageId() {
		if ( getBody() != null && getBody().getErrors() != null && getBody().getErrors().size() > 0 ) {
			return getBody().getErrors().get(0).getMessageId();
		} else {
			return null;
		}
	}

}
