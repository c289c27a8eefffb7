/*
 * Holds the bodies for binding users to a role's org and for unbinding them; only binding carries
 * an overwrite flag, which is false when left out.
 */
package com.calnelor.api.model;

import java.util.Set;
import lombok.Data;

/**
 * Request and response models of the roleorg jobs.
 */
public class RoleOrgModel {

    public static class Request {

        @Data
        public static class BindUsers {
            private Set<Long> userIds;
            private boolean overwrite;
        }

        @Data
        public static class UnBindUsers {
            private Set<Long> userIds;
        }
    }
}
