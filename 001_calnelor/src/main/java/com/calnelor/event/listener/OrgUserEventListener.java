/*
 * Grants or removes role 1 for a user when the user's relation type to a root organisation changes
 * to or from 2, running after the saving transaction commits. The handler loads the organisation
 * and acts only when it exists and has no positive parent id. It then either adds the role link if
 * none exists, or deletes every existing link for that user and role.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.event.dto.RootOrgAdminChanged;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.query.RoleUserRelQueryHelper;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * @description 组织事件
 */
@Slf4j
@Component
public class OrgUserEventListener {

  private final OrgStructDao orgStructDao;
  private final RoleUserRelDao roleUserRelDao;

  public OrgUserEventListener(OrgStructDao orgStructDao, RoleUserRelDao roleUserRelDao) {
    this.orgStructDao = orgStructDao;
    this.roleUserRelDao = roleUserRelDao;
  }

  /**
   * After commit the original transaction cannot write, so REQUIRES_NEW runs the role changes in a
   * transaction of their own that rolls back on any exception.
   */
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
  @TransactionalEventListener(
    id = "rootOrgAdminChangeListener",
    classes = EntityPostSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.dto.RootOrgAdminChanged)")
  public void rootOrgAdminChangeListener(EntityPostSaveEvent<RootOrgAdminChanged> event) {
    // 处理管理员变化
    final RootOrgAdminChanged rootOrgAdminChanged = event.getSource();
    final Integer preRelType = rootOrgAdminChanged.getPreRelType();
    final Integer postRelType = rootOrgAdminChanged.getPostRelType();
    // Changes that neither start nor end at relation type 2 are ignored.
    if ((preRelType != null && preRelType == 2) || (postRelType != null && postRelType == 2)) {
      // 判断变化的组织是否是根组织
      final Long orgId = rootOrgAdminChanged.getOrgId();
      final Optional<OrgStruct> orgOptional = orgStructDao.findById(orgId);
      if (!orgOptional.isPresent()) {
        return;
      }
      final OrgStruct orgStruct = orgOptional.get();
      if (orgStruct.getParentId() != null && orgStruct.getParentId() > 0) {
        return;
      }
      final Long userId = rootOrgAdminChanged.getUserId();
      // 设置组织管理员为系统管理员
      if (postRelType != null && postRelType == 2) {
        // 判断是否存在
        final long count = roleUserRelDao.count(RoleUserRelQueryHelper.querySpecification(
          RoleUserRelModel.Request.Query.builder()
          .userId(userId)
          .roleId(1L)
          .build()));
        if (count > 0) {
          return;
        }
        final RoleUserRel roleUserRel = new RoleUserRel();
        roleUserRel.setUserId(userId);
        roleUserRel.setRoleId(1L);
        // The new link takes the tenant of the root organisation.
        roleUserRel.setTenantId(orgStruct.getTenantId());
        roleUserRelDao.saveAndFlush(roleUserRel);
        return;
      }
      // 删除系统管理员
      if (preRelType != null && preRelType == 2) {
        final List<RoleUserRel> rels = roleUserRelDao.findAll(RoleUserRelQueryHelper.querySpecification(
          RoleUserRelModel.Request.Query.builder()
            .userId(userId)
            .roleId(1L)
            .build()));
        if (CollectionUtils.isEmpty(rels)) {
          return;
        }
        roleUserRelDao.deleteAll(rels);
      }
    }

  }

}
