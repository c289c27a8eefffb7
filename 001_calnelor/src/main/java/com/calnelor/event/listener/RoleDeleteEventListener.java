/*
 * Cleans up a deleted role's relations after the transaction that removed the role has committed.
 * Org relations, then user relations, then resource set relations are each looked up by role id,
 * reduced to a set of ids, and deleted in one batch call when that set is not empty. The work runs
 * on the asyncThreadPoolExecutor pool in its own READ_COMMITTED transaction, so the publishing
 * thread does not wait. Any Exception rolls this transaction back, so a failure in a later step
 * also undoes the earlier deletions, while the role's own removal stays committed.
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
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class RoleDeleteEventListener {
    private static final Logger log = LoggerFactory.getLogger(RoleDeleteEventListener.class);

    private final RoleUserRelDao roleUserRelDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;

    public RoleDeleteEventListener(final RoleUserRelDao roleUserRelDao
            , final RoleOrgRelDao roleOrgRelDao
            , final RoleResourcesetRelDao roleResourcesetRelDao
    ) {
        this.roleUserRelDao = roleUserRelDao;
        this.roleOrgRelDao = roleOrgRelDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
    }

    /**
     * Because the method is asynchronous and returns void, an exception thrown here does not come
     * back to the code that published the event.
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(id = "deleteRoleEventListener", classes = EntityPostRemoveEvent.class
            , condition = "event.source instanceof T(com.calnelor.entity.Role)"
            , phase = TransactionPhase.AFTER_COMMIT
    )
    public void deleteRoleListener(final EntityPostRemoveEvent<Role> event) {
        Role entity = event.getSource();
        Long roleId = entity.getId();
        // A null id, or any id of 1 or below, ends the method with only a log line, so those roles
        // keep their relations.
        if(roleId == null || roleId <= 1) {
            log.info("roleId = {}, do nothing", roleId);
            return;
        }

        final List<RoleOrgRel> existOrgRels = roleOrgRelDao.findAttributes(RoleOrgRelModel.Request.Query.builder()
                .roleId(roleId)
                .attributes(Stream.of("relId").collect(Collectors.toSet()))
                .build(), Sort.unsorted());
        // Collecting into a set drops repeated ids before the batch delete.
        final Set<Long> orgRelIds = existOrgRels.stream().map(RoleOrgRel::getRelId).collect(Collectors.toSet());
        // The emptiness guard keeps an empty id set from reaching the batch delete.
        if(CollectionUtils.isNotEmpty(orgRelIds)) {
            log.info("deleting role_org_rel by relId = {}", orgRelIds);
            roleOrgRelDao.deleteAllByIdInBatch(orgRelIds);
        }
        // Unlike the org relations above, user relations are read through a specification built by
        // the query helper, and their ids are taken from getId.
        final List<RoleUserRel>  existUserRels = roleUserRelDao.findAll(RoleUserRelQueryHelper.querySpecification(RoleUserRelModel.Request.Query.builder()
                .roleId(roleId)
                .attributes(Stream.of("relId").collect(Collectors.toSet()))
                .build())
                , Sort.unsorted()
        );
        final Set<Long> userRelIds = existUserRels.stream().map(RoleUserRel::getId).collect(Collectors.toSet());
        if(CollectionUtils.isNotEmpty(userRelIds)) {
            log.info("deleting sys_role_user_rel by relId = {}", userRelIds);
            roleUserRelDao.deleteAllByIdInBatch(userRelIds);
        }

        final List<RoleResourcesetRel> existResourcesetRels = roleResourcesetRelDao.findAll(RoleResourcesetRelQueryHelper.querySpecification(RoleResourcesetRelModel.Request.Query.builder()
                        .roleId(roleId)
                        .attributes(Stream.of("id").collect(Collectors.toSet()))
                        .build()),
                Sort.unsorted()
        );
        final Set<Long> resourcesetRelIds = existResourcesetRels.stream().map(RoleResourcesetRel::getId).collect(Collectors.toSet());
        if(CollectionUtils.isNotEmpty(resourcesetRelIds)) {
            log.info("deleting sys_role_resourceset_rel by id = {}", resourcesetRelIds);
            roleResourcesetRelDao.deleteAllByIdInBatch(resourcesetRelIds);
        }
    }

}
