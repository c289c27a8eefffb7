/*
 * Holds the organisation beans: binding and unbinding users, Excel import rows, saves that can
 * carry a nested company save, flat and tree queries, and the QueryForCms request with its
 * CmsTenantCompany response. Query is the only type with logic. Its helpers create the
 * loadedEntityMap and attributes collections on first use, and addTenant also copies the tenant's
 * id into tenantId. A caller fills Query by builder or setters and then calls the helpers. A later
 * setTenantId, setAttributes or setLoadedEntityMap replaces what the helpers set.
 */
package com.calnelor.api.model;

import com.calnelor.domain.tenant.TenantExtensionDto;
import com.calnelor.entity.Company;
import com.calnelor.entity.Tenant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the org jobs.
 */
public class OrgModel {

    public static class Request {

        @Data
        public static class BindUsers {
            /**
             * userIds is a Set, so an id sent twice appears once. overwrite is primitive and
             * defaults to false.
             */
            private Set<Long> userIds;
            private boolean overwrite;
        }

        /**
         * A row names its parent by parentOrgCode and its company by name and tax number. It has
         * no id fields.
         */
        @Data
        public static class ExcelModel {
            private String orgCode;
            private String parentOrgCode;
            private String orgType;
            private String companyName;
            private String taxNum;
            private String companyNo;
            private String orgName;
            private Integer status;
            private Integer auditStatus;
        }

        @Data
        public static class Extension {
            private String extensionKey;
            private String extensionValue;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private Long noneId;
            private Long orgId;
            private Set<String> attributes;
            private String modules;
            private Set<String> filterParentIds;
            private Boolean withChildrenCount;
            private String withExtendParams;
            private Long userId;
            private Integer status;
            private Boolean withIsHost;
            /**
             * The helpers below write the keys "tenant" and "company". Values are typed Object, so
             * a reader must cast them.
             */
            private Map<String, Object> loadedEntityMap;
            private Long companyId;
            private String tenantCode;
            private String tenantName;
            private String companyCode;
            private String taxNum;
            private String orgType;
            private Boolean rootOrg;
            private Boolean withUserBoundFlag;
            private Long parentId;
            private String parentIds;
            private Set<Long> orgIds;
            private Long authorizedUserId;
            private String orgCode;
            private String orgName;
            private Set<String> orgCodes;
            private String orgNameLike;
            private Boolean byTenantCode;
            private Boolean withSpecificUserAdmin;
            private List<String> sheets;
            private Set<Long> ids;
            private String companyNameEqual;
            /** Entities already loaded by the caller, by name ("tenant", "company", "account"), so the query does not load them again. */
            public void addTenant(Tenant tenant) {
                // The map is created on first use, so a Query made by the builder or the no-args
                // constructor without a map can still take entities.
                if (this.loadedEntityMap == null) {
                    this.loadedEntityMap = new java.util.HashMap<>();
                }
                // The entry is written even for a null tenant, so a null replaces any tenant
                // stored earlier.
                this.loadedEntityMap.put("tenant", tenant);
                // the query is then scoped to that tenant (the tenant routes pass their tenant this way)
                if (tenant != null) {
                    // A null tenant leaves tenantId unchanged. Otherwise tenantId is replaced: a
                    // query with tenantId 5 given a tenant whose id is 7 ends with tenantId 7.
                    this.tenantId = tenant.getTenantId();
                }
            }
            /**
             * addCompany stores the company under "company" only. Unlike addTenant, it leaves
             * companyId as it was.
             */
            public void addCompany(Company company) {
                if (this.loadedEntityMap == null) {
                    this.loadedEntityMap = new java.util.HashMap<>();
                }
                this.loadedEntityMap.put("company", company);
            }
            public void addAttribute(String attribute) {
                // A HashSet is created on the first call, so adding the same attribute twice keeps
                // one entry.
                if (this.attributes == null) {
                    this.attributes = new java.util.HashSet<>();
                }
                this.attributes.add(attribute);
            }
        }

        @Data
        public static class QueryForCms {
            /**
             * tenantId is a String here, while Query uses a Long.
             */
            private String tenantId;
            private String taxNum;
            private String source;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Save {
            /**
             * The org save can carry a whole CompanyModel.Request.Save with its own fields,
             * extensions and tags, next to the org's fields.
             */
            private CompanyModel.Request.Save company;
            private Long tenantId;
            private String orgType;
            private Long orgId;
            private String orgCode;
            private Boolean uniqueCompany;
            private Long parentId;
            private Integer status;
            private String parentCode;
            private String orgName;
            private Set<String> companyNos;
            private List<Extension> extensions;
            private Boolean withApplication;
            private Boolean isStrict;
            /**
             * For this primitive boolean, Lombok names the accessors isOverwrite() and
             * setOverwrite(). The Boolean fields isStrict and isAutoBindParentOrgUsers keep the
             * prefix, as getIsStrict() and setIsStrict().
             */
            private boolean isOverwrite;
            private Boolean allowUseExistCompany;
            @Builder.Default
            private Boolean isAutoBindParentOrgUsers = false;
            private String orgDesc;
        }

        /**
         * TreeQuery has no builder, unlike Query, so it is filled through setters. It has no
         * helper methods.
         */
        @Data
        public static class TreeQuery {
            private Long tenantId;
            private String orgName;
            private Boolean withChildrenCount;
            private Boolean withUserBound;
            private Long rootId;
            private Integer status;
            private String modules;
            private Long userId;
            private Set<String> attributes;
            private Boolean byTenantCode;
        }

        @Data
        public static class UnbindUsers {
            private Set<Long> userIds;
        }
    }

    public static class Response {

        /**
         * This row uses taxNo where the request beans use taxNum.
         */
        @Data
        public static class CmsTenantCompany {
            private String source;
            private String industry;
            private String clientCategory;
            private String companyName;
            private String taxNo;
            private String companyCode;
            private String tenantName;
            private String tenantCode;
            private String companyNo;
        }
    }
}
