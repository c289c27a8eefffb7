/*
 * Holds the query and save shapes for applications, as Lombok @Data beans.
 */
package com.calnelor.api.model;

import javax.validation.constraints.NotBlank;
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
            @NotBlank(message = "应用名称不能为空")
            private String appName;
            private String appCode;
            private String appDesc;
            private Integer status;
        }
    }
}
