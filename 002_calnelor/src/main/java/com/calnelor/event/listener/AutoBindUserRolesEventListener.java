/*
 * After a saved OrgUserRel commits, gives the user every role that the org marks as bound to users
 * by default, skipping roles the user already holds. It runs on the async pool in its own
 * READ_COMMITTED transaction, so it reads the committed relation. It makes one query for the org's
 * default roles and one for the user's matching role bindings, then saves the missing role
 * bindings in one batch.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.dao.RoleOrgRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.query.RoleUserRelQueryHelper;

import java.util.HashSet;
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
public class AutoBindUserRolesEventListener {

    private final RoleUserRelDao roleUserRelDao;
    private final RoleOrgRelDao roleOrgRelDao;

    public AutoBindUserRolesEventListener(RoleUserRelDao roleUserRelDao, RoleOrgRelDao roleOrgRelDao) {
        this.roleUserRelDao = roleUserRelDao;
        this.roleOrgRelDao = roleOrgRelDao;
    }

    /**
     * 用户绑定组织成功后给该用户绑定组织上必须绑定的角色
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.OrgUserRel)",
            phase = TransactionPhase.AFTER_COMMIT)
    public void autoBindUserRoles(EntityPostSaveEvent<OrgUserRel> event) {
        // The condition on the listener lets only OrgUserRel sources reach this point, so the
        // generic type holds.
        OrgUserRel entity = event.getSource();
        Long userId = entity.getUserId();
        Long orgId = entity.getOrgStructId();
        // The tenant is copied from the saved relation onto every new role binding.
        Long tenantId = entity.getTenantId();
        //找到所有需要绑定给新用户的角色
        List<RoleOrgRel> roleOrgRels = roleOrgRelDao.findAttributes(RoleOrgRelModel.Request.Query.builder()
                .orgId(orgId)
                .defaultBindUser(Boolean.TRUE).attributes(Stream.of("roleId").collect(Collectors.toSet()))
                .build(), Sort.unsorted());
        // Only the roleId attribute is fetched, and the set removes duplicate role ids.
        Set<Long> roleIds = roleOrgRels.stream()
                .map(RoleOrgRel::getRoleId)
                .collect(Collectors.toSet());
        //找到用户已经绑定的角色
        List<RoleUserRel> existRoleRels = roleUserRelDao.findAll(RoleUserRelQueryHelper.querySpecification(
                RoleUserRelModel.Request.Query.builder()
                        .userId(userId).roleIds(roleIds)
                        .build()
        ), Sort.unsorted());
        //需要绑定的数据
        Set<RoleUserRel> roleUserRelSet = new HashSet<>();
        // With no existing bindings, every default role is granted; otherwise only the missing
        // ones are. Example: default roles {3,5,7} with 5 already bound gives new rows for 3 and
        // 7.
        if (CollectionUtils.isEmpty(existRoleRels)) {
            roleIds.forEach(id -> {
                RoleUserRel roleUserRel = new RoleUserRel();
                roleUserRel.setUserId(userId);
                roleUserRel.setRoleId(id);
                roleUserRel.setTenantId(tenantId);
                roleUserRelSet.add(roleUserRel);
            });
        } else {
            roleIds.stream()
                    .filter(id -> existRoleRels.stream().noneMatch(roleUserRel -> roleUserRel.getRoleId().equals(id)))
                    .forEach(roleId -> {
                        RoleUserRel roleUserRel = new RoleUserRel();
                        roleUserRel.setUserId(userId);
                        roleUserRel.setRoleId(roleId);
                        roleUserRel.setTenantId(tenantId);
                        roleUserRelSet.add(roleUserRel);
                    });
        }
        // Saving is skipped when the user already holds every default role.
        if (CollectionUtils.isNotEmpty(roleUserRelSet)) {
            roleUserRelDao.saveAllAndFlush(roleUserRelSet);
        }
    }

}
