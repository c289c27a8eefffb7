/*
 * Defines service package requests: binding resourcesets, a wide buildable query, and the save
 * body. The save body can embed the binding, so one call saves a package and binds its
 * resourcesets.
 */
package com.calnelor.api.model;

import java.util.List;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the servicepackage jobs.
 */
public class ServicePackageModel {

    public static class Request {

        @Data
        public static class BindResourceSets {
            private List<Long> resourcesetIds;
            /**
             * Primitive, so leaving overwrite out binds as false.
             */
            private boolean overwrite;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            /**
             * tupleSelection is primitive and reads false unless set, while withResourceSet is
             * boxed and reads null.
             */
            private boolean tupleSelection;
            private Boolean withResourceSet;
            private Integer status;
            private Long tenantId;
            private String withExtendParams;
            private Long companyId;
            private Set<String> attributes;
            private String taxNum;
            private String[] sheets;
            private Long noneId;
            private String packageCode;
            /**
             * Single and set forms sit side by side for the code and the id, and nothing here
             * makes them agree.
             */
            private Set<String> packageCodes;
            private String servicePackageNameEqual;
            private Long servicePackageId;
            private Set<Long> servicePackageIds;
            private Long appId;
            private Set<Long> companyIds;
            private String servicePackageName;
            private String servicePackageCode;
        }

        @Data
        public static class Save {
            private BindResourceSets bindResourceSets;
            private String servicePackageCode;
            private String servicePackageName;
            private Long appId;
            private Integer status;
            private String servicePackageDesc;
        }
    }
}
