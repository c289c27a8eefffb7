/*
 * Stand-in for io.geewit's JsonUtils (outside code that no registry serves): JSON to and from
 * objects on Jackson, as the project calls it.
 */
package io.geewit.web.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        return value == null ? null : unchecked(() -> MAPPER.writeValueAsString(value));
    }

    /**
     * Writes the properties of the given Jackson view and those that carry no view.
     */
    public static String toJson(Object value, Class<?> view) {
        return value == null ? null : unchecked(() -> MAPPER.writerWithView(view).writeValueAsString(value));
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return json == null || json.isEmpty() ? null : unchecked(() -> MAPPER.readValue(json, type));
    }

    public static <T> T fromJson(String json, TypeReference<T> type) {
        return json == null || json.isEmpty() ? null : unchecked(() -> MAPPER.readValue(json, type));
    }

    /**
     * A Jackson call that may fail on malformed input.
     */
    private interface JsonCall<R> {
        R call() throws JsonProcessingException;
    }

    /**
     * Runs {@code call}, turning a Jackson failure into an IllegalArgumentException with its message.
     */
    private static <R> R unchecked(JsonCall<R> call) {
        try {
            return call.call();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
