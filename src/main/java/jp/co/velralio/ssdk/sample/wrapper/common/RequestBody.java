/*
 * Body for POST and PUT: ApiClient sends its Content-Type and text as UTF-8.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

public interface RequestBody {

	String getContentType();

	String toEntityString();
}
