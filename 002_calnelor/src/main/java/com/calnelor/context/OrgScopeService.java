/*
 * Works out which organizations a context may reach and stores them on an OrgScopeContext along
 * with the tenant's root org. It loads the tenant's orgs with status 1 and five attributes. For an
 * OrgContext with an org id, the query is narrowed by that org's parentIds. It then keeps orgs
 * whose parentIds begin with any prefix OrgUtils returns for the context's modules. A context
 * without a tenant id, or with a scope already set, is left alone, so repeated calls do no work.
 */
package com.calnelor.context;

import com.calnelor.api.model.OrgModel;
import com.calnelor.business.org.context.OrgContext;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.utils.OrgUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class OrgScopeService {

    private static final Logger log = LoggerFactory.getLogger(OrgScopeService.class);

    private final OrgStructDao orgStructDao;

    public OrgScopeService(OrgStructDao orgStructDao) {
        this.orgStructDao = orgStructDao;
    }

    public <C extends OrgScopeContext> void filterOrgModules(C context) {
        if (context.getTenantId() == null) return;
        if (context.getOrgScope() != null) {
            return;
        }
        long tenantId = context.getTenantId();

        // 1.加载租户的所有机构
        OrgModel.Request.Query.QueryBuilder orgQueryBuilder = OrgModel.Request.Query.builder();
        orgQueryBuilder = orgQueryBuilder.tenantId(tenantId)
            .status(1)
            .attributes(Stream.of("orgId", "orgName", "parentId", "parentIds", "orgType").collect(Collectors.toSet())
            );
        // The org's parentIds come from the loaded org when present, or else from committed data
        // through the DAO. A blank result leaves the query unnarrowed.
        if (context instanceof OrgContext) {
            OrgContext orgContext = (OrgContext) context;
            if (orgContext.getOrgId() != null) {
                String parentIds;
                if (orgContext.getOrg() != null) {
                    parentIds = orgContext.getOrg().getParentIds();
                } else {
                    parentIds = this.orgStructDao.findCommittedParentIdsByOrgId(orgContext.getOrgId());
                }
                if (StringUtils.isNotBlank(parentIds)) {
                    orgQueryBuilder.parentIds(parentIds);
                }
            }
        }
        List<OrgStruct> tenantOrgs = this.orgStructDao.findAttributes(orgQueryBuilder.build(), Sort.unsorted());
        // The root is the first org whose parentId is null or 0. An empty load leaves the root
        // unset.
        if (CollectionUtils.isNotEmpty(tenantOrgs)) {
            OrgStruct rootOrg = tenantOrgs.stream()
                .filter(o -> o.getParentId() == null || o.getParentId() == 0)
                .findFirst().orElse(null);
            context.setRootOrg(rootOrg);
        }

        // 2.根据模块筛选可访问的机构
        Set<String> filterParentIdsSet = OrgUtils.filterParentIdsByModules(tenantId, context.getModules(), tenantOrgs);
        // Prefix match on parentIds: with prefix "1,5,", an org at "1,5,7," is kept and one at
        // "1,6," is dropped.
        if (CollectionUtils.isNotEmpty(filterParentIdsSet)) {
            // 3.筛选符合权限映射的数据权限
            List<OrgStruct> orgScope = tenantOrgs.stream().filter(org ->
                filterParentIdsSet.stream().anyMatch(parentIds -> org.getParentIds().startsWith(parentIds))
            ).collect(Collectors.toList());
            context.setOrgScope(orgScope);
        } else {
            // When OrgUtils gives no prefixes, the whole loaded list becomes the scope.
            context.setOrgScope(tenantOrgs);
        }
    }

}
