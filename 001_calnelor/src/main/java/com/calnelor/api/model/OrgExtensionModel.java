/*
 * Holds the organisation extension beans. Create adds a key and value to an org, Update changes
 * the value of an extension by its id, and Query selects by org structure id and status.
 */
package com.calnelor.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the orgextension jobs.
 */
public class OrgExtensionModel {

    public static class Request {

        @Data
        public static class Create {
            private Long orgId;
            private String extensionKey;
            private String extensionValue;
        }

        /**
         * Only Query has a builder here. Its unset fields stay null.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long orgStructId;
            private Integer status;
        }

        @Data
        public static class Update {
            private Long extensionId;
            private String extensionValue;
        }
    }
}
