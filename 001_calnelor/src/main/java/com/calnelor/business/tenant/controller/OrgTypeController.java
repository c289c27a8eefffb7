/*
 * Serves organization-type endpoints tied to the caller's tenant, which comes from
 * AbstractController.getCurrentTenantId. Paging is limited to that tenant, while the list also
 * includes shared types with tenant id 0 and only those with status 1. Creation passes the tenant
 * id next to the model, and lookup and update act on orgTypeId alone. Every service result is
 * wrapped in ResponseEntity.ok.
 */
package com.calnelor.business.tenant.controller;

import com.google.common.collect.Sets;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.current.org.OrgTypeApi;
import com.calnelor.api.model.org.OrgTypeModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.tenant.service.OrgTypeService;
import com.calnelor.entity.OrgType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

@Api(value = "组织类型相关接口")
@Validated
@Controller
public class OrgTypeController extends AbstractController implements OrgTypeApi {
    private static final Logger log = LoggerFactory.getLogger(OrgTypeController.class);
    private final OrgTypeService orgTypeService;

    public OrgTypeController(OrgTypeService orgTypeService) {
        this.orgTypeService = orgTypeService;
    }

    @Override
    @ApiOperation(value = "组织类型分页")
    public ResponseEntity<Page<OrgType>> currentPage(OrgTypeModel.Request.Query query, Pageable pageable) {
        // Overwrites any tenant id sent in the query, so the client cannot page another tenant's
        // types.
        query.setTenantId(super.getCurrentTenantId());
        Page<OrgType> page = orgTypeService.page(query, pageable);
        return ResponseEntity.ok(page);
    }

    @Override
    @ApiOperation(value = "组织类型列表")
    public ResponseEntity<List<OrgType>> currentList(OrgTypeModel.Request.Query query) {
        // 当前租户及公共(租户ID为0)的组织类型
        query.setTenantIds(Sets.newHashSet(super.getCurrentTenantId(), Long.valueOf(0L)));
        // Only types with status 1 are listed, and Sort.unsorted() leaves the order to the
        // service.
        query.setStatus(1);
        List<OrgType> list = orgTypeService.list(query, Sort.unsorted());
        return ResponseEntity.ok(list);
    }

    @Override
    @ApiOperation(value = "组织类型新增")
    public ResponseEntity<OrgType> currentCreate(OrgTypeModel.Request.Create model) {
        // The tenant id comes from the current context and is passed separately, not read from the
        // request model.
        OrgType result = orgTypeService.create(super.getCurrentTenantId(), model);
        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation(value = "组织类型详情")
    public ResponseEntity<OrgType> currentInfo(Integer orgTypeId) {
        // The lookup uses only orgTypeId; no tenant id is passed to the service here.
        OrgType result = orgTypeService.findById(orgTypeId);
        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation(value = "组织类型修改")
    public ResponseEntity<OrgType> currentUpdate(Integer orgTypeId, OrgTypeModel.Request.Update model) {
        OrgType result = orgTypeService.update(orgTypeId, model);
        return ResponseEntity.ok(result);
    }
}
