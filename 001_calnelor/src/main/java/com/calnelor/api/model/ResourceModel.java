/*
 * Defines the resource requests: binding service APIs, a wide query with single-id and collection
 * filters, and the save body. Primitive boolean fields read false when they are not set, while
 * boxed fields read null, so only the boxed fields can tell an absent value from false.
 */
package com.calnelor.api.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import lombok.Data;

/**
 * Request and response models of the resource jobs.
 */
public class ResourceModel {

    public static class Request {

        @Data
        public static class BindApis {
            private List<Long> apiIds;
            private boolean overwrite;
        }

        @Data
        public static class Query {
            private boolean tupleSelection;
            private String taxNum;
            private Long companyId;
            private boolean flat;
            private Set<String> attributes;
            private Long resourceId;
            private Long parentId;
            private Long serviceApiId;
            private Integer status;
            private Long resourcesetId;
            private Collection<Long> resourcesetIds;
            private String[] sheets;
            private String withExtendParams;
            private Long tenantId;
            private Long roleId;
            private String resourceCode;
            private Long appId;
            private String resourceName;
            private Integer resourceType;
            /**
             * A boxed Boolean named isServicePackage gets getIsServicePackage and
             * setIsServicePackage from Lombok, unlike a primitive boolean, whose "is" prefix
             * Lombok drops.
             */
            private Boolean isServicePackage;
        }

        @Data
        public static class Save {
            /**
             * Same accessor naming as Query.isServicePackage, since this field is also a boxed
             * Boolean.
             */
            private Boolean isServicePackage;
            private String resourceName;
            private String resourceCode;
            private String resourceDesc;
            private Long appId;
            private Integer status;
            private Long parentId;
        }
    }
}
