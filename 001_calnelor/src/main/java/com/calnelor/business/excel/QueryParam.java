package com.calnelor.business.excel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters of an Excel export (e.g. "P_QUERY", "P_SORT", "P_PAGEABLE"), stored with the
 * export job.
 */
public class QueryParam {

    private final Map<String, Object> params;

    private QueryParam(Map<String, Object> params) {
        this.params = params;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Object> params() {
        return params;
    }

    public static class Builder {
        private final Map<String, Object> params = new LinkedHashMap<>(4);

        Builder() {
        }

        /**
         * A null value is left out.
         */
        public Builder param(String key, Object value) {
            if (key != null && value != null) {
                params.put(key, value);
            }
            return this;
        }

        public QueryParam build() {
            return new QueryParam(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
        }
    }
}
