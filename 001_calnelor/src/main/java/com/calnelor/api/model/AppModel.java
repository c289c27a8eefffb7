package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the app jobs.
 */
public class AppModel {

    public static class Request {

        @Data
        public static class Query {
            private Long appId;
            private String appName;
            private String appCode;
            private Integer status;
        }

        @Data
        public static class Save {
            private String appName;
            private String appCode;
            private String appDesc;
            private Integer status;
        }
    }
}
