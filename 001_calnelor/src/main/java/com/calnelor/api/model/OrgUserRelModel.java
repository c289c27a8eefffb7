/*
 * Carries the filter for org-user relation lookups: a tenant, an org or a set of orgs, a user or a
 * set of users, a relation type and a set of attribute names, all buildable through the Lombok
 * builder.
 */
package com.calnelor.api.model;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the orguserrel jobs.
 */
public class OrgUserRelModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private Long orgId;
            private Set<Long> orgIds;
            private Long userId;
            private Set<Long> userIds;
            private Integer relType;
            private Set<String> attributes;
        }
    }
}
