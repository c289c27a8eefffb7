package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the companyextension jobs.
 */
public class CompanyExtensionModel {

    public static class Request {

        @Data
        public static class Query {
            private Long companyId;
            private String extensionKey;
            private String extensionValue;
        }
    }
}
