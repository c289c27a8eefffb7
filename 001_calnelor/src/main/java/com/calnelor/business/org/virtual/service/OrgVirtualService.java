package com.calnelor.business.org.virtual.service;

import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgVirtualDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgVirtual;
import org.springframework.stereotype.Service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Virtual orgs (business orgs) of a tenant: lookups by id and code, and the rows of the export.
 */
@Service
public class OrgVirtualService {

    private final OrgVirtualDao orgVirtualDao;
    private final OrgStructDao orgStructDao;

    public OrgVirtualService(OrgVirtualDao orgVirtualDao, OrgStructDao orgStructDao) {
        this.orgVirtualDao = orgVirtualDao;
        this.orgStructDao = orgStructDao;
    }

    /**
     * Throws when the virtual org is absent or belongs to another tenant.
     */
    public OrgVirtual findByTenantIdAndId(Long tenantId, Long orgVirtualId) {
        return orgVirtualDao.findByTenantIdAndOrgVirtualId(tenantId, orgVirtualId)
                .orElseThrow(() -> new IllegalArgumentException("未找到业务组织(id:" + orgVirtualId + ")"));
    }

    /**
     * Throws when the tenant holds no virtual org of that code.
     */
    public OrgVirtual findByTenantIdAndOrgCode(Long tenantId, String orgCode) {
        return orgVirtualDao.findFirstByTenantIdAndOrgCode(tenantId, orgCode)
                .orElseThrow(() -> new IllegalArgumentException("未找到业务组织(code:" + orgCode + ")"));
    }

    /**
     * One row per virtual org of query.tenantId, with the code and name of the org it stands on.
     */
    public List<OrgVirtualModel.Response.ExcelExportModel> listToExcel(OrgVirtualModel.Request.ExcelExportQuery query) {
        if (query == null || query.getTenantId() == null) {
            return Collections.emptyList();
        }
        List<OrgVirtual> orgVirtuals = orgVirtualDao.findByTenantId(query.getTenantId());
        Set<Long> orgStructIds = orgVirtuals.stream().map(OrgVirtual::getOrgStructId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, OrgStruct> orgs = orgStructDao.findAllById(orgStructIds).stream()
                .collect(Collectors.toMap(OrgStruct::getOrgId, Function.identity(), (a, b) -> a));
        return orgVirtuals.stream().map(orgVirtual -> {
            OrgVirtualModel.Response.ExcelExportModel row = new OrgVirtualModel.Response.ExcelExportModel();
            row.setOrgCode(orgVirtual.getOrgCode());
            row.setOrgName(orgVirtual.getOrgName());
            row.setStatus(orgVirtual.getStatus());
            OrgStruct org = orgs.get(orgVirtual.getOrgStructId());
            if (org != null) {
                row.setOrgStructCode(org.getOrgCode());
                row.setOrgStructName(org.getOrgName());
            }
            return row;
        }).collect(Collectors.toList());
    }
}
