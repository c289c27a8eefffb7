/*
 * Stand-in for io.geewit's Servlets (outside code that no registry serves): request parameters
 * that start with a prefix, keyed by the rest of their name.
 */
package io.geewit.data.jpa.essential.web.servlet;

import javax.servlet.ServletRequest;
import org.springframework.web.context.request.WebRequest;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public final class Servlets {

    private Servlets() {
    }

    /**
     * A parameter with one value maps to that value, one with several values to the array of
     * them; parameters without a value are left out.
     */
    public static Map<String, Object> getParametersStartingWith(ServletRequest request, String prefix) {
        Map<String, Object> params = new TreeMap<>();
        String start = prefix == null ? "" : prefix;
        Enumeration<String> names = request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            if (!name.startsWith(start)) {
                continue;
            }
            String unprefixed = name.substring(start.length());
            String[] values = request.getParameterValues(name);
            if (values == null || values.length == 0) {
                continue;
            }
            params.put(unprefixed, values.length > 1 ? values : values[0]);
        }
        return params;
    }

    /**
     * The same for a Spring WebRequest: parameters starting with the prefix, keyed by the rest of
     * their name; one value maps to that value, several to the array.
     */
    public static Map<String, Object> getParametersStartingWith(WebRequest request, String prefix) {
        Map<String, Object> params = new TreeMap<>();
        String start = prefix == null ? "" : prefix;
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            String name = entry.getKey();
            String[] values = entry.getValue();
            if (!name.startsWith(start) || values == null || values.length == 0) {
                continue;
            }
            params.put(name.substring(start.length()), values.length > 1 ? values : values[0]);
        }
        return params;
    }
}
