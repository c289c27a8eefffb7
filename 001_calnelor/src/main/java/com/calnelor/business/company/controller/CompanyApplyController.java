/*
 * Exposes the company application review workflow through the CompanyApplyApi contract. Callers
 * can page applications, fetch one by id, approve or decline a single application with a reason,
 * or approve or decline a batch. Each handler checks a resource permission first: read for the two
 * queries and save for the four state changes. It then delegates straight to CompanyApplyService
 * and wraps the service result, or a fixed success text, in the project's ResponseEntity.ok. The
 * only state is the injected service.
 */
package com.calnelor.business.company.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.company.CompanyApplyApi;
import com.calnelor.api.model.CompanyApplyModel;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.entity.CompanyApply;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

/**
 * <p>
 * 公司应用申请表 Controller
 * </p>
 */
@Api(value = "公司相关接口", description = "公司相关接口")
@Validated
@Controller
public class CompanyApplyController implements CompanyApplyApi {

    private static final Logger logger = LoggerFactory.getLogger(CompanyApplyController.class);

    /**
     * Sole collaborator, set once through the constructor; every handler goes through it and adds
     * no logic of its own.
     */
    private final CompanyApplyService companyApplyService;

    public CompanyApplyController(final CompanyApplyService companyApplyService) {
        this.companyApplyService = companyApplyService;
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:read")
    @Override
    public ResponseEntity<Page<CompanyApply>> page(final CompanyApplyModel.Request.Query query, final Pageable pageable) {
        // Supplies createTime descending as the default order when the caller's pageable carries
        // no sort, so unsorted requests list the newest applications first.
        final Pageable currentPageable = PageableFactory.ofDefaultSort(pageable,
                Sort.by(Sort.Direction.DESC, "createTime"));
        final Page<CompanyApply> page = companyApplyService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:read")
    @Override
    public ResponseEntity<CompanyApply> info(final long applicationId) {
        // Passes the primitive id through unchanged; whether an unknown id yields null or an
        // exception is decided by the service.
        final CompanyApply result = companyApplyService.findById(applicationId);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:save")
    @Override
    public ResponseEntity<String> approve(final long applicationId, final String reason) {
        // The reason is forwarded with the id, and the response is a fixed success text rather
        // than the updated application, so callers must re-query to see the new state.
        companyApplyService.approve(applicationId, reason);
        return ResponseEntity.ok("审核通过成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:save")
    @Override
    public ResponseEntity<String> decline(final long applicationId, final String reason) {
        companyApplyService.decline(applicationId, reason);
        return ResponseEntity.ok("审核驳回成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:save")
    @Override
    public ResponseEntity<CompanyApplyModel.Response.ApplicationProcessResult> batchApprove(CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        // Batch form uses the service's approve overload that takes the ApplicationProcess model,
        // and returns that call's ApplicationProcessResult instead of a fixed message.
        final CompanyApplyModel.Response.ApplicationProcessResult result = companyApplyService.approve(applicationProcess);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:save")
    @Override
    public ResponseEntity<CompanyApplyModel.Response.ApplicationProcessResult> batchDecline(CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        // Mirrors batchApprove through the decline overload, and is guarded by the same save
        // permission.
        final CompanyApplyModel.Response.ApplicationProcessResult result = companyApplyService.decline(applicationProcess);
        return ResponseEntity.ok(result);
    }
}
