/*
 * After a role-org binding change is committed, keeps the role's user relations in line with the
 * org's users. For a DELETE revision it deletes the role and stops. Otherwise it either creates a
 * relation for each org user not yet bound to the role, when default binding is on, or removes the
 * role's relations whose user belongs to the org. The listener runs in the default after-commit
 * phase on the publishing thread, and REQUIRES_NEW gives its writes a fresh READ_COMMITTED
 * transaction of their own.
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

    public RoleOrgChangedEventListener(final RoleUserRelDao roleUserRelDao
            , final OrgUserRelDao orgUserRelDao
            , final OrgStructDao orgStructDao
            , final RoleDao roleDao
    ) {
        this.roleUserRelDao = roleUserRelDao;
        this.orgUserRelDao = orgUserRelDao;
        this.orgStructDao = orgStructDao;
        this.roleDao = roleDao;
    }

    /**
     * With rollbackFor set to Exception, checked exceptions roll back the new transaction too, not
     * only runtime ones.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(id = "roleOrgChangeEventListener", classes = EntityPostSaveEvent.class
            , condition = "event.source instanceof T(com.calnelor.event.dto.RoleOrgDefaultBindUserChanged)")
    public void roleOrgChangeListener(final EntityPostSaveEvent<RoleOrgDefaultBindUserChanged> event) {
        final RoleOrgDefaultBindUserChanged defaultBindUserChanged = event.getSource();
        long orgId = defaultBindUserChanged.getOrgId();
        long roleId = defaultBindUserChanged.getRoleId();
        // The tenant lookup runs before the revision type check, so it is made even for DELETE
        // revisions, though its value is only used for new relations.
        long tenantId = orgStructDao.findTenantIdByOrgId(orgId);
        boolean isDefaultBindUser = defaultBindUserChanged.isDefaultBindUser();
        // A DELETE revision removes the role, and the binding step below is skipped.
        if(RevisionMetadata.RevisionType.DELETE.equals(event.getRevisionType())) {
            roleDao.deleteById(roleId);
            return;
        }
        if(isDefaultBindUser) {
            List<OrgUserRel> orgUserRels = orgUserRelDao.findByOrgId(orgId);
            List<RoleUserRel> existUserRels = roleUserRelDao.findByRoleId(roleId);
            Set<Long> existUserIds = existUserRels.stream().map(RoleUserRel::getUserId).collect(Collectors.toSet());

            // Example: org users {1, 2, 3} and role users {2, 5} give binding ids {1, 3}, so two
            // relations are saved and user 5 is left as it is. The set also keeps a user listed
            // twice in the org from being bound twice.
            Set<Long> bindingUserIds = orgUserRels.stream().map(OrgUserRel::getUserId)
                    .filter(userId -> existUserIds.stream().noneMatch(existUserId -> existUserId.equals(userId)))
                    .collect(Collectors.toSet());

            List<RoleUserRel> bindRoleUserRels = bindingUserIds.stream().map(bindingUserId -> {
                RoleUserRel bindRoleUserRel = new RoleUserRel();
                bindRoleUserRel.setRoleId(roleId);
                bindRoleUserRel.setUserId(bindingUserId);
                bindRoleUserRel.setTenantId(tenantId);

                return bindRoleUserRel;
            }).collect(Collectors.toList());

            // With no user left to bind, an empty list is passed here.
            roleUserRelDao.saveAll(bindRoleUserRels);
        } else {
            // Turning default binding off removes the role's relations of this org's users only.
            Set<Long> orgUserIds = orgUserRelDao.findByOrgId(orgId).stream().map(OrgUserRel::getUserId).collect(Collectors.toSet());
            // Example: org users {1, 3} and role relations for users {2, 3} delete only the
            // relation of user 3, whatever created that relation.
            List<RoleUserRel> userRels = roleUserRelDao.findByRoleId(roleId).stream()
                    .filter(userRel -> orgUserIds.contains(userRel.getUserId()))
                    .collect(Collectors.toList());
            roleUserRelDao.deleteAll(userRels);
        }
    }

}
