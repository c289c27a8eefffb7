/*
 * Gives a user the default roles of an organization once the user's binding to that org has
 * committed. The org's role links flagged for default binding supply the role ids. Rels the user
 * already holds for those roles are left alone. A new rel carrying the org's tenant id is saved
 * for each missing role.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleOrgRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.event.model.AutoBindUserRoleEvent;
import com.calnelor.query.RoleUserRelQueryHelper;

import java.util.HashSet;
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
 * Class Name: AutoBindUserRolesEventListener
 *
 */
@Component
public class AutoBindUserRolesEventListener {
    private static final Logger log = LoggerFactory.getLogger(AutoBindUserRolesEventListener.class);
    private final RoleUserRelDao roleUserRelDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final OrgStructDao orgStructDao;

    public AutoBindUserRolesEventListener(RoleUserRelDao roleUserRelDao, RoleOrgRelDao roleOrgRelDao, OrgStructDao orgStructDao) {
        this.roleUserRelDao = roleUserRelDao;
        this.roleOrgRelDao = roleOrgRelDao;
        this.orgStructDao = orgStructDao;
    }


    /**
     * Runs on the async pool after the publisher commits. It opens its own READ_COMMITTED
     * transaction, so it reads the binding the publisher just committed and can write its own
     * rels.
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(id = "autoBindUserRolesEventListener", classes = AutoBindUserRoleEvent.class, phase = TransactionPhase.AFTER_COMMIT)
    public void autoBindUserRoles(AutoBindUserRoleEvent event) {
        Long userId = event.getUserId();
        Long orgId = event.getOrgId();
        // The tenant is taken from the org and stamped on every new rel.
        Long tenantId = orgStructDao.findTenantIdByOrgId(orgId);
        // Only the roleId column is loaded from the org's default-bind role links.
        List<RoleOrgRel> roleOrgRels = roleOrgRelDao.findAttributes(
                RoleOrgRelModel.Request.Query.builder()
                        .orgId(orgId)
                        .defaultBindUser(Boolean.TRUE)
                        .attributes(Stream.of("roleId").collect(Collectors.toSet()))
                        .build(), Sort.unsorted());
        Set<Long> roleIds = roleOrgRels.stream().map(RoleOrgRel::getRoleId).collect(Collectors.toSet());
        List<RoleUserRel> existRoleRels = roleUserRelDao.findAll(
                RoleUserRelQueryHelper.querySpecification(
                        RoleUserRelModel.Request.Query.builder().userId(userId).roleIds(roleIds).build()),
                Sort.unsorted());
        Set<RoleUserRel> roleUserRelSet = new HashSet<>();
        // Both branches build the same set: roles the user lacks. For example, org roles {1, 2, 3}
        // with an existing rel for role 2 create rels for roles 1 and 3.
        if (CollectionUtils.isEmpty(existRoleRels)) {
            roleIds.forEach(id -> {
                RoleUserRel roleUserRel = new RoleUserRel();
                roleUserRel.setUserId(userId);
                roleUserRel.setRoleId(id);
                roleUserRel.setTenantId(tenantId);
                roleUserRelSet.add(roleUserRel);
            });
        } else {
            roleIds.stream().filter(id -> existRoleRels.stream()
                            .noneMatch(roleUserRel -> roleUserRel.getRoleId().equals(id)))
                    .forEach(roleId -> {
                        RoleUserRel roleUserRel = new RoleUserRel();
                        roleUserRel.setUserId(userId);
                        roleUserRel.setRoleId(roleId);
                        roleUserRel.setTenantId(tenantId);
                        roleUserRelSet.add(roleUserRel);
                    });
        }
        // When the user already holds every role, nothing is saved.
        if (CollectionUtils.isNotEmpty(roleUserRelSet)) {
            roleUserRelDao.saveAll(roleUserRelSet);
        }
    }
}
