/*
 * Stand-in for the audit trail starter's TrailInfo (outside code): who did an action and from where.
 */
package com.calnelor.action.trail.core.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TrailInfo {

    private String traceId;
    private Long tenantId;
    private Long userId;
    private String userName;
    private String clientId;
    private String ip;
    private String uri;
    private String method;
}
