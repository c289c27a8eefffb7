package com.calnelor.event.listener;

import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.RoleUserRelModel;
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

    public AutoUnbindUserRolesEventListener(RoleUserRelDao roleUserRelDao, RoleOrgRelDao roleOrgRelDao) {
        this.roleUserRelDao = roleUserRelDao;
        this.roleOrgRelDao = roleOrgRelDao;
    }


    /**
     * After an OrgUserRel removal commits, removes the user's rels to the org's roles, on the
     * async pool in a new READ_COMMITTED transaction.
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(id = "autoUnbindUserRolesEventListener", classes = EntityPostRemoveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.OrgUserRel)",
            phase = TransactionPhase.AFTER_COMMIT)
    public void autoUnbindUserRoles(EntityPostRemoveEvent<OrgUserRel> event) {
        OrgUserRel entity = event.getSource();
        Long userId = entity.getUserId();
        Long orgId = entity.getOrgStructId();
        // Unlike binding, every role bound to the org counts, not only default-bound ones.
        List<RoleOrgRel> roleOrgRels = roleOrgRelDao.findAttributes(
                RoleOrgRelModel.Request.Query.builder()
                        .orgId(orgId)
                        .attributes(Stream.of("roleId").collect(Collectors.toSet()))
                        .build(), Sort.unsorted());
        Set<Long> roleIds = roleOrgRels.stream().map(RoleOrgRel::getRoleId).collect(Collectors.toSet());
        // No roles bound to the org means nothing to remove.
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        // Each matching user-role rel is deleted however it was created, even if another org of
        // the user also grants that role.
        List<RoleUserRel> existRoleRels = roleUserRelDao.findAll(
                RoleUserRelQueryHelper.querySpecification(
                        RoleUserRelModel.Request.Query.builder().userId(userId).roleIds(roleIds).build()),
                Sort.unsorted());
        // No matching rels means no delete call.
        if (CollectionUtils.isEmpty(existRoleRels)) {
            return;
        }
        roleUserRelDao.deleteAll(existRoleRels);
    }
}
