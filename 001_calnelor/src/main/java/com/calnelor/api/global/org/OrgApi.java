/*
 * Declares the org-structure endpoints. They cover paged search, create, update, status change,
 * lookup and delete of OrgStruct records; an org's users, children and descendants; a global tree;
 * tax-number lookups; and create, update and delete for OrgExtension records tied to an org.
 * Literal segments such as by-tax-num, extensions-page, global-tree and companies-by-tax-num sit
 * beside /orgs/{orgId}. Spring matches the literal route first, and because orgId is a long those
 * words would fail conversion anyway.
 */
package com.calnelor.api.global.org;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgExtensionModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.domain.org.OrgExtensionDto;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.User;
import java.util.List;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /orgs; OrgController implements them.
 */
@ResponseBody
public interface OrgApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs")
    ResponseEntity<Page<OrgStruct>> page(OrgModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs")
    ResponseEntity<OrgStruct> create(@RequestBody @Valid OrgModel.Request.Save model);

    /**
     * Every filter is optional: the boxed ones arrive as null when absent and withHost falls back
     * to false, so a bare request reaches the implementation with no filters set.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/by-tax-num")
    ResponseEntity<List<OrgStruct>> byTaxNum(@RequestParam(value = "taxNum", required = false) String taxNum, @RequestParam(value = "companyId", required = false) Long companyId, @RequestParam(value = "tenantId", required = false) Long tenantId, @RequestParam(value = "orgId", required = false) Long orgId, @RequestParam(value = "tenantCode", required = false) String tenantCode, @RequestParam(value = "withHost", required = false, defaultValue = "false") boolean withHost, @RequestParam(value = "hostTenantOnly", required = false) Boolean hostTenantOnly, @RequestParam(value = "status", required = false) Integer status);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/extensions-page")
    ResponseEntity<Page<OrgExtension>> extensionsPage(OrgExtensionModel.Request.Query query, Pageable pageable);

    /**
     * On this POST the first path segment is an org id. The PUT and DELETE on the same
     * /orgs/{x}/extension shape read it as an extension id, so the HTTP method alone decides
     * which.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}/extension")
    ResponseEntity<OrgExtension> createExtension(@PathVariable("orgId") long orgId, @RequestBody @Valid OrgExtensionModel.Request.Create mode);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{extensionId}/extension")
    ResponseEntity<OrgExtensionDto> updateExtension(@PathVariable("extensionId") long extensionId, @RequestBody @Valid OrgExtensionModel.Request.Update model);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{extensionId}/extension")
    ResponseEntity<String> deleteExtension(@PathVariable("extensionId") long extensionId);

    /**
     * This plural extensions route sits under an org id, unlike the singular route, which takes an
     * extension id.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}/extensions")
    ResponseEntity<String> deleteOrgExtensions(@PathVariable("orgId") long orgId);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}")
    ResponseEntity<OrgStruct> update(@PathVariable("orgId") long orgId, @RequestBody @Valid OrgModel.Request.Save model);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("orgId") long orgId, @PathVariable("status") int status);

    /**
     * extraInfo defaults to 0 when absent, and its other values are interpreted by the
     * implementation.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}")
    ResponseEntity<OrgStruct> info(@PathVariable("orgId") long orgId, @RequestParam(value = "extraInfo", required = false, defaultValue = "0") int extraInfo);

    /**
     * Pageable is built from the page, size and sort parameters.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}/users")
    ResponseEntity<Page<User>> users(@PathVariable("orgId") long orgId, Pageable pageable);

    /**
     * userId and withUserBoundFlag are both optional and boxed, so the implementation sees null
     * rather than a primitive default when they are omitted.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}/children")
    ResponseEntity<List<OrgStruct>> children(@PathVariable("orgId") long orgId, @RequestParam(value = "userId", required = false) Long userId, @RequestParam(value = "withUserBoundFlag", required = false) Boolean withUserBoundFlag);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}/descendants")
    ResponseEntity<List<OrgStruct>> descendants(@PathVariable("orgId") long orgId);

    /**
     * TreeQuery has no annotation and is bound from request parameters, and this route carries no
     * org id in its path.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/global-tree")
    ResponseEntity<OrgStruct> globalTree(OrgModel.Request.TreeQuery query);

    /**
     * Returns a plain list and takes no paging parameters.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/companies-by-tax-num")
    ResponseEntity<List<OrgCompanyNoModel.Response>> orgCompaniesByTaxNum(OrgCompanyNoModel.Request.Query query);

    /**
     * Delete uses the same /orgs/{orgId} path as info and update and is told apart from them only
     * by HTTP method.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs/{orgId}")
    ResponseEntity<String> delete(@PathVariable("orgId") long orgId);
}
