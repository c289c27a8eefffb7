package com.calnelor.api.model.cloudshell;

import lombok.Data;

/**
 * Request and response models of the user jobs.
 */
public class UserModel {

    public static class Response {

        @Data
        public static class SelfUserDTO {
        }
    }
}
