package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the settleflow jobs.
 */
public class SettleFlowModel {

    public static class Request {

        @Data
        public static class Query {
            private Long tenantId;
            private String flowCode;
        }
    }
}
