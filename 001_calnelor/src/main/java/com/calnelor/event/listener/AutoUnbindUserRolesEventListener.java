/*
 * Withdraws default role grants when a user leaves an organization. Once an OrgUserRel removal
 * commits, the org's default-bind roles are collected and trimmed of those the user's remaining
 * orgs also bind by default. The user's rels for the roles left are then deleted. For example, org
 * roles {1, 2} with role 2 still bound by another of the user's orgs removes only the rel for role
 * 1.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleOrgRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.event.model.EntityPostRemoveEvent;
import com.calnelor.query.RoleUserRelQueryHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Class Name: AutoUnbindUserRolesEventListener
 *
 */
@Component
public class AutoUnbindUserRolesEventListener {
    private static final Logger log = LoggerFactory.getLogger(AutoUnbindUserRolesEventListener.class);
    private final RoleUserRelDao roleUserRelDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final OrgUserRelDao orgUserRelDao;

    public AutoUnbindUserRolesEventListener(RoleUserRelDao roleUserRelDao, RoleOrgRelDao roleOrgRelDao, OrgUserRelDao orgUserRelDao) {
        this.roleUserRelDao = roleUserRelDao;
        this.roleOrgRelDao = roleOrgRelDao;
        this.orgUserRelDao = orgUserRelDao;
    }


    /**
     * After an OrgUserRel removal commits, removes the user's rels to the org's default roles, on the
     * async pool in a new READ_COMMITTED transaction.
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(id = "autoUnbindUserRolesEventListener", classes = EntityPostRemoveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.OrgUserRel)",
            phase = TransactionPhase.AFTER_COMMIT)
    public void autoUnbindUserRoles(EntityPostRemoveEvent<OrgUserRel> event) {
        // Only the removed rel's user id and org id are read; they drive every query below.
        OrgUserRel entity = event.getSource();
        Long userId = entity.getUserId();
        Long orgId = entity.getOrgStructId();
        // As in binding, only the roles that the org binds to its users by default count.
        List<RoleOrgRel> roleOrgRels = roleOrgRelDao.findAttributes(
                RoleOrgRelModel.Request.Query.builder()
                        .orgId(orgId)
                        .defaultBindUser(Boolean.TRUE)
                        .attributes(Stream.of("roleId").collect(Collectors.toSet()))
                        .build(), Sort.unsorted());
        Set<Long> roleIds = roleOrgRels.stream().map(RoleOrgRel::getRoleId).collect(Collectors.toSet());
        // A role that another org of the user still binds by default stays.
        Set<Long> otherOrgIds = orgUserRelDao.findOrgIdsByUserId(userId);
        // The removed rel is already committed and invisible to this READ_COMMITTED transaction,
        // so the org reappears here only if another rel still links the user to it. The trim is
        // skipped when the user has no other orgs or the org has no default roles.
        if (CollectionUtils.isNotEmpty(otherOrgIds) && CollectionUtils.isNotEmpty(roleIds)) {
            roleOrgRelDao.findAttributes(RoleOrgRelModel.Request.Query.builder()
                    .orgIds(otherOrgIds)
                    .defaultBindUser(Boolean.TRUE)
                    .attributes(Stream.of("roleId").collect(Collectors.toSet()))
                    .build(), Sort.unsorted()).forEach(rel -> roleIds.remove(rel.getRoleId()));
        }
        // No such roles left means nothing to remove.
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        // Each matching user-role rel is deleted however it was created.
        List<RoleUserRel> existRoleRels = roleUserRelDao.findAll(
                RoleUserRelQueryHelper.querySpecification(
                        RoleUserRelModel.Request.Query.builder().userId(userId).roleIds(roleIds).build()),
                Sort.unsorted());
        // Returns quietly when the user holds none of the roles left.
        if (CollectionUtils.isEmpty(existRoleRels)) {
            return;
        }
        roleUserRelDao.deleteAll(existRoleRels);
    }
}
