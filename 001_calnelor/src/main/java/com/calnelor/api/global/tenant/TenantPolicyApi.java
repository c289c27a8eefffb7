/*
 * Declares the HTTP contract for tenant policies: paged search, create, update, delete and single
 * lookup under /tenant-policies, for example /api/global/tenant-policies with the properties
 * unset. create and update return the TenantPolicy itself, while delete returns a String.
 */
package com.calnelor.api.global.tenant;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.TenantPolicyModel;
import com.calnelor.entity.TenantPolicy;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /tenant-policies; TenantPolicyController implements them.
 */
@ResponseBody
public interface TenantPolicyApi {

    /**
     * The query object, named policy here, binds from request parameters, and Pageable from page,
     * size and sort.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenant-policies")
    ResponseEntity<Page<TenantPolicy>> page(TenantPolicyModel.Request.Query policy, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenant-policies")
    ResponseEntity<TenantPolicy> create(@RequestBody @Valid TenantPolicyModel.Request.Save policy);

    /**
     * Updates use a separate Update body type, so their bean constraints can differ from the Save
     * type used on create. The long id is required and must be numeric.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenant-policies/{id}")
    ResponseEntity<TenantPolicy> update(@PathVariable("id") long id, @RequestBody @Valid TenantPolicyModel.Request.Update policy);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenant-policies/{id}")
    ResponseEntity<String> delete(@PathVariable("id") long id);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenant-policies/{id}")
    ResponseEntity<TenantPolicy> info(@PathVariable("id") long id);
}
