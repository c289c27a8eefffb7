package com.calnelor.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Client address of a request.
 */
public final class IpUtils {

    private static final String[] HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    private IpUtils() {
    }

    /**
     * The first address of the proxy headers, else the remote address.
     */
    public static String getIp(HttpServletRequest request) {
        for (String header : HEADERS) {
            String value = request.getHeader(header);
            if (StringUtils.isNotBlank(value) && !"unknown".equalsIgnoreCase(value)) {
                return StringUtils.trim(StringUtils.substringBefore(value, ","));
            }
        }
        return request.getRemoteAddr();
    }
}
