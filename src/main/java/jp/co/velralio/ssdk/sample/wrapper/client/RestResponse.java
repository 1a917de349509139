/*
 * Holds one HTTP exchange's outcome as ApiClient.execute builds it: the numeric status, the raw
 * status line, the reason phrase and the body bytes, which stay undecoded until a caller names a
 * charset.
 */
package jp.co.velralio.ssdk.sample.wrapper.client;

import java.io.UnsupportedEncodingException;

public class RestResponse {

	private final int statusCode;
	private final String statusLine;
	private final String reasonPhrase;
	private final byte[] content;

	public RestResponse(int statusCode, String statusLine, String reasonPhrase, byte[] content) {
		this.statusCode = statusCode;
		this.statusLine = statusLine;
		this.reasonPhrase = reasonPhrase;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusLine() {
		return statusLine;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * Decodes the whole body again on each call; an unknown charset name throws
	 * UnsupportedEncodingException.
	 */
	public String makeContentString(String charset) throws UnsupportedEncodingException {
		return new String(content, charset);
	}
}
