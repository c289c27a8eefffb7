/*
 * Defines resourceset requests: binding resources, create and save bodies that can embed a
 * BindResources, and a query. Save extends Create with no fields of its own, so it holds the same
 * fields and its equality comes from Create's fields.
 */
package com.calnelor.api.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the resourceset jobs.
 */
public class ResourcesetModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class BindResources {
            private List<Long> resourceIds;
            /**
             * For a primitive boolean whose name starts with "is", Lombok names the accessors
             * isOverwrite and setOverwrite and the builder method isOverwrite, so the bean
             * property is overwrite.
             */
            private boolean isOverwrite;
        }

        @Data
        public static class Create {
            private String resourcesetCode;
            private String resourcesetDesc;
            private Integer status;
            private Long appId;
            private Boolean validatedAppId;
            /**
             * Lets one create call also bind resources, using the same BindResources type that
             * RoleModel.Request.Create embeds.
             */
            private BindResources bindResources;
            private String resourcesetName;
            private Long roleId;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long roleId;
            private Set<String> attributes;
            private Set<Long> packageIds;
            private Integer status;
            private Long servicePackageId;
            private Long resourceId;
            private Boolean containCustomFlag;
            private String[] sheets;
            private Long tenantId;
            /**
             * Beside this single id, resourcesetIds below gets a new empty list for each object
             * the builder makes, so adding ids to one built query does not touch another.
             */
            private Long resourcesetId;
            /** No ids (the default): no filter by id. */
            @Builder.Default
            private Collection<Long> resourcesetIds = new ArrayList<>();
            private Long appId;
            private String resourcesetNameEqual;
            private String resourcesetCodeEqual;
            private String resourcesetName;
            private String resourcesetCode;
        }

        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Save extends Create {
        }
    }
}
