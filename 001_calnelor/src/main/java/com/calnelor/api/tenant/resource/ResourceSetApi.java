/*
 * Declares one paged read of Resourceset rows for a tenant chosen by id on the global path, which
 * is /api/global/tenants/{tenantId}/resourcesets by default.
 */
package com.calnelor.api.tenant.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.entity.Resourceset;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /resourcesets; ResourceSetController implements them.
 */
@ResponseBody
public interface ResourceSetApi {

    /**
     * tenantId is a boxed Long here, while the sibling resource routes use a primitive long; in
     * both cases a non-numeric segment fails conversion.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/resourcesets")
    ResponseEntity<Page<Resourceset>> page(@PathVariable("tenantId") Long tenantId, ResourcesetModel.Request.Query query, Pageable pageable);
}
