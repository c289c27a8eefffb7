/*
 * Carries the filter for resourceset-resource links: a collection of resourceset ids, a collection
 * of resource ids and a set of attribute names, buildable through the Lombok builder.
 */
package com.calnelor.api.model;

import java.util.Collection;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the resourcesetresourcerel jobs.
 */
public class ResourcesetResourceRelModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Collection<Long> resourcesetIds;
            private Collection<Long> resourceIds;
            private java.util.Set<String> attributes;
        }
    }
}
