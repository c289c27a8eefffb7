package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the tenantcompanyrel jobs.
 */
public class TenantCompanyRelModel {

    public static class Request {

        @Data
        public static class Query {
            private Long tenantId;
            private Long companyId;
        }
    }
}
