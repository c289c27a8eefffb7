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
        private Integer rangeType;
    }

    @Data
    public static class OrgUserResponse {
    }
}
