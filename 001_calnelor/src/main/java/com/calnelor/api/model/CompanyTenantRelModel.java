/*
 * Holds the beans for relations between a company's host tenant and another tenant. The query
 * works by host flag and by tenant and company ids. The update sets the switches, start dates and
 * a remark. Info describes both sides of the relation and lists its history. Each History entry
 * records a switch state with its start and grant times.
 */
package com.calnelor.api.model;

import com.calnelor.domain.company.Switch;
import java.util.Date;
import java.util.List;
import lombok.Data;

/**
 * Request and response models of the companytenantrel jobs.
 */
public class CompanyTenantRelModel {

    public static class Request {

        @Data
        public static class Query {
            /**
             * thisIsHost is primitive, so a query that leaves it out reads as false.
             */
            private boolean thisIsHost;
            private Long tenantId;
            private Long relatedTenantId;
            private Long companyId;
        }

        @Data
        public static class Update {
            /**
             * switches is a Set of Switch values, so a switch given twice counts once. History
             * reports switches as one Integer plus onSwitch.
             */
            private java.util.Set<Switch> switches;
            private Date invoiceStartDate;
            private Date statementStartDate;
            private String remark;
        }
    }

    public static class Response {

        @Data
        public static class History {
            private Integer switches;
            private Switch onSwitch;
            private Date startDate;
            private Date grantTime;
            private String remark;
        }

        @Data
        public static class Info {
            private List<History> histories;
            private Long companyId;
            private String companyName;
            private String taxNum;
            private Long tenantId;
            private String tenantName;
            private Long hostTenantId;
            private String hostTenantName;
            private Long relatedCompanyId;
            private String relatedCompanyName;
            private String relatedTaxNum;
            private Long relatedTenantId;
            private String relatedTenantName;
        }
    }
}
