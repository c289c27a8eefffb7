/*
 * Fills an OrgScopeContext with the organizations its tenant may see. filterOrgScope loads the
 * tenant's active organizations and sets the root, the one whose parent is null or 0. It then
 * narrows the list to the parent-ID prefixes that OrgUtils picks for the context's modules. The
 * method does nothing when the tenant is missing or the scope is already set, so repeated calls
 * keep the first result.
 */
package com.calnelor.context;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.utils.OrgUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * 通用组织能力
 */
@Service
public class OrgScopeService {

    private static final Logger log = LoggerFactory.getLogger(OrgScopeService.class);

    private final OrgStructDao orgStructDao;

    public OrgScopeService(OrgStructDao orgStructDao){
        this.orgStructDao = orgStructDao;
    }

    public <C extends OrgScopeContext> void filterOrgScope(C context) {
        // No tenant means there is nothing to query, so the scope stays unset.
        if (context.getTenantId() == null) {
            return;
        }
        // A scope set earlier, even an empty list, is kept and not reloaded.
        if (context.getOrgScope() != null) {
            return;
        }
        long tenantId = context.getTenantId();
        // 查询租户的组织
        OrgModel.Request.Query orgQuery = OrgModel.Request.Query.builder().tenantId(tenantId).status(1).attributes(Stream.of("orgId", "orgName", "parentId", "parentIds", "orgType").collect(Collectors.toSet())).build();
        // Loads only status 1 organizations, and only the five attributes named in the query, in
        // no set order.
        List<OrgStruct> tenantOrgs = orgStructDao.listAttributes(orgQuery, Sort.unsorted());
        // With no organizations no root is set, and the context keeps whatever root it had.
        if (CollectionUtils.isNotEmpty(tenantOrgs)) {
            // 设置root 节点
            OrgStruct rootOrg = tenantOrgs.stream().filter(o -> o.getParentId() == null || o.getParentId() == 0).findFirst().orElse(null);
            context.setRootOrg(rootOrg);
        }
        Set<String> filterParentIdsSet = OrgUtils.filterParentIdsByModules(tenantId, context.getModules(), tenantOrgs);
        if (CollectionUtils.isNotEmpty(filterParentIdsSet)) {
            // An organization stays if its parentIds string starts with any filter entry; with
            // filter "ab", "abc" stays and "ac" is dropped.
            List<OrgStruct> orgScope = tenantOrgs.stream().filter(org -> filterParentIdsSet.stream().anyMatch(parentIds -> org.getParentIds().startsWith(parentIds))).collect(Collectors.toList());
            context.setOrgScope(orgScope);
        }else{
            // An empty filter result means no narrowing: the scope is every loaded organization.
            context.setOrgScope(tenantOrgs);
        }
    }
}
