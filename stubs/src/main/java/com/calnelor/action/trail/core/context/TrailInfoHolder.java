/*
 * Stand-in for the audit trail starter's TrailInfoHolder (outside code): the trail info of the
 * current thread.
 */
package com.calnelor.action.trail.core.context;

import com.calnelor.action.trail.core.domain.TrailInfo;

public final class TrailInfoHolder {

    private static final ThreadLocal<TrailInfo> HOLDER = new InheritableThreadLocal<>();

    private TrailInfoHolder() {
    }

    public static void put(TrailInfo trailInfo) {
        HOLDER.set(trailInfo);
    }

    public static TrailInfo get() {
        return HOLDER.get();
    }

    public static void clear() {
        HOLDER.remove();
    }
}
