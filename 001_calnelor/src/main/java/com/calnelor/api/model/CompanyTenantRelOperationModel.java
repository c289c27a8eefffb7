/*
 * Holds the operation beans for relations between tenants. Invitation names the inviting company
 * and the invited tenant by code, with switches, start dates and a remark. In the query, the
 * primitive has-flags and the tuple flag read as false when omitted, while id, tenant ids and
 * status stay null.
 */
package com.calnelor.api.model;

import java.util.Date;
import lombok.Data;

/**
 * Request and response models of the companytenantreloperation jobs.
 */
public class CompanyTenantRelOperationModel {

    public static class Request {

        @Data
        public static class Invitation {
            private Long invitingCompanyId;
            private String companyName;
            private String taxNum;
            private String invitatedTenantCode;
            /**
             * The Set keeps each switch once, however often the caller lists it.
             */
            private java.util.Set<com.calnelor.domain.company.Switch> switches;
            private String remark;
            private Date invoiceStartDate;
            private Date statementStartDate;
            private String invitatedTaxNum;
            private String invitatedCompanyName;
        }

        @Data
        public static class Query {
            private java.util.Set<String> withExtendParamSet;
            private boolean hasHostTenantId;
            private boolean hasHostTenantCode;
            private boolean hasHostTenantName;
            private boolean tuple;
            private Long id;
            private Long tenantId;
            private Long relatedTenantId;
            private Integer status;
        }
    }
}
