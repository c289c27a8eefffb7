/*
 * Serves the company–tenant relationship API, and each endpoint is guarded by an authorization
 * resource. Paging restricts the query to the signed-in user's tenant, either as the host side or
 * as the related side. It sorts newest first by default and attaches host-tenant details to every
 * row on the page. Unrelating goes through the operation process bean, while detail and update
 * calls go straight to the relationship service.
 */
package com.calnelor.business.company.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.current.company.CompanyTenantRelApi;
import com.calnelor.api.model.CompanyTenantRelModel;
import com.calnelor.business.company.service.CompanyTenantRelOperationProcess;
import com.calnelor.business.company.service.CompanyTenantRelService;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

@Api(value = "公司租户关联关系相关接口", description = "公司租户关联关系相关接口")
@Validated
@Controller
public class CompanyTenantRelController implements CompanyTenantRelApi {
    private static final Logger logger = LoggerFactory.getLogger(CompanyTenantRelController.class);

    private final CompanyTenantRelService companyTenantRelService;

    @Autowired
    private CompanyTenantRelOperationProcess operationProcess;


    public CompanyTenantRelController(CompanyTenantRelService companyTenantRelService) {
        this.companyTenantRelService = companyTenantRelService;
    }

    @Override
    @ApiOperation("公司租户关联关系分页")
    @AuthorizedDefinition(resources = "xforce:ucenter:multitanent:read")
    public ResponseEntity<Page<CompanyTenantRel>> page(CompanyTenantRelModel.Request.Query query, Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The host tenant stays null until one of the branches sets it, and both the query filter
        // and the per-row fill depend on which side the user is on.
        TenantDto hostTenant = null;
        if (query.isThisIsHost()) {
            // As host, the user's own tenant is the host of every relation, so one host object
            // built from the user's claims is reused for all rows.
            query.setTenantId(authorizedUser.getTenantId());
            hostTenant = new TenantDto();
            hostTenant.setTenantName(authorizedUser.getTenantName());
            hostTenant.setTenantCode(authorizedUser.getTenantCode());
        } else {
            // As the related tenant, each relation may have a different host, so hosts are looked
            // up row by row in the loop below.
            query.setRelatedTenantId(authorizedUser.getTenantId());
        }
        // Ordering by createTime descending is given as the default sort for the page query.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<CompanyTenantRel> page = this.companyTenantRelService.page(query, currentPageable);
        for (CompanyTenantRel rel : page) {
            if(!query.isThisIsHost()){
                // This runs one service lookup per relation on the page, keyed by the relation's
                // company id.
                hostTenant = this.companyTenantRelService.findHostTenantByCompanyId(rel.getCompanyId());
            }
            rel.fillHostTenant(hostTenant);
        }
        return ResponseEntity.ok(page);

    }

    @Override
    @ApiOperation("解除公司租户关联关系")
    @AuthorizedDefinition(resources = "xforce:ucenter:multitanent:relationship:save")
    public ResponseEntity<String> unrelate(long relId) {
        // Unlinking is delegated to the field-injected operation process rather than the
        // relationship service.
        operationProcess.unrelateById(relId);
        return ResponseEntity.ok("成功解除关系");
    }

    @Override
    @ApiOperation("获取公司租户关联关系详情")
    @AuthorizedDefinition(resources = "xforce:ucenter:multitanent:read")
    public ResponseEntity<CompanyTenantRelModel.Response.Info> info(long relId) {
        CompanyTenantRelModel.Response.Info info = this.companyTenantRelService.info(relId);
        return ResponseEntity.ok(info);

    }

    @Override
    @ApiOperation("更新公司租户关联关系配置")
    @AuthorizedDefinition(resources = "xforce:ucenter:multitanent:policy:save")
    public ResponseEntity<String> update(long relId, CompanyTenantRelModel.Request.Update model) {
        this.companyTenantRelService.update(relId, model);
        return ResponseEntity.ok("更新成功");
    }


}
