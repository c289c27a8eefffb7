/*
 * Adds the users of a virtual node's related org structs to that node. It reads the node's struct
 * relations for the tenant, collects the users of each struct, drops those the node already holds
 * and batch-saves the rest as plain members. It only adds bindings: a user who has left every
 * struct keeps the binding they have.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.OrgVirtualOrgStructRelDao;
import com.calnelor.dao.OrgVirtualUserRelDao;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.OrgVirtualNodeUserRel;
import com.calnelor.entity.OrgVirtualOrgStructRel;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Binds users to a virtual org node: the users of the org structs related to the node become
 * members of it.
 */
@Service
public class WrapperOrgVirtualNodeUserService {

    private static final Logger log = LoggerFactory.getLogger(WrapperOrgVirtualNodeUserService.class);

    private final OrgVirtualOrgStructRelDao orgVirtualOrgStructRelDao;
    private final OrgUserRelDao orgUserRelDao;
    private final OrgVirtualUserRelDao orgVirtualUserRelDao;

    public WrapperOrgVirtualNodeUserService(OrgVirtualOrgStructRelDao orgVirtualOrgStructRelDao,
                                            OrgUserRelDao orgUserRelDao,
                                            OrgVirtualUserRelDao orgVirtualUserRelDao) {
        this.orgVirtualOrgStructRelDao = orgVirtualOrgStructRelDao;
        this.orgUserRelDao = orgUserRelDao;
        this.orgVirtualUserRelDao = orgVirtualUserRelDao;
    }

    /**
     * Users already bound to the node keep their binding (and flags).
     */
    @Transactional(rollbackFor = Exception.class)
    public void autoBindUsers(long tenantId, long nodeId) {
        List<OrgVirtualOrgStructRel> rels = orgVirtualOrgStructRelDao.findByTenantIdAndOrgVirtualNodeId(tenantId, nodeId);
        // A LinkedHashSet drops a user found in two structs and keeps the order in which users
        // were first seen.
        Set<Long> userIds = new LinkedHashSet<>();
        for (OrgVirtualOrgStructRel rel : rels) {
            orgUserRelDao.findByOrgId(rel.getOrgStructId()).stream()
                    .map(OrgUserRel::getUserId)
                    .filter(Objects::nonNull)
                    .forEach(userIds::add);
        }
        // Existing bindings are read by node id alone, without the tenant filter used for the
        // structs.
        Set<Long> boundUserIds = orgVirtualUserRelDao.findByOrgVirtualNodeId(nodeId).stream()
                .map(OrgVirtualNodeUserRel::getUserId)
                .collect(Collectors.toSet());
        // All new rows made in one call share one timestamp.
        Date now = new Date();
        // Example: structs with users {1,2} and {2,3}, and a node already holding 3, give new rows
        // for users 1 and 2 only.
        List<OrgVirtualNodeUserRel> newRels = userIds.stream()
                .filter(userId -> !boundUserIds.contains(userId))
                .map(userId -> {
                    OrgVirtualNodeUserRel rel = new OrgVirtualNodeUserRel();
                    rel.setTenantId(tenantId);
                    rel.setOrgVirtualNodeId(nodeId);
                    rel.setUserId(userId);
                    // New members start with the admin and control flags at 0; rows that already
                    // exist are not touched, so their flags stay.
                    rel.setAdminFlag(0);
                    rel.setControlFlag(0);
                    rel.setCreateTime(now);
                    return rel;
                })
                .collect(Collectors.toList());
        // An empty list skips the batch call, and the log then reports 0.
        if (!newRels.isEmpty()) {
            orgVirtualUserRelDao.saveBatch(newRels);
        }
        log.info("autoBindUsers tenantId:{}, nodeId:{}, bound {} users", tenantId, nodeId, newRels.size());
    }
}
