/*
 * Defines the SSO configuration requests. JwtCreate, Oauth2Create and SamlCreate extend Save,
 * which has no fields, and SamlSave has none either, so all five carry no data; only Query and
 * Update hold fields.
 */
package com.calnelor.api.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request and response models of the ssoconf jobs.
 */
public class SsoConfModel {

    public static class Request {

        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class JwtCreate extends Save {
        }

        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Oauth2Create extends Save {
        }

        @Data
        public static class Query {
            /**
             * tenantId and tenantCode are separate filters, and nothing here checks that they name
             * the same tenant.
             */
            private Long tenantId;
            private String tenantCode;
            private Integer status;
        }

        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class SamlCreate extends Save {
        }

        @Data
        public static class SamlSave {
        }

        @Data
        public static class Save {
        }

        @Data
        public static class Update {
            private Long id;
        }
    }
}
