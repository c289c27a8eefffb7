/*
 * Holds a query bean for organisation company numbers, filtering by tenant, a single org id or a
 * set of org ids, number, company and status.
 */
package com.calnelor.api.model;

import java.util.Set;
import lombok.Data;

/**
 * Request and response models of the orgcompanyno jobs.
 */
public class OrgCompanyNoModel {

    public static class Request {

        @Data
        public static class Query {
            private Long tenantId;
            private Long orgId;
            private Set<Long> orgIds;
            private String companyNo;
            private Long companyId;
            private Integer status;
        }
    }
}
