/*
 * Carries the filter for role-org relation lookups: a tenant, an org or a set of orgs, a role,
 * whether the relation binds users by default, and attribute names.
 */
package com.calnelor.api.model;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the roleorgrel jobs.
 */
public class RoleOrgRelModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private Long orgId;
            private Long roleId;
            private Boolean defaultBindUser;
            private Set<Long> orgIds;
            private Set<String> attributes;
        }
    }
}
