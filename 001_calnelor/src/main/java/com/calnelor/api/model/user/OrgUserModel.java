package com.calnelor.api.model.user;

import java.util.Date;
import lombok.Data;

/**
 * Request and response models of the orguser jobs.
 */
public class OrgUserModel {

    @Data
    public static class OrgUserComplexRequest {
        private Integer rangeType;
        private Date createdDateBegin;
        private Date createdDateEnd;
        private Integer queryType;
        private String orgCode;
        private String orgName;
        private Long orgId;
    }

    @Data
    public static class OrgUserRequest {
        private Long orgId;
        private Integer rangeType;
    }

    /**
     * The user's main information, as OrgUserDTO carries it (Lombok takes the accessors of
     * userName and username for one another, so both pairs are written out).
     */
    @Data
    public static class OrgUserResponse {
        private Long userId;
        private Long accountId;
        private Long tenantId;
        private String userCode;
        private String userName;
        private String username;
        private String telPhone;
        private String email;
        private Integer status;
        private Long orgId;
        private String orgCode;
        private String orgName;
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
