package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the settleflowpackage jobs.
 */
public class SettleFlowPackageModel {

    public static class Request {

        @Data
        public static class Query {
            private Long flowId;
            private Long packageId;
        }
    }
}
