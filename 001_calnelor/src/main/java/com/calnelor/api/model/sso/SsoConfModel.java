/*
 * Holds SSO configuration bodies: a builder query by tenant id, tenant code and status, a Save
 * whose tenant, status, name and protocol type are required, and an Update that requires only
 * status.
 */
package com.calnelor.api.model.sso;

import com.calnelor.enums.SSOProtocolTypeEnum;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the ssoconf jobs.
 */
public class SsoConfModel {

    public static class Request {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private String tenantCode;
            private Integer status;
        }

        @Data
        public static class Save {
            @NotNull
            private Long tenantId;
            @NotNull
            private Integer status;
            @NotBlank
            private String name;
            @NotNull
            private SSOProtocolTypeEnum protocolType;
            private String authorizeUrl;
            private String userInfoUrl;
            private String loginOffUrl;
        }

        /**
         * Update has no tenantId or protocolType field, so a body cannot set either; the three
         * URLs may be left null.
         */
        @Data
        public static class Update {
            private String name;
            @NotNull
            private Integer status;
            private String authorizeUrl;
            private String userInfoUrl;
            private String loginOffUrl;
        }
    }
}
