package com.calnelor.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Service API helpers.
 */
public final class ApiUtils {

    private ApiUtils() {
    }

    /**
     * The key that identifies a service API: MD5 hex of its url, request method and route id.
     */
    public static String hash(String url, String requestMethod, Object routeId) {
        String text = (url == null ? "" : url.trim()) + "|" + (requestMethod == null ? "" : requestMethod) + "|"
                + (routeId == null ? "" : routeId);
        return DigestUtils.md5Hex(text);
    }
}
