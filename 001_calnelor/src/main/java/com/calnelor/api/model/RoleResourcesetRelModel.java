/*
 * Carries the filter for role-resourceset relation lookups: one role id and a set of attribute
 * names, buildable through the Lombok builder.
 */
package com.calnelor.api.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the roleresourcesetrel jobs.
 */
public class RoleResourcesetRelModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long roleId;
            private Set<String> attributes;
        }
    }
}
