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
    }

    @Data
    public static class TenantUserResponse {
    }
}
