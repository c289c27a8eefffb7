/*
 * Holds a tenant id, a set of org ids and a start time as one event value, built either through
 * the Lombok builder or through the empty constructor plus setters.
 */
package com.calnelor.event.model;

import lombok.Builder;

import java.util.Set;

public class AutoBindOrgsUserEvent {

    private Long tenantId;
    private Set<Long> orgIds;
    /**
     * This is a primitive long, so it holds 0 rather than null when neither the builder nor the
     * setter gives it a value.
     */
    private long startTime;

    @Builder
    public AutoBindOrgsUserEvent(Long tenantId, Set<Long> orgIds, long startTime) {
        this.tenantId = tenantId;
        this.orgIds = orgIds;
        this.startTime = startTime;
    }

    public AutoBindOrgsUserEvent() {
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public long getStartTime() {
        return startTime;
    }
}
