package com.calnelor.event.model;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * 描述: 用于处理组织和用户的自动关联.
 */
@Builder
@Getter
@Setter
public class AutoBindOrgUser {
    
    /**
     * 多租户编号.
     */
    private Long tenantId;
    
    /**
     * 组织编号.
     */
    private Long orgId;
    
    /**
     * 起始时间.
     */
    private long startTime;
}
