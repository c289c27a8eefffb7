/*
 * Defines the filter for tenant extensions by tenant, key and value, and the response shape, a
 * key-value pair with its tenant id; here Response is itself the bean, not a wrapper.
 */
package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the tenantextension jobs.
 */
public class TenantExtensionModel {

    public static class Request {

        @Data
        public static class Query {
            private Long tenantId;
            private String extensionKey;
            private String extensionValue;
        }
    }

    @Data
    public static class Response {
        private String extensionKey;
        private String extensionValue;
        private Long tenantId;
    }
}
