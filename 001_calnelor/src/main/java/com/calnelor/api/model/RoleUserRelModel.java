/*
 * Carries the filter for role-user relation lookups: a tenant or a set of tenants, a role or a set
 * of roles, one user and attribute names, buildable through the Lombok builder.
 */
package com.calnelor.api.model;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the roleuserrel jobs.
 */
public class RoleUserRelModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private Set<Long> tenantIds;
            private Long roleId;
            private Set<Long> roleIds;
            private Long userId;
            private Set<String> attributes;
        }
    }
}
