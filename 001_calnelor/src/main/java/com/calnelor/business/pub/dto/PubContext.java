/*
 * An immutable message for the bus: a code, content and an ordered tag map, built through Builder.
 */
package com.calnelor.business.pub.dto;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message to publish on the message bus: its pub code, content and tags.
 */
public class PubContext {

    private final String code;

    private final String content;

    /**
     * Tags are kept in insertion order, and the map cannot be modified.
     */
    private final Map<String, String> params;

    private PubContext(String code, String content, Map<String, String> params) {
        this.code = code;
        this.content = content;
        this.params = params;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "PubContext(code=" + code + ", params=" + params + ", content=" + content + ")";
    }

    public static class Builder {
        private String code;
        private String content;
        private final Map<String, String> params = new LinkedHashMap<>(4);

        /**
         * The constructor is package-private, so code outside the package gets a builder through
         * builder().
         */
        Builder() {
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * A repeated key overwrites the earlier value but keeps its first position, so a=1, b=2,
         * a=3 gives {a=3, b=2}.
         */
        public Builder param(String key, String value) {
            this.params.put(key, value);
            return this;
        }

        public PubContext build() {
            // Copies the tags, so params added to this builder afterwards do not change contexts
            // already built.
            return new PubContext(code, content, Collections.unmodifiableMap(new LinkedHashMap<>(params)));
        }
    }
}
