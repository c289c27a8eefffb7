/*
 * After an OrgUserRel removal commits, takes away from the user the roles that the removed org
 * binds to users by default. Roles that any other org of the user also binds by default are kept.
 * Example: the removed org defaults to roles {3,5} and another org of the user defaults to {5}, so
 * only role 3 is removed. The work runs on the async pool in its own READ_COMMITTED transaction,
 * after the removal has committed.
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

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Slf4j
@Component
public class AutoUnbindUserRolesEventListener {

    private final RoleUserRelDao roleUserRelDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final OrgUserRelDao orgUserRelDao;

    public AutoUnbindUserRolesEventListener(RoleUserRelDao roleUserRelDao, RoleOrgRelDao roleOrgRelDao, OrgUserRelDao orgUserRelDao) {
        this.roleUserRelDao = roleUserRelDao;
        this.roleOrgRelDao = roleOrgRelDao;
        this.orgUserRelDao = orgUserRelDao;
    }

    /**
     * 移除组织后给绑定用户移出必须绑定的角色
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(classes = EntityPostRemoveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.OrgUserRel)",
            phase = TransactionPhase.AFTER_COMMIT)
    public void autoUnbindUserRoles(EntityPostRemoveEvent<OrgUserRel> event) {
        // The listener condition guarantees that the source is the removed OrgUserRel; only its
        // user and org ids are read.
        OrgUserRel entity = event.getSource();
        Long userId = entity.getUserId();
        Long orgId = entity.getOrgStructId();
        //找到组织上所有默认绑定用户的角色
        List<RoleOrgRel> roleOrgRels = roleOrgRelDao.findAttributes(RoleOrgRelModel.Request.Query.builder()
                .orgId(orgId)
                .defaultBindUser(Boolean.TRUE).attributes(Stream.of("roleId").collect(Collectors.toSet()))
                .build(), Sort.unsorted());
        // This set is narrowed in place by the other-org check below, so it must stay a local,
        // mutable copy.
        Set<Long> roleIds = roleOrgRels.stream()
                .map(RoleOrgRel::getRoleId)
                .collect(Collectors.toSet());
        // A role that another org of the user still binds by default stays.
        Set<Long> otherOrgIds = orgUserRelDao.findOrgIdsByUserId(userId);
        // The second role query is skipped when the user has no other org or the removed org had
        // no default roles.
        if (CollectionUtils.isNotEmpty(otherOrgIds) && CollectionUtils.isNotEmpty(roleIds)) {
            roleOrgRelDao.findAttributes(RoleOrgRelModel.Request.Query.builder()
                    .orgIds(otherOrgIds)
                    .defaultBindUser(Boolean.TRUE).attributes(Stream.of("roleId").collect(Collectors.toSet()))
                    .build(), Sort.unsorted()).forEach(rel -> roleIds.remove(rel.getRoleId()));
        }
        // Stops before the lookup when no default role is left to remove, so an empty role set never
        // reaches the query.
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        // Only the user's bindings to the remaining role ids are loaded, so roles granted by other
        // means are left alone.
        List<RoleUserRel> existRoleRels = roleUserRelDao.findAll(RoleUserRelQueryHelper.querySpecification(
                RoleUserRelModel.Request.Query.builder()
                        .userId(userId).roleIds(roleIds)
                        .build()
        ), Sort.unsorted());
        if (!CollectionUtils.isEmpty(existRoleRels)) {
            // Deletion is keyed on user and role ids only; roles that another org of the user binds
            // by default were taken out of the ids above.
            roleUserRelDao.deleteAll(existRoleRels);
        }
    }

}
