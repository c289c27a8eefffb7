/*
 * Describes org type bodies: Save carries code, name, description and status. Create and Update
 * extend Save without adding fields, so both accept exactly those four fields. Query is built with
 * a builder and filters by tenant, tenant set, status, code and name.
 */
package com.calnelor.api.model.org;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the orgtype jobs.
 */
public class OrgTypeModel {

    public static class Request {

        /**
         * callSuper = true makes equals and hashCode include Save's fields; with no fields of its
         * own, a Create equals only another Create holding the same values.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Create extends Save {
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private Long noneId;
            private Set<Long> tenantIds;
            private Integer status;
            private String code;
            private String name;
        }

        @Data
        public static class Save {
            private String code;
            private String name;
            private String description;
            private Integer status;
        }

        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Update extends Save {
        }
    }
}
