/*
 * Maps paging, reading, updating and unlinking of company-tenant relations onto routes keyed by
 * the relation id. The list route binds its filter and Pageable from query parameters, and the
 * update route takes a validated JSON body.
 */
package com.calnelor.api.current.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyTenantRelModel;
import com.calnelor.entity.CompanyTenantRel;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the current user's tenant jobs under /company-tenant-rels; CompanyTenantRelController implements them.
 */
@ResponseBody
public interface CompanyTenantRelApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/company-tenant-rels")
    ResponseEntity<Page<CompanyTenantRel>> page(CompanyTenantRelModel.Request.Query query, Pageable pageable);

    /**
     * Unlinking uses DELETE on an /unrelate sub-path rather than on the relation itself, so a
     * DELETE sent to /company-tenant-rels/{relId} matches no route here.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/company-tenant-rels/{relId}/unrelate")
    ResponseEntity<String> unrelate(@PathVariable("relId") long relId);

    /**
     * relId is a primitive long, so a non-numeric path segment fails conversion and never reaches
     * the method.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/company-tenant-rels/{relId}")
    ResponseEntity<CompanyTenantRelModel.Response.Info> info(@PathVariable("relId") long relId);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/company-tenant-rels/{relId}")
    ResponseEntity<String> update(@PathVariable("relId") long relId, @RequestBody @Valid CompanyTenantRelModel.Request.Update model);
}
