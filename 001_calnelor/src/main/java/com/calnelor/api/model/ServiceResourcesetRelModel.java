/*
 * Carries the filter for links between service packages and resourcesets: a set of package ids, a
 * collection of resourceset ids and attribute names, buildable through the Lombok builder.
 */
package com.calnelor.api.model;

import java.util.Collection;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the serviceresourcesetrel jobs.
 */
public class ServiceResourcesetRelModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Set<String> attributes;
            private Set<Long> packageIds;
            private Collection<Long> resourcesetIds;
        }
    }
}
