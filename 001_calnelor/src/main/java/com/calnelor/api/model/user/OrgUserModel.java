/*
 * Gives the org-user lookup three shapes: a complex request with a required query type, an org by
 * id, code or name, and a created-date range; a simple request by org id and range type; and a
 * response that is OrgUserDTO unchanged.
 */
package com.calnelor.api.model.user;

import com.calnelor.dto.user.OrgUserDTO;
import java.util.Date;
import javax.validation.constraints.NotNull;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request and response models of the orguser jobs.
 */
public class OrgUserModel {

    @Data
    public static class OrgUserComplexRequest {
        private Integer rangeType;
        private Date createdDateBegin;
        private Date createdDateEnd;
        @NotNull(message = "查询类型不能为空")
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
     * The user's main information, as OrgUserDTO carries it.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class OrgUserResponse extends OrgUserDTO {
    }
}
