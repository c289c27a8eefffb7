package com.calnelor.api.model.user;

import java.util.Date;
import lombok.Data;

/**
 * Request and response models of the tenantuser jobs.
 */
public class TenantUserModel {

    @Data
    public static class TenantUserComplexRequest {
        private Integer queryType;
        private String tenantName;
        private String tenantCode;
        private Long tenantId;
        private Date createdDateBegin;
        private Date createdDateEnd;
    }

    @Data
    public static class TenantUserRequest {
        private Long tenantId;
    }

    @Data
    public static class TenantUserResponse {
        private Long userId;
        private Long accountId;
        private Long tenantId;
        private String tenantCode;
        private String tenantName;
        private String userCode;
        private String userName;
        /**
         * Login name of the account; written out beside userName, as in TenantUserDTO.
         */
        private String username;
        private String telPhone;
        private String email;
        private Integer status;
        private Date createTime;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }
}
