package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.LinkedHashMap;

/**
 * Request header fields by name.
 */
public class RequestHeader extends LinkedHashMap<String, String> {
}
