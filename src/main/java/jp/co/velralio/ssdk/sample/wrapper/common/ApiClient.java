/*
 * Turns a Request into an HttpURLConnection and runs it in two calls that must come in order.
 * build opens the connection, copies the header fields onto it and keeps the body text for POST
 * and PUT. execute writes that text as UTF-8, reads the status and body into a RestResponse and
 * ends by disconnecting. HttpRequest carries the connection and the pending text from the first
 * call to the second.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;

/**
 * Sends requests over HTTP to the host and port named in the request's Host header.
 */
public class ApiClient {

	/**
	 * Pairs a configured connection with its body text, null when nothing is to be sent; the
	 * package-private constructor leaves creation to code in this package, such as build.
	 */
	public static class HttpRequest {
		private final HttpURLConnection connection;
		private final String entity;

		HttpRequest(HttpURLConnection connection, String entity) {
			this.connection = connection;
			this.entity = entity;
		}
	}

	/**
	 * The body goes with POST and PUT only.
	 */
	public HttpRequest build(String method, String path, Request request) throws IOException {
		RequestHeader header = request.getHeader();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + header.get("Host") + path).openConnection();
		connection.setRequestMethod(method);
		// Every header entry, Host included, becomes a request property, in the header map's
		// iteration order.
		for (Map.Entry<String, String> field : header.entrySet()) {
			connection.setRequestProperty(field.getKey(), field.getValue());
		}
		String entity = null;
		// A GET or DELETE with a body, or a POST with none, sends no entity; Content-Type is set
		// after the header loop, so it replaces any Content-Type the header gave.
		if (("POST".equals(method) || "PUT".equals(method)) && request.getBody() != null) {
			connection.setRequestProperty("Content-Type", request.getBody().getContentType());
			entity = request.getBody().toEntityString();
		}
		return new HttpRequest(connection, entity);
	}

	/**
	 * Returns the response whatever its status; throws IOException when the host can't be reached.
	 */
	public RestResponse execute(HttpRequest request) throws IOException {
		HttpURLConnection connection = request.connection;
		try {
			if (request.entity != null) {
				// setDoOutput has to precede getOutputStream, and the body has to be written
				// before getResponseCode, which completes the request.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(request.entity.getBytes("UTF-8"));
				out.close();
			}
			int statusCode = connection.getResponseCode();
			// Status 400 and above is read from the error stream, so error bodies reach the caller
			// instead of an IOException; getErrorStream can return null, which leaves the body
			// empty.
			InputStream in = (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					content.write(buffer, 0, n);
				}
				in.close();
			}
			// Header field 0 is the status line, e.g. "HTTP/1.1 404 Not Found", whose reason
			// phrase is "Not Found".
			return new RestResponse(statusCode, connection.getHeaderField(0), connection.getResponseMessage(), content.toByteArray());
		} finally {
			connection.disconnect();
		}
	}
}
