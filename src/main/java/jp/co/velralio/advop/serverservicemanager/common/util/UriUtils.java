/*
 * Returns a URI's string form cut at the first '?', which drops the query and anything after it,
 * or null for a null URI.
 */
package jp.co.velralio.advop.serverservicemanager.common.util;

import java.net.URI;

public class UriUtils {

    public static String getUriStrWithoutParameter(URI uri) {

        String uriStr = null;
        if (uri != null) {
        	String[] uriStrArray = uri.toString().split("\\?");
            uriStr = uriStrArray[0];
        }
        return uriStr;
    }
}
