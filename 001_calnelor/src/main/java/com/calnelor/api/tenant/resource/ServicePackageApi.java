/*
 * Declares one paged read of ServicePackage rows for a tenant given by numeric id, at
 * /api/global/tenants/{tenantId}/packages by default, filtered by the query model.
 */
package com.calnelor.api.tenant.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.entity.ServicePackage;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /packages; ServicePackageController implements them.
 */
@ResponseBody
public interface ServicePackageApi {

    /**
     * tenantId is bound from the path as a primitive long, and filter and paging fields come from
     * the query string.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/packages")
    ResponseEntity<Page<ServicePackage>> page(@PathVariable("tenantId") long tenantId, ServicePackageModel.Request.Query query, Pageable pageable);
}
