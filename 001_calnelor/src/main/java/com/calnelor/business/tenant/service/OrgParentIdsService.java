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
     * Runs on the "threadPoolExecutor" pool, so the caller returns at once. Roots are read 100 per
     * page, and each root's whole subtree is rebuilt.
     */
    @Async("threadPoolExecutor")
    public void rebuildAllParentIds() {
        Pageable pageable = PageRequest.of(0, 100);
        Page<OrgStruct> roots;
        do {
            roots = orgService.findRoots(pageable);
            if(roots.isEmpty()) {
                return;
            }
            roots.forEach(this::rebuildOneOrg);
            // Paging stops on the last page or on an empty page.
            if(!roots.isLast()) {
                pageable = pageable.next();
            }
        } while (!roots.isLast());
    }

    @Async("threadPoolExecutor")
    public void rebuildParentIds(long tenantId) {
        Pageable pageable = PageRequest.of(0, 100);
        Page<OrgStruct> page;
        do {
            page = orgService.findRoots(tenantId, pageable);
            if(page.isEmpty()) {
                return;
            }
            page.forEach(this::rebuildOneOrg);
            if(!page.isLast()) {
                pageable = pageable.next();
            }
        } while (!page.isLast());
    }

    /**
     * A node is stored before its children are visited, because each child's path is built from
     * its parent's stored parentIds. Recursion goes one call deeper for each tree level.
     */
    public void rebuildOneOrg(OrgStruct org) {
        if(org == null) {
            return;
        }
        String parentIds = buildParentIds(org);
        this.orgService.updateParentIds(org.getOrgId(), parentIds);

        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setParentId(org.getOrgId());
        List<OrgStruct> children = orgService.list(query, Sort.unsorted());
        children.forEach(this::rebuildOneOrg);
    }

    /**
     * The path is the parent's stored parentIds, then the own id, then the separator when an org
     * type is set. For example, parent path "1S" and id 5 give "1S5S", where S is the separator.
     * If the parent lookup returns blank, the path starts at the own id, as for a root. If the
     * parent lookup fails, the exception is rethrown and nothing is stored for this org.
     */
    private String buildParentIds(OrgStruct entity) {
        StringBuilder builder = new StringBuilder();
        if(entity.getParentId() != null && entity.getParentId() > 0) {
            try {
                String parentIds = this.orgStructDao.findCommittedParentIdsByOrgId(entity.getParentId());
                if (StringUtils.isNotBlank(parentIds)) {
                    builder.append(parentIds);
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        if(entity.getOrgId() != null) {
            builder.append(entity.getOrgId());
        }
        if(null != entity.getOrgType()) {
            builder.append(entity.separator());
        }
        return builder.toString();
    }
}
