/*
 * Holds the builder-made query for tenant-to-service-package relations by tenant, package id and
 * status; any field the builder leaves unset stays null, and attributes is a Set, so a repeated
 * name counts once.
 */
package com.calnelor.api.model;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the tenantservicerel jobs.
 */
public class TenantServiceRelModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Set<String> attributes;
            private Long tenantId;
            private Long servicePackageId;
            private Integer status;
        }
    }
}
