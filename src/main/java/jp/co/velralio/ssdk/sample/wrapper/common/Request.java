/*
 * The input of ApiClient.build: the header must hold a Host entry, and a null body sends no
 * entity.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

public class Request {

	private RequestHeader header;
	private RequestBody body;

	public RequestHeader getHeader() {
		return header;
	}

	public void setHeader(RequestHeader header) {
		this.header = header;
	}

	public RequestBody getBody() {
		return body;
	}

	public void setBody(RequestBody body) {
		this.body = body;
	}
}
