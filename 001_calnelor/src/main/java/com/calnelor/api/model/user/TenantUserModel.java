/*
 * Mirrors the org-user models at tenant level: a complex request with a required query type,
 * tenant name, code or id and a created-date range, a request by tenant id, and a response that is
 * TenantUserDTO with no added fields.
 */
package com.calnelor.api.model.user;

import com.calnelor.dto.user.TenantUserDTO;
import java.util.Date;
import javax.validation.constraints.NotNull;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request and response models of the tenantuser jobs.
 */
public class TenantUserModel {

    @Data
    public static class TenantUserComplexRequest {
        @NotNull(message = "查询类型不能为空")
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
    @EqualsAndHashCode(callSuper = true)
    public static class TenantUserResponse extends TenantUserDTO {
    }
}
