/*
 * Exposes two tenant routes for OrgVirtualOrgStructRel link records: a filtered page of them, and
 * a POST relate call that takes a Relate body and answers with a Boolean. With the prefix and
 * version properties unset, both routes sit under /api/{tenantKey}/orgvirtual-orgstructs.
 */
package com.calnelor.api.tenant.org.virtual;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgVirtualOrgStructRelModel;
import com.calnelor.entity.OrgVirtualOrgStructRel;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /orgvirtual-orgstructs; OrgVirtualOrgStructRelController implements them.
 */
@ResponseBody
public interface OrgVirtualOrgStructRelApi {

    /**
     * Filter fields and paging come from query parameters; no by-code switch is offered here.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgvirtual-orgstructs")
    ResponseEntity<Page<OrgVirtualOrgStructRel>> page(@PathVariable("tenantKey") String tenantKey, OrgVirtualOrgStructRelModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgvirtual-orgstructs/relate")
    ResponseEntity<Boolean> relate(@PathVariable("tenantKey") String tenantKey, @RequestBody OrgVirtualOrgStructRelModel.Request.Relate model);
}
