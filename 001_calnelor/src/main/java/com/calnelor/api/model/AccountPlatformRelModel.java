/*
 * Holds the links between an account and an external platform identity. Save carries the account,
 * user id, platform type and platform id, and the query and status-change requests select links by
 * those same values. Each nested class is a Lombok @Data bean with no behaviour of its own.
 */
package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the accountplatformrel jobs.
 */
public class AccountPlatformRelModel {

    public static class Request {

        @Data
        public static class ChangeState {
            private String userId;
            private Integer platformType;
            private Integer status;
        }

        @Data
        public static class Query {
            private String userId;
            private Integer platformType;
            private Long accountId;
            private String platformId;
            private Integer status;
        }

        @Data
        public static class QueryByUserId {
            private Integer platformType;
        }

        @Data
        public static class Save {
            private Long accountId;
            private String userId;
            private Integer platformType;
            private String platformId;
        }
    }
}
