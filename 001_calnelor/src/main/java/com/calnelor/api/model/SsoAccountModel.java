package com.calnelor.api.model;

import lombok.Data;

/**
 * Request and response models of the ssoaccount jobs.
 */
public class SsoAccountModel {

    public static class Request {

        @Data
        public static class Save {
            private String telPhone;
            private String email;
            private String username;
            private String password;
        }
    }
}
