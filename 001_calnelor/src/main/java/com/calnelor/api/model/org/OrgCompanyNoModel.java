/*
 * Defines a builder-made query for company numbers by org ids, tax number, tenant, org or company
 * number, and a flat response that pairs a company with its org and its list of company numbers.
 */
package com.calnelor.api.model.org;

import java.util.List;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the orgcompanyno jobs.
 */
public class OrgCompanyNoModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Set<Long> orgIds;
            private String taxNum;
            private String tenantCode;
            private Set<String> attributes;
            private Long tenantId;
            private Long orgId;
            private String companyNo;
            private Long noneId;
        }
    }

    @Data
    public static class Response {
        private Long companyId;
        private String companyCode;
        private String companyName;
        private Long orgId;
        private String orgName;
        private String orgCode;
        private Long tenantId;
        /**
         * A List, so the order and any repeats are kept as given.
         */
        private List<String> companyNos;
    }
}
