/*
 * Defines service API requests: binding resources, querying by route, app, name, URL, method and
 * status, and the save and update bodies. Save and Update embed BindResources, so one call can
 * also bind resources, and requestMethod uses Spring's RequestMethod enum.
 */
package com.calnelor.api.model;

import java.util.List;
import lombok.Data;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Request and response models of the serviceapi jobs.
 */
public class ServiceApiModel {

    public static class Request {

        @Data
        public static class BindResources {
            private List<Long> resourceIds;
            /**
             * Primitive, so a body without overwrite binds as false.
             */
            private boolean overwrite;
        }

        @Data
        public static class Query {
            private Long routeId;
            private Long tenantId;
            private Long serviceApiId;
            private Long appId;
            private String serviceApiName;
            private String serviceApiUrl;
            private RequestMethod requestMethod;
            private Integer status;
            private Long resourceId;
        }

        @Data
        public static class Save {
            private BindResources bindResources;
            private Long appId;
            private Long routeId;
            private RequestMethod requestMethod;
            /**
             * Set either directly or through setSkipAuth; both write this field, so whichever call
             * comes last wins.
             */
            private Boolean skipAuthentication;
            private Boolean skipAuthorization;
            private Integer status;
            private String serviceApiName;
            private String serviceApiPath;
            private String serviceApiUrl;

            /**
             * A setter alias with no matching getter, so skipAuth is a write-only name for
             * skipAuthentication.
             */
            public void setSkipAuth(Boolean skipAuth) {
                this.skipAuthentication = skipAuth;
            }

            /**
             * Same alias pattern: setSkipCheck writes skipAuthorization.
             */
            public void setSkipCheck(Boolean skipCheck) {
                this.skipAuthorization = skipCheck;
            }
        }

        @Data
        public static class Update {
            private String serviceApiName;
            private String serviceApiPath;
            private String serviceApiUrl;
            private BindResources bindResources;
        }
    }
}
