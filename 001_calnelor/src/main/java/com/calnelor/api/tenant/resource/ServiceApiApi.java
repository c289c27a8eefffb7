/*
 * Declares global-path reads of a tenant's ServiceApi records: a filtered page, a single record by
 * id, and a page of the Resource rows tied to one service API. All three sit under
 * /api/global/tenants/{tenantId}/service-apis by default.
 */
package com.calnelor.api.tenant.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ServiceApi;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /service-apis; ServiceApiController implements them.
 */
@ResponseBody
public interface ServiceApiApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/service-apis")
    ResponseEntity<Page<ServiceApi>> page(@PathVariable("tenantId") long tenantId, ServiceApiModel.Request.Query query, Pageable pageable);

    /**
     * Both ids are primitive longs taken from the path, so /tenants/7/service-apis/42 binds
     * tenantId 7 and id 42.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/service-apis/{id}")
    ResponseEntity<ServiceApi> info(@PathVariable("tenantId") long tenantId, @PathVariable("id") long id);

    /**
     * Takes only a Pageable, with no filter model, and pages Resource entities rather than
     * ServiceApi records.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/service-apis/{serviceApiId}/resources")
    ResponseEntity<Page<Resource>> resources(@PathVariable("tenantId") long tenantId, @PathVariable("serviceApiId") long serviceApiId, Pageable pageable);
}
