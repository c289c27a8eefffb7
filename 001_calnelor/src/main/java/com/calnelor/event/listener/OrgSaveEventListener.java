/*
 * Validates organisations before they are saved, builds each organisation's ancestor path string,
 * and rewrites descendants' paths after a move. The two pre-save handlers are synchronous, so an
 * exception thrown in either one reaches the code publishing the event. The path computed by the
 * build handler is written back into the event source for the publisher to use. The rebuild
 * handler runs asynchronously after the saving transaction commits and takes the old and new path
 * strings from its event.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgVirtualDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.entity.OrgStruct;
import com.calnelor.event.dto.OrgChangedValid;
import com.calnelor.event.dto.OrgParentIdsBuild;
import com.calnelor.event.dto.OrgParentIdsRebuild;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.enums.EnumUtils;

import java.util.Arrays;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * @description 监听组织
 */
@Slf4j
@Component
public class OrgSaveEventListener {

  private final OrgStructDao orgStructDao;
  private final OrgVirtualDao orgVirtualDao;

  public OrgSaveEventListener(OrgStructDao orgStructDao, OrgVirtualDao orgVirtualDao) {
    this.orgStructDao = orgStructDao;
    this.orgVirtualDao = orgVirtualDao;
  }

  /**
   * Suspending any surrounding transaction makes the duplicate and parent lookups run outside the
   * save's own transaction.
   */
  @Transactional(propagation = Propagation.NOT_SUPPORTED)
  @EventListener(
    id = "orgValidEventListener",
    classes = EntityPreSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.dto.OrgChangedValid)")
  public void validListener(EntityPreSaveEvent<OrgChangedValid> event) {
    final OrgChangedValid orgChanged = event.getSource();
    if (orgChanged == null) {
      log.info("异常信息: orgChange == null");
      return;
    }
    // The left side of each pair holds the new value. A blank new code skips the duplicate check,
    // and so does a missing tenant id, which also writes a log line.
    final Pair<String, String> orgCodePair = orgChanged.getOrgCodePair();
    if (orgCodePair != null) {
      final String newOrgCode = orgCodePair.getLeft();
      if (StringUtils.isNotBlank(newOrgCode)) {
        // 判断重复的组织编码
        final Long tenantId = orgChanged.getTenantId();
        if (tenantId == null) {
          log.info("异常信息: orgChange.tenantId == null");
        } else {
          final OrgModel.Request.Query query = OrgModel.Request.Query.builder()
            .tenantId(tenantId)
            .orgCode(newOrgCode)
            .noneId(orgChanged.getId())
            .build();
          final long count = orgStructDao.count(OrgQueryHelper.querySpecification(query));
          if (count > 0) {
            // 不能重复
            throw new InvalidDataException("UCTSCM0003", "租户(" + orgChanged.getTenantId() + ")下已存在重复的组织code(" + newOrgCode + ")");
          }
        }
      }
    }
    // 验证启用状态
    final Pair<Integer, Integer> statusPair = orgChanged.getStatusPair();
    if (statusPair != null) {
      final Integer newStatus = statusPair.getLeft();
      if (newStatus != null) {
        // 判断父级
        if (orgChanged.getParentId() != null && 0 != newStatus.intValue()) {
          final Optional<OrgStruct> optionalOrgStruct = orgStructDao.findById(orgChanged.getParentId());
          if (optionalOrgStruct.isPresent() && 1 != optionalOrgStruct.get().getStatus()) {
            // 上级组织必须是启用状态
            throw new InvalidDataException("UCTSCM0003", "(" + orgChanged.getOrgName() + ")的上级组织(" + optionalOrgStruct.get().getOrgName() + ")不是启用状态");
          }
        }
        // 判断禁用
        if (0 == newStatus.intValue()) {
          // 检查是否已经关联了虚拟组织
          final long count = orgVirtualDao.countByOrgStructId(orgChanged.getId());
          if (count > 0) {
            throw new IllegalArgumentException("该组织(" + orgChanged.getOrgName() + ")状态不能停用，已关联虚拟组织");
          }
        }
      }
    }
  }

