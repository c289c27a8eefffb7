/*
 * Holds the login records: a query by tenant, account, user or login name, and a Save holding the
 * same identities plus the login time.
 */
package com.calnelor.api.model;

import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the loginlog jobs.
 */
public class LoginLogModel {

    public static class Request {

        @Data
        public static class Query {
            private Long tenantId;
            private Long accountId;
            private Long userId;
            private String loginName;
        }

        /**
         * Save has a builder and both constructors, so a record can be built in one expression.
         * Any builder field left unset stays null.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Save {
            private Long tenantId;
            private Long accountId;
            private Long userId;
            private String loginName;
            private Date loginTime;
        }
    }
}
