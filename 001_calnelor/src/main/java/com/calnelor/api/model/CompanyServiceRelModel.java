/*
 * Holds the beans for links between companies and service packages. They cover an export request
 * naming companies, tenants and sheets. Query can filter by single ids, sets of ids, tenant code,
 * tax number or package codes. The response rows describe one company-package link or one tenant.
 * Only Query has a builder, so callers can fill just the filters they need in one expression.
 */
package com.calnelor.api.model;

import java.util.List;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the companyservicerel jobs.
 */
public class CompanyServiceRelModel {

    public static class Request {

        @Data
        public static class CompanyPackageExport {
            private List<Long> companyIds;
            private List<Long> tenantIds;
            private String[] sheets;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private Long companyId;
            /**
             * companyIds accepts any Collection, so a List or a Set can be passed, and the bean
             * keeps that object. It can be given together with the single companyId above.
             */
            private java.util.Collection<Long> companyIds;
            private Set<String> attributes;
            private Long servicePackageId;
            /**
             * servicePackageIds and packageCodes are Sets, so a repeated id or code counts once.
             */
            private Set<Long> servicePackageIds;
            private Integer status;
            private String tenantCode;
            private String taxNum;
            private Set<String> packageCodes;
        }
    }

    public static class Response {

        @Data
        public static class CompanyServiceModel {
            /**
             * I: bound, D: unbound.
             */
            private String operation;
            private Long id;
            private Long tenantId;
            private Long companyId;
            private String companyCode;
            private String companyName;
            private String taxNum;
            private Long servicePackageId;
            private String servicePackageCode;
            private String servicePackageName;
            private Integer status;
        }

        @Data
        public static class TenantModel {
            private Long tenantId;
            private String tenantCode;
            private String tenantName;
        }
    }
}
