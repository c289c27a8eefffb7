/*
 * Holds the company beans: saving and importing company records, moving them between tenants,
 * binding and unbinding service packages, changing package status, and describing a company's
 * tenant relations. Import reuses every Save field and adds a tenant code and id.
 * BindTaxNumAndPackage extends BindPackages in the same way with a tax number. Import's getTaxNum
 * override is the only hand-written member, and it makes the tax number mandatory for imports
 * alone. CompanyInfo holds RelInfo entries, and each of those holds RelItem rows, forming a
 * two-level tree.
 */
package com.calnelor.api.model;

import java.util.Date;
import java.util.List;
import java.util.Set;
import javax.validation.constraints.NotBlank;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the company jobs.
 */
public class CompanyModel {

    public static class Request {

        @Data
        public static class BindCompanyPackages {
            private Long tenantId;
            private List<Long> packageIds;
            private List<Long> companyIds;
            private Long companyId;
            private Integer status;
            /**
             * overwrite is a primitive, so a request that omits it reads as false, never null.
             */
            private boolean overwrite;
            private Long channelId;
        }

        @Data
        public static class BindPackages {
            private List<Long> packageIds;
            private boolean overwrite;
        }

        /**
         * callSuper = true keeps packageIds and overwrite in equals and hashCode. Two requests
         * with the same tax number but different packages are therefore not equal.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class BindTaxNumAndPackage extends BindPackages {
            private String taxNum;
        }

        @Data
        public static class ChangeCompanyPackageStatus {
            private List<Long> servicePackageIds;
            private Integer status;
            private String operateReason;
        }

        @Data
        public static class ChangePackageStatus {
            private Long tenantId;
            private Long companyId;
            private Integer status;
            private String operateReason;
        }

        @Data
        public static class CompanyName {
            private Long companyId;
            private String companyName;
        }

        /**
         * The element type T is left to the caller, so one shape can carry package details of any
         * kind. equals compares the packages lists element by element.
         */
        @Data
        public static class CompanyPackageDetail<T> {
            private Long companyId;
            private String companyName;
            private Long tenantId;
            private String tenantName;
            private List<T> packages;
        }

        @Data
        public static class CompanyPackageQuery {
            private Integer status;
            private Long tenantId;
            private Long companyId;
            private String taxNum;
            private String companyName;
        }

        @Data
        public static class CompanyServicePackageExcel {
            private String tenantCode;
            private String taxNum;
            private String servicePackageCode;
            private Integer status;
        }

        @Data
        public static class Extension {
            private String extensionKey;
            private String extensionValue;
        }

        /**
         * Import has no builder of its own. Calling Import.builder() reaches Save's static
         * builder, which builds a plain Save, not an Import.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Import extends Save {
            private String tenantCode;
            private Long tenantId;

            @Override
            @NotBlank(message = "统一社会信用代码不能为空")
            public String getTaxNum() {
                return super.getTaxNum();
            }
        }

        @Data
        public static class Move {
            private Long tenantId;
            /**
             * byTaxNum starts as FALSE rather than null, so a request that leaves it out reads as
             * false. The primitive moveRole defaults to false the same way.
             */
            private Boolean byTaxNum = Boolean.FALSE;
            private Long companyId;
            private boolean moveRole;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private String withExtendParams;
            private String taxNum;
            private Integer status;
            private Long companyId;
            /**
             * sheets and companyIds are arrays, so Lombok's equals and hashCode compare them by
             * content rather than by reference.
             */
            private String[] sheets;
            private Boolean byTenantCode;
            private Long[] companyIds;
            private Set<String> attributes;
            private Boolean multipleTenants;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Save {
            private Long hostTenantId;
            private Integer status;
            /**
             * extensions is a list of key-value pairs, so two entries with the same key are kept
             * as separate entries.
             */
            private List<Extension> extensions;
            private List<Long> tagIds;
            private Long companyId;
            private String taxNum;
            private String companyName;
            private String companyCode;
            private Integer taxpayerQualificationType;
            private String locationArea;
            private String locationCity;
            private String locationAddr;
            private String companyPhone;
            private String registLocationArea;
            private String registLocationCity;
            private String registLocationAddr;
            private String businessScope;
            private Integer businessTimeLong;
            private Integer platManagerStatus;
            private String managerName;
            private String managerCardType;
            private String managerIdCard;
            private String managerPhone;
            private Integer managerIdCardTimeLong;
            private String proxyManagerName;
            private String proxyManagerCardType;
            private String proxyManagerIdCard;
            private String proxyManagerPhone;
            private Integer proxyManagerIdCardTimeLong;
            private String bankName;
            private String bankBranchName;
            private String bankNo;
            private String bankArea;
            private String bankCity;
        }

        @Data
        public static class UnBindPackages {
            private Long companyId;
            /**
             * packageIds is a Set here, so a repeated id collapses to one. BindPackages uses a
             * List instead.
             */
            private Set<Long> packageIds;
        }
    }

    public static class Response {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class CompanyDeviceAndTerminalAuthInfo {
            private Integer terminalAuthInfo;
            private Integer deviceAuthInfo;
        }

        /**
         * hasRelations is a Boolean, so it can be null as well as true or false. infos holds one
         * RelInfo per group.
         */
        @Data
        public static class CompanyInfo {
            private Boolean hasRelations;
            private List<RelInfo> infos;
            private Long hostTenantId;
            private String hostTenantName;
        }

        @Data
        public static class RelInfo {
            private Integer relatedType;
            private List<RelItem> items;
            private Long tenantId;
            private String tenantCode;
            private String tenantName;
        }

        @Data
        public static class RelItem {
            private Long tenantId;
            private String tenantCode;
            private String tenantName;
            private Long relatedTenantId;
            private String relatedTenantCode;
            private String relatedTenantName;
            private Long relatedCompanyId;
            private String relatedCompanyName;
            private String relatedCompanyCode;
            private String relatedTaxNum;
            /**
             * switches is one Integer here. The tenant-relation update request instead sends a Set
             * of Switch values.
             */
            private Integer switches;
            private Date invoiceStartDate;
            private Date statementStartDate;
            private Date createTime;
        }
    }
}