  /**
   * REQUIRES_NEW opens a separate read-only transaction at READ_UNCOMMITTED isolation for the two
   * path lookups.
   */
  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_UNCOMMITTED)
  @EventListener(
    id = "buildOrgParentIdsListener",
    classes = EntityPreSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.dto.OrgParentIdsBuild)")
  public void buildOrgParentIdsListener(EntityPreSaveEvent<OrgParentIdsBuild> event) {
    final OrgParentIdsBuild orgParentIdsBuild = event.getSource();
    final StringBuilder builder = new StringBuilder();
    OrgType orgType;
    try {
      // An org type that is not a number falls back to NORMAL, and forToken also gives NORMAL for
      // an unmatched value; the chosen type supplies the separator.
      final int orgValue = Integer.parseInt(orgParentIdsBuild.getOrgType());
      orgType = EnumUtils.forToken(OrgType.class, orgValue, OrgType.NORMAL);
    } catch (NumberFormatException ignored) {
      orgType = OrgType.NORMAL;
    }
    final String separator = orgType.separator();
    final String parentIdsSuffix = orgParentIdsBuild.getOrgId() + separator;
    // A parent id that is null, zero or negative makes the org a root, so its path is just its own
    // id and separator.
    if (orgParentIdsBuild.getParentId() != null && orgParentIdsBuild.getParentId() > 0) {
      // 检查是否挂到自身之下, 再取父节点parentIds
      final String exsitParentIds = orgStructDao.findCommittedParentIdsByOrgId(orgParentIdsBuild.getParentId());
      // The new parent is this org or one of its descendants if the parent's committed path holds
      // this org's id plus separator, either at the start or after any type's separator. For
      // example, with separator "/", moving org 7 under a parent whose path is "1/7/9/" matches
      // "/7/" and is rejected.
      if (StringUtils.startsWith(exsitParentIds, parentIdsSuffix)
        || Arrays.stream(OrgType.values()).anyMatch(t -> StringUtils.contains(exsitParentIds, t.separator() + parentIdsSuffix))) {
        final String message = "不能将组织(" + orgParentIdsBuild.getOrgId() + ")挂到自身之下";
        log.warn(message);
        throw new InvalidDataException("UCTSCM0003", message);
      }
      // The path that gets appended is read with uncommitted data visible, and a null result means
      // the parent does not exist. For example, with separator "/", parent path "1/5/" and org 7
      // give "1/5/7/".
      final String parentIds = orgStructDao.findUnCommittedParentIdsByOrgId(orgParentIdsBuild.getParentId());
      if (parentIds == null) {
        final String message = "不存在的父级组织(id:" + orgParentIdsBuild.getParentId() + ")";
        log.warn(message);
        throw new InvalidDataException("UCTSCM0003", message);
      }
      builder.append(parentIds);
    }
    builder.append(parentIdsSuffix);
    // The result goes back through the event source rather than being saved here.
    orgParentIdsBuild.setParentIds(builder.toString());
  }

  /**
   * 异步更新子节点
   */
  @Async("asyncThreadPoolExecutor")
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
  @TransactionalEventListener(
    id = "rebuildOrgParentIdsListener",
    classes = EntityPostSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.dto.OrgParentIdsRebuild)")
  public void rebuildOrgParentIdsListener(EntityPostSaveEvent<OrgParentIdsRebuild> event) {
    // Runs on the asyncThreadPoolExecutor after the saving transaction commits, in a transaction
    // of its own that rolls back on any exception. The previous and next path strings are passed
    // unchanged to updateParentIds.
    final OrgParentIdsRebuild parentIdsRebuild = event.getSource();
    final String previousParentIds = parentIdsRebuild.getPreviousParentIds();
    final String nextParentIds = parentIdsRebuild.getNextParentIds();
    // 更新子节点的parentIds
    orgStructDao.updateParentIds(previousParentIds, nextParentIds);
  }

}
