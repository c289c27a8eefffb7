/*
 * Deletes a role's link rows to orgs, users and resource sets once the role's removal has
 * committed. Spring calls deleteRoleListener for each EntityPostRemoveEvent whose source is a
 * Role. The call comes after the publishing transaction commits, on the asyncThreadPoolExecutor
 * pool, inside a READ_COMMITTED transaction of its own. The three link tables are handled one
 * after another in the same way: look up the link ids for the role, then delete them in one batch
 * call. A failure here cannot undo the role removal, which has already committed.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.RoleResourcesetRelModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.dao.RoleOrgRelDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.event.model.EntityPostRemoveEvent;
import com.calnelor.query.RoleResourcesetRelQueryHelper;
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * @description 角色删除时，同步级联删除sys_role_org_rel, sys_role_user_rel, sys_role_resourceset_rel
 **/
@Component
public class RoleDeleteEventListener {
    private static final Logger log = LoggerFactory.getLogger(RoleDeleteEventListener.class);

    private final RoleUserRelDao roleUserRelDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;

    public RoleDeleteEventListener(RoleUserRelDao roleUserRelDao,
                                   RoleOrgRelDao roleOrgRelDao,
                                   RoleResourcesetRelDao roleResourcesetRelDao) {
        this.roleUserRelDao = roleUserRelDao;
        this.roleOrgRelDao = roleOrgRelDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
    }


    /**
     * Because the listener runs after commit and on another thread, the publisher's transaction is
     * finished. This annotation gives the cleanup its own transaction, so the three batch deletes
     * commit or roll back together.
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(
            classes = EntityPostRemoveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.Role)",
            phase = TransactionPhase.AFTER_COMMIT
    )
    public void deleteRoleListener(final EntityPostRemoveEvent<Role> event) {
        Role entity = (Role) event.getSource();
        Long roleId = entity.getId();
        // A null id and any id of 1 or below are skipped. Role id 1 only logs and returns; role id
        // 2 goes on to all three cleanups.
        if (roleId == null || roleId <= 1L) {
            log.info("roleId = {}, do nothing", roleId);
            return;
        }
/*
 delete from sys_role_org_rel where relId in
 (select relId from sys_role_org_rel where roleId = ?)
 */
        List<RoleOrgRel> existOrgRels = roleOrgRelDao.findAttributes(
                RoleOrgRelModel.Request.Query.builder()
                        .roleId(roleId)
                        .attributes(Stream.of("relId").collect(Collectors.toSet()))
                        .build(),
                Sort.unsorted()
        );
        // The ids go into a Set, so repeated rows yield each id once. Only the relId attribute is
        // asked for above, and that is the only field this mapping reads.
        Set<Long> orgRelIds = existOrgRels.stream().map(RoleOrgRel::getRelId).collect(Collectors.toSet());
        // The empty check skips the batch delete when the role has no org links, so no delete is
        // issued with an empty id list.
        if (CollectionUtils.isNotEmpty(orgRelIds)) {
            log.info("deleting role_org_rel by relId = {}", orgRelIds);
            roleOrgRelDao.deleteAllByIdInBatch(orgRelIds);
        }

/*
 delete from sys_role_user_rel where id in
 (select id from sys_role_user_rel where roleId = ?)
 */
        List<RoleUserRel> existUserRels = roleUserRelDao.findAll(
                RoleUserRelQueryHelper.querySpecification(
                        RoleUserRelModel.Request.Query.builder()
                                .roleId(roleId)
                                .attributes(Stream.of("relId").collect(Collectors.toSet()))
                                .build()
                ),
                Sort.unsorted()
        );
        // User links are removed by their own id, taken from every row the query returns for this
        // role.
        Set<Long> userRelIds = existUserRels.stream().map(RoleUserRel::getId).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(userRelIds)) {
            log.info("deleting sys_role_user_rel by relId = {}", userRelIds);
            roleUserRelDao.deleteAllByIdInBatch(userRelIds);
        }

/*
 delete from sys_role_resourceset_rel where id in
 (select id from sys_role_resourceset_rel where roleId = ?)
 */
        List<RoleResourcesetRel> existResourcesetRels = roleResourcesetRelDao.findAll(
                RoleResourcesetRelQueryHelper.querySpecification(
                        RoleResourcesetRelModel.Request.Query.builder()
                                .roleId(roleId)
                                .attributes(Stream.of("id").collect(Collectors.toSet()))
                                .build()
                ),
                Sort.unsorted()
        );
        // Resource-set links follow the same pattern. Each block runs only after the previous one
        // completes, so an exception in an earlier block stops the later ones and rolls back every
        // delete made so far.
        Set<Long> resourcesetRelIds = existResourcesetRels.stream().map(RoleResourcesetRel::getId).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(resourcesetRelIds)) {
            log.info("deleting sys_role_resourceset_rel by id = {}", resourcesetRelIds);
            roleResourcesetRelDao.deleteAllByIdInBatch(resourcesetRelIds);
        }
    }
}
