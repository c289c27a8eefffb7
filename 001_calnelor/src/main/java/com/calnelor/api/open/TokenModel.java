/*
 * Defines token requests and results: TokenRequest picks a user or tenant token by type with an
 * app id and secret, UserTokenRequest adds a tenant code and user login name, and
 * AccessTokenResult returns the token with an expire value.
 */
package com.calnelor.api.open;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the token jobs.
 */
public class TokenModel {

    /**
     * Inside TokenModel the simple name Enum means this holder class, so java.lang.Enum must be
     * written with its full name here.
     */
    public static class Enum {

        /**
         * The constants are lower-case, so with default name-based JSON mapping the type must be
         * sent exactly as user or tenant.
         */
        public enum TokenType {
            /** a token of a user */
            user,
            /** a token of a client (tenant level) */
            tenant
        }
    }

    public static class Request {

        @Data
        public static class TokenRequest {
            private Enum.TokenType type;
            private String appId;
            private String appSecret;
        }

        @Data
        public static class UserTokenRequest {
            private String appId;
            private String appSecret;
            private String tenantCode;
            private String userLoginName;
        }
    }

    public static class Response {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class AccessTokenResult {
            private String accessToken;
            private Long expire;
        }
    }
}
