package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the compnayresourceset jobs.
 */
public class CompnayResourceSetModel {

    public static class Request {

        @Data
        public static class CompanyPackageBind {
            private Long tenantId;
            private Long appId;
            private Long resourceSetId;
        }
    }
}
