/*
 * Shapes the company data returned to open callers: a company's org code, name, tax number,
 * addresses, phone, bank details, status and invoice quotas, each quota pairing an invoice type
 * text with an amount.
 */
package com.calnelor.api.open;

import java.math.BigDecimal;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the company jobs.
 */
public class CompanyModel {

    public static class Response {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class CompanyDtoResponse {
            private String orgCode;
            private String companyName;
            private String companyTaxNo;
            private String companyRegisteredAddress;
            private String companyAddress;
            private String companyTel;
            private Integer taxpayerQualificationType;
            private String bankName;
            private String bankAccount;
            /**
             * invoiceType is a list of InvoiceQuota entries, each carrying its own invoiceType
             * text.
             */
            private List<InvoiceQuota> invoiceType;
            private Integer status;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class InvoiceQuota {
            private String invoiceType;
            /**
             * BigDecimal keeps the quota exact, with no binary rounding.
             */
            private BigDecimal quota;
        }
    }
}
