/*
 * Carries the filter for role-service-package lookups: a role or a set of roles, a status and
 * attribute names, buildable through the Lombok builder.
 */
package com.calnelor.api.model;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the roleservicepackage jobs.
 */
public class RoleServicePackageModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long roleId;
            private Set<Long> roleIds;
            private Integer status;
            private Set<String> attributes;
        }
    }
}
