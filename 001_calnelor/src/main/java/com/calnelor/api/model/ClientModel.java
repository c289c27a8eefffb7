/*
 * Holds the request and response beans for clients tied to an app and a user. Save and Response
 * carry the same client fields and a list of tenant ids. Response adds the row id and the create
 * and update times.
 */
package com.calnelor.api.model;

import java.util.Date;
import java.util.List;
import java.util.Set;
import lombok.Data;

/**
 * Request and response models of the client jobs.
 */
public class ClientModel {

    public static class Request {

        @Data
        public static class Query {
            private Long appId;
            private String clientId;
            private String clientName;
            private Long userId;
        }

        @Data
        public static class Save {
            private String clientId;
            private String clientName;
            private Long appId;
            private Long userId;
            private Boolean status;
            /**
             * tenantIds is a List, so repeated ids are kept as sent.
             */
            private List<Long> tenantIds;
        }
    }

    @Data
    public static class Response {
        private Long id;
        private String clientId;
        private String clientName;
        private Long appId;
        private Long userId;
        private Boolean status;
        private Date createTime;
        private Date updateTime;
        private List<Long> tenantIds;
    }
}
