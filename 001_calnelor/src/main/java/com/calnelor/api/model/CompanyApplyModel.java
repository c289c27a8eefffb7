/*
 * Holds the company application beans: a batch of application ids processed with one shared
 * reason, a query by tenant, tax number or name, and a result holding success and failure counts.
 */
package com.calnelor.api.model;

import java.util.List;
import lombok.Data;

/**
 * Request and response models of the companyapply jobs.
 */
public class CompanyApplyModel {

    public static class Request {

        @Data
        public static class ApplicationProcess {
            private List<Long> applicationIds;
            private String reason;
        }

        @Data
        public static class Query {
            private Long tenantId;
            private String taxNum;
            private String companyName;
        }
    }

    public static class Response {

        @Data
        public static class ApplicationProcessResult {
            private Integer success;
            private Integer fail;
        }
    }
}
