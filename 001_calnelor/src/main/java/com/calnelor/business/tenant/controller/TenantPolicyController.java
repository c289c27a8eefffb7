/*
 * Exposes paging, creation, update, deletion and lookup of tenant policies. Each call goes to the
 * injected TenantPolicyService, and its result is wrapped in ResponseEntity.ok. Create and update
 * first run PolicyValidationUtils.check on the request's name and policy text, so the service only
 * receives input that got past that check. Update also copies the path id into the request body
 * before saving.
 */
package com.calnelor.business.tenant.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.tenant.TenantPolicyApi;
import com.calnelor.api.model.TenantPolicyModel;
import com.calnelor.business.tenant.service.TenantPolicyService;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.utils.PolicyValidationUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

@Api(value = "租户策略相关接口")
@Validated
@Controller
public class TenantPolicyController implements TenantPolicyApi {


    @Override
    @ApiOperation(value = "租户策略分页", notes = "租户策略分页")
    public ResponseEntity<Page<TenantPolicy>> page(TenantPolicyModel.Request.Query policy, Pageable pageable) {
        Page<TenantPolicy> result = tenantPolicyService.page(policy, pageable);
        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation(value = "租户策略创建", notes = "租户策略创建")
    public ResponseEntity<TenantPolicy> create(TenantPolicyModel.Request.Save policy) {
        // Runs before save, so a name or policy that the check does not let through never reaches
        // the service.
        PolicyValidationUtils.check(policy.getName(), policy.getPolicy());
        TenantPolicy result = tenantPolicyService.save(policy);
        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation(value = "租户策略更新", notes = "租户策略更新")
    public ResponseEntity<TenantPolicy> update(long id, TenantPolicyModel.Request.Update policy) {
        PolicyValidationUtils.check(policy.getName(), policy.getPolicy());
        // The id from the path replaces any id in the body; for example, a body carrying id 7 sent
        // to id 3 updates record 3.
        policy.setId(id);
        TenantPolicy result = tenantPolicyService.update(policy);
        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation(value = "租户策略删除", notes = "租户策略删除")
    public ResponseEntity<String> delete(long id) {
        tenantPolicyService.deleteById(id);
        // The same fixed message is returned for every id where deleteById returns without
        // throwing.
        return ResponseEntity.ok("删除成功");
    }

    @Override
    @ApiOperation(value = "租户策略详情", notes = "租户策略详情")
    public ResponseEntity<TenantPolicy> info(long id) {
        // Every lookup passes Boolean.FALSE as the service's second argument.
        TenantPolicy result = tenantPolicyService.findById(id, Boolean.FALSE);
        return ResponseEntity.ok(result);
    }

    /**
     * Set once by the only constructor, which is the one Spring uses for injection.
     */
    private final TenantPolicyService tenantPolicyService;

    public TenantPolicyController(TenantPolicyService tenantPolicyService){
        this.tenantPolicyService = tenantPolicyService;
    }
}
