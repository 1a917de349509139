/*
 * Unit tests of three web API helpers: the JSON body that RegisterRequestBody builds, the error
 * fields that createInvalidResponseException takes from a decoded error map, and UriUtils removing
 * the query part of a URI.
 */
package jp.co.velralio.advop.serverservicemanager.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import jp.co.velralio.advop.serverservicemanager.common.util.UriUtils;
import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;
import jp.co.velralio.ssdk.sample.wrapper.common.GenericJsonDecoder;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    @Test
    public void registerRequestBodyGivesApplicationAsJson() throws Exception {
        RegisterRequestBody body = new RegisterRequestBody();
        RegisterRequestBody.Application application = body.getApplication();
        application.setAppName("viewer");
        application.setType(Arrays.asList("web", "print"));
        application.setHddAccess(true);

        JSONObject json = new JSONObject(body.toEntityString()).getJSONObject("application");
        assertEquals("viewer", json.getString("appName"));
        // The type list keeps its order, "web" then "print", as a JSON array.
        assertEquals("[\"web\",\"print\"]", json.getJSONArray("type").toString());
        assertEquals(true, json.getBoolean("hddAccess"));
        // The top-level object holds only the "application" key.
        assertEquals(1, new JSONObject(body.toEntityString()).length());
        assertEquals("application/json; charset=utf-8", body.getContentType());
    }

    @Test
    public void invalidResponseExceptionReadsFirstError() throws Exception {
        // The response body is empty, so the message and the ID can come only from the decoded
        // map.
        RestResponse response = new RestResponse(503, "HTTP/1.1 503 Service Unavailable", "Service Unavailable", new byte[0]);
        Map<String, Object> map = GenericJsonDecoder.decodeToMap(
                "{\"errors\":[{\"messageId\":\"E01\",\"message\":\"busy\"},{\"messageId\":\"E02\",\"message\":\"later\"}]}");
        // Of the two errors, only the first (E01, "busy") is used, and E02 is ignored.
        InvalidResponseException e = ServerServiceManagerClient.createInvalidResponseException(response, map);
        assertEquals(503, e.getStatusCode());
        assertEquals("busy", e.getErrorMessage());
        assertEquals("E01", e.getErrorMessageId());

        // With a null map, the message and the ID stay null.
        e = ServerServiceManagerClient.createInvalidResponseException(response, null);
        assertNull(e.getErrorMessage());
        assertNull(e.getErrorMessageId());
    }

    @Test
    public void uriWithoutParameterDropsQuery() throws Exception {
        // The scheme, host, port and path stay, and "?a=1&b=2" is dropped.
        assertEquals("http://host:8080/path/app", UriUtils.getUriStrWithoutParameter(new URI("http://host:8080/path/app?a=1&b=2")));
    }
}
