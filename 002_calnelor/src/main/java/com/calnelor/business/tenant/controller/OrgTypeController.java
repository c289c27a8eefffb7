/*
 * Serves org-type page, list, create, detail and update endpoints. Each call takes the tenant from
 * getCurrentTenantId, hands the work to OrgTypeService and wraps the result with
 * ResponseEntity.ok. Read endpoints require the orgtype.read resource and create and update
 * require orgtype.save, both declared through @AuthorizedDefinition.
 */
package com.calnelor.business.tenant.controller;

import com.google.common.collect.Sets;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.current.org.OrgTypeApi;
import com.calnelor.api.model.org.OrgTypeModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.tenant.service.OrgTypeService;
import com.calnelor.entity.OrgType;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

@Slf4j
@Api(value = "组织类型相关接口")
@Validated
@Controller
public class OrgTypeController extends AbstractController implements OrgTypeApi {
    private final OrgTypeService orgTypeService;

    public OrgTypeController(OrgTypeService orgTypeService) {
        this.orgTypeService = orgTypeService;
    }

    @Override
    @ApiOperation(value = "组织类型分页")
    @AuthorizedDefinition(resources = {"xforce.ucenter.org.orgtype.read"})
    public ResponseEntity<Page<OrgType>> currentPage(OrgTypeModel.Request.Query query, Pageable pageable) {
        // Overwrites any tenantIds the caller supplied, so paging only ever sees the current
        // tenant's org types.
        query.setTenantIds(Sets.newHashSet(getCurrentTenantId()));
        Page<OrgType> page = orgTypeService.page(query, pageable);
        return ResponseEntity.ok(page);
    }

    @Override
    @ApiOperation(value = "组织类型列表")
    @AuthorizedDefinition(resources = {"xforce.ucenter.org.orgtype.read"})
    public ResponseEntity<List<OrgType>> currentList(OrgTypeModel.Request.Query query) {
        // Unlike the page endpoint, the list also takes rows stored under tenant id 0 and only
        // rows with status 1. Any caller-sent tenantIds or status are replaced.
        query.setTenantIds(Sets.newHashSet(getCurrentTenantId(), 0L));
        query.setStatus(1);
        List<OrgType> list = orgTypeService.list(query, Sort.unsorted());
        // Drops entries whose orgTypeId is 0 after loading. For example, loaded ids {0, 4, 7}
        // return {4, 7}. Unboxing requires every loaded orgTypeId to be non-null.
        list = list.stream()
                .filter(orgType -> 0 != orgType.getOrgTypeId().intValue())
                .collect(Collectors.toList());
        return ResponseEntity.ok(list);
    }

    @Override
    @ApiOperation(value = "组织类型新增")
    @AuthorizedDefinition(resources = {"xforce.ucenter.org.orgtype.save"})
    public ResponseEntity<OrgType> currentCreate(OrgTypeModel.Request.Save model) {
        OrgType result = orgTypeService.create(super.getCurrentTenantId(), model);
        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation(value = "组织类型详情")
    @AuthorizedDefinition(resources = {"xforce.ucenter.org.orgtype.read"})
    public ResponseEntity<OrgType> currentInfo(Integer orgTypeId) {
        // The lookup is keyed by both the id and the current tenant, so one tenant's id cannot be
        // read through another tenant's session.
        OrgType result = orgTypeService.findById(orgTypeId, super.getCurrentTenantId());
        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation(value = "组织类型修改")
    @AuthorizedDefinition(resources = {"xforce.ucenter.org.orgtype.save"})
    public ResponseEntity<OrgType> currentUpdate(Integer orgTypeId, OrgTypeModel.Request.Save model) {
        // The current tenant id is passed with the id, so the service resolves the row within the
        // caller's tenant before applying the model.
        OrgType result = orgTypeService.update(orgTypeId, super.getCurrentTenantId(), model);
        return ResponseEntity.ok(result);
    }
}
