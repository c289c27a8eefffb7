/*
 * Models binding and unbinding of roles for a user: each request is a set of role ids, and each
 * result splits ids into a success set and a fail set.
 */
package com.calnelor.api.model.tenant;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the prerole jobs.
 */
public class PreRoleModel {

    public static class Request {

        @Data
        public static class UserBindRoles {
            /**
             * Being a Set, a role id sent twice is held once.
             */
            private Set<Long> roleIds;
        }

        @Data
        public static class UserUnBindRoles {
            private Set<Long> roleIds;
        }
    }

    public static class Response {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class UserBindRolesResult {
            /**
             * Both results use the builder, so a set left unset is null, not empty.
             */
            private Set<Long> successRoleIds;
            private Set<Long> failRoleIds;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class UserUnBindRolesResult {
            private Set<Long> successRoleIds;
            private Set<Long> failRoleIds;
        }
    }
}
