/*
 * Keeps role-user links in step with an org's default-bind flag for a role. roleOrgChangeListener
 * handles each EntityPostSaveEvent whose source is a RoleOrgDefaultBindUserChanged. It runs after
 * the publisher's transaction commits, which is the default phase of a transactional listener, in
 * a new READ_COMMITTED transaction. A DELETE revision removes the role. Otherwise the flag chooses
 * between linking org users who lack a link and removing the links of org users.
 */
package com.calnelor.event.listener;

import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.event.dto.RoleOrgDefaultBindUserChanged;
import com.calnelor.event.model.EntityPostSaveEvent;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class RoleOrgChangedEventListener {
    private static final Logger log = LoggerFactory.getLogger(RoleOrgChangedEventListener.class);

    private final RoleUserRelDao roleUserRelDao;
    private final OrgUserRelDao orgUserRelDao;
    private final OrgStructDao orgStructDao;
    private final RoleDao roleDao;

    public RoleOrgChangedEventListener(RoleUserRelDao roleUserRelDao,
                                       OrgUserRelDao orgUserRelDao, OrgStructDao orgStructDao, RoleDao roleDao) {
        this.roleUserRelDao = roleUserRelDao;
        this.orgUserRelDao = orgUserRelDao;
        this.orgStructDao = orgStructDao;
        this.roleDao = roleDao;
    }


    /**
     * REQUIRES_NEW is what lets this after-commit listener write. The publisher's transaction has
     * already committed, so the inserts and deletes below need a fresh one.
     */
    @Transactional(
            rollbackFor = Exception.class,
            propagation = Propagation.REQUIRES_NEW,
            isolation = Isolation.READ_COMMITTED
    )
    @TransactionalEventListener(
            classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.event.dto.RoleOrgDefaultBindUserChanged)"
    )
    public void roleOrgChangeListener(final EntityPostSaveEvent<RoleOrgDefaultBindUserChanged> event) {
        RoleOrgDefaultBindUserChanged defaultBindUserChanged = (RoleOrgDefaultBindUserChanged) event.getSource();
        long orgId = defaultBindUserChanged.getOrgId();
        long roleId = defaultBindUserChanged.getRoleId();
        // The tenant id is looked up before the revision check, so it is fetched even for a DELETE
        // revision. It is stamped on each new link below.
        long tenantId = orgStructDao.findTenantIdByOrgId(orgId);
        boolean isDefaultBindUser = defaultBindUserChanged.isDefaultBindUser();

        // On a DELETE revision the role itself is removed, and nothing below runs.
        if (RevisionMetadata.RevisionType.DELETE.equals(event.getRevisionType())) {
            roleDao.deleteById(roleId);
            return;
        }

        if (isDefaultBindUser) {
            /**
             * 把该组织下所有的用户绑定到该角色下
             */
            List<OrgUserRel> orgUserRels = orgUserRelDao.findByOrgId(orgId);
            List<RoleUserRel> existUserRels = roleUserRelDao.findByRoleId(roleId);
            Set<Long> existUserIds = existUserRels.stream().map(RoleUserRel::getUserId).collect(Collectors.toSet());
            // Only org users with no link to this role are kept, and the set drops repeats: org
            // users 1, 2 and 3, with a role link already for 2, give new links for 1 and 3.
            Set<Long> bindingUserIds = orgUserRels.stream().map(OrgUserRel::getUserId)
                                                  .filter(userId -> existUserIds.stream().noneMatch(existUserId -> existUserId.equals(userId)))
                                                  .collect(Collectors.toSet());
            // 保存与角色绑定的用户的关系
            List<RoleUserRel> bindRoleUserRels = bindingUserIds.stream().map(bindingUserId -> {
                final RoleUserRel bindRoleUserRel = new RoleUserRel();
                bindRoleUserRel.setRoleId(roleId);
                bindRoleUserRel.setUserId(bindingUserId);
                bindRoleUserRel.setTenantId(tenantId);
                return bindRoleUserRel;
            }).collect(Collectors.toList());

            // saveAllAndFlush writes the new rows at once. When every org user is already linked,
            // the list is empty and nothing is inserted.
            roleUserRelDao.saveAllAndFlush(bindRoleUserRels);
        } else {
            // This removes only the role links of users in this org.
            Set<Long> orgUserIds = orgUserRelDao.findByOrgId(orgId).stream().map(OrgUserRel::getUserId).collect(Collectors.toSet());
            // Links are matched by user id alone, however they were first made: with role links
            // for users 2 and 5 and org users 1 and 2, only the link for user 2 is deleted.
            List<RoleUserRel> userRels = roleUserRelDao.findByRoleId(roleId).stream()
                                                       .filter(userRel -> orgUserIds.contains(userRel.getUserId()))
                                                       .collect(Collectors.toList());
            roleUserRelDao.deleteAll(userRels);
        }
    }
}
