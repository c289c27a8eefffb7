package com.calnelor.business.company.service;

import com.calnelor.business.messagebus.CompanyPubService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.constants.SystemConstants;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantCompanyRel;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 公司相关的组合操作
 */
@Service
public class CompanyProcess {

    private static final Logger log = LoggerFactory.getLogger(CompanyProcess.class);

    private final CompanyService companyService;

    private final TenantService tenantService;

    private final TenantCompanyRelDao tenantCompanyRelDao;

    private final CompanyServicePackageService companyServicePackageService;

    private final CompanyServiceRelDao companyServiceRelDao;

    private final CompanyPubService companyPubService;

    public CompanyProcess(CompanyService companyService,
                          TenantService tenantService,
                          TenantCompanyRelDao tenantCompanyRelDao,
                          CompanyServicePackageService companyServicePackageService,
                          CompanyServiceRelDao companyServiceRelDao,
                          CompanyPubService companyPubService) {
        this.companyService = companyService;
        this.tenantService = tenantService;
        this.tenantCompanyRelDao = tenantCompanyRelDao;
        this.companyServicePackageService = companyServicePackageService;
        this.companyServiceRelDao = companyServiceRelDao;
        this.companyPubService = companyPubService;
    }

    /**
     * 将公司从租户中移除: deletes the tenant-company relation and the company's service packages
     * in that tenant, then publishes the unbind message.
     */
    @Transactional(rollbackFor = Exception.class)
    public void removeTenant(Long companyId, Long tenantId) {
        if (companyId == null || tenantId == null) {
            throw new IllegalArgumentException("公司ID和租户ID不能为空");
        }
        Company company = companyService.findById(companyId);
        Tenant tenant = tenantService.find(tenantId);
        List<TenantCompanyRel> rels = tenantCompanyRelDao.findByCompanyId(companyId).stream()
                .filter(rel -> tenantId.equals(rel.getTenantId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(rels)) {
            throw new IllegalArgumentException("公司(" + companyId + ")与租户(" + tenantId + ")没有关联关系");
        }
        tenantCompanyRelDao.deleteAll(rels);

        List<CompanyServiceRel> companyServiceRels = companyServicePackageService.findList(tenantId, companyId);
        if (CollectionUtils.isNotEmpty(companyServiceRels)) {
            companyServiceRelDao.deleteAll(companyServiceRels);
        }
        log.info("removed company({}) from tenant({}), rels = {}, companyServiceRels = {}", companyId, tenantId,
                rels.size(), companyServiceRels == null ? 0 : companyServiceRels.size());

        companyPubService.sendTenantCompanyRelMsg(SystemConstants.DELETE_TENANT_COMPANY_REL, company, tenant);
    }
}
