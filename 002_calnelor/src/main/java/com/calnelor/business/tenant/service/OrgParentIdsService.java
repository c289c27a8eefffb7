/*
 * Recomputes the stored parent-path string of organisations by walking each root's subtree
 * depth-first. The two async entry points page through roots 100 at a time, either across all
 * tenants or for one tenant, and pass each root to rebuildOneOrg. That method writes an org's path
 * and then recurses into its children. A child's path is built from the path stored for its
 * parent, so each parent is written before its children.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgStruct;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class OrgParentIdsService {
  private static final Logger logger = LoggerFactory.getLogger(OrgParentIdsService.class);
  private final OrgService orgService;
  private final OrgStructDao orgStructDao;

  public OrgParentIdsService(OrgService orgService, OrgStructDao orgStructDao) {
    this.orgService = orgService;
    this.orgStructDao = orgStructDao;
  }

  /**
   * Runs on the named executor, so the caller returns immediately and never sees exceptions. The
   * loop stops on an empty page or after the last page, and advances the pageable only while more
   * pages remain.
   */
  @Async("asyncThreadPoolExecutor")
  public void rebuildAllParentIds() {
    Pageable pageable = PageRequest.of(0, 100);
    Page<OrgStruct> roots;
    do {
      roots = orgService.findRoots(pageable);
      if (roots.isEmpty()) {
        break;
      }
      roots.forEach(this::rebuildOneOrg);
      if (!roots.isLast()) {
        pageable = pageable.next();
      }
    } while (!roots.isLast());
  }

  @Async("asyncThreadPoolExecutor")
  public void rebuildParentIds(long tenantId) {
    Pageable pageable = PageRequest.of(0, 100);
    Page<OrgStruct> page;
    do {
      page = orgService.findRoots(tenantId, pageable);
      if (page.isEmpty()) {
        break;
      }
      page.forEach(this::rebuildOneOrg);
      if (!page.isLast()) {
        pageable = pageable.next();
      }
    } while (!page.isLast());
  }

  /**
   * A null org is ignored. Children are found by parentId and rebuilt in list order. A failure
   * anywhere in the subtree propagates out and stops the rest of the walk.
   */
  public void rebuildOneOrg(OrgStruct org) {
    if (org == null) {
      return;
    }
    String parentIds = buildParentIds(org);
    orgService.updateParentIds(org.getOrgId(), parentIds);

    final OrgModel.Request.Query query = new OrgModel.Request.Query();
    query.setParentId(org.getOrgId());
    final List<OrgStruct> children = orgService.list(query, Sort.unsorted());
    children.forEach(this::rebuildOneOrg);
  }

  /**
   * Example: a parent whose stored path is P and an org with id 42 give P + "42", plus the
   * separator when orgType is set. A null, zero or negative parentId means the path starts with
   * the org's own id. DAO failures are logged and rethrown unchecked.
   */
  private String buildParentIds(OrgStruct entity) {
    final StringBuilder builder = new StringBuilder();
    if (entity.getParentId() != null && entity.getParentId() > 0) {
      try {
        final String parentIds = orgStructDao.findCommittedParentIdsByOrgId(entity.getParentId());
        if (StringUtils.isNotBlank(parentIds)) {
          builder.append(parentIds);
        }
      } catch (Exception e) {
        logger.warn(e.getMessage(), e);
        throw new IllegalStateException(e);
      }
    }
    if (entity.getOrgId() != null) {
      builder.append(entity.getOrgId());
    }
    if (entity.getOrgType() != null) {
      builder.append(entity.separator());
    }
    return builder.toString();
  }
}
