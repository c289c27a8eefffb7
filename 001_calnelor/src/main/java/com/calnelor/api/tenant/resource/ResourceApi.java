/*
 * Declares one paged read of Resource rows for a tenant chosen by numeric id on the global path,
 * which is /api/global/tenants/{tenantId}/resources by default.
 */
package com.calnelor.api.tenant.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.entity.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /resources; ResourceController implements them.
 */
@ResponseBody
public interface ResourceApi {

    /**
     * tenantId is a primitive long, so a non-numeric segment fails conversion before the method
     * runs; filter and paging come from the query string.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/resources")
    ResponseEntity<Page<Resource>> page(@PathVariable("tenantId") long tenantId, ResourceModel.Request.Query query, Pageable pageable);
}
