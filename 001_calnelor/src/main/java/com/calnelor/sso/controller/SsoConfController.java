/*
 * Exposes admin REST endpoints for SSO configuration records under the configurable global
 * sso-conf path. Each endpoint makes a single call to SsoConfService and wraps the result in the
 * project's ResponseEntity. The page and info reads require the xf:dply:sso:view resource. Create,
 * update, status change and delete require xf:dply:sso:save. The lookup of a tenant's enabled
 * configuration carries no such annotation.
 */
package com.calnelor.sso.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.sso.SsoConfApi;
import com.calnelor.api.model.sso.SsoConfModel;
import com.calnelor.dto.sso.SsoConfDto;
import com.calnelor.jooq.tables.pojos.SsoConf;
import com.calnelor.sso.service.SsoConfService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * SsoConfController.
 */

@RestController
public class SsoConfController implements SsoConfApi {

    /**
     * The only dependency, supplied through the constructor.
     */
    private final SsoConfService ssoConfService;

    public SsoConfController(SsoConfService ssoConfService) {
        this.ssoConfService = ssoConfService;
    }

    @AuthorizedDefinition(resources = "xf:dply:sso:view")
    @GetMapping(value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf", produces = MediaType.APPLICATION_JSON_VALUE)
    @Override
    public ResponseEntity<Page<SsoConf>> page(@ParameterObject SsoConfModel.Request.Query query, @ParameterObject Pageable pageable) {
        // @ParameterObject binds both the query filters and the paging settings from request
        // parameters; the page is returned as the service builds it.
        return ResponseEntity.ok(ssoConfService.page(query, pageable));
    }

    @AuthorizedDefinition(resources = "xf:dply:sso:save")
    @PostMapping(value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf", produces = MediaType.APPLICATION_JSON_VALUE)
    @Override
    public ResponseEntity<String> save(@Valid @RequestBody SsoConfModel.Request.Save save) {
        // @Valid on the body triggers bean validation during argument binding, before this call is
        // reached; the reply carries no payload.
        ssoConfService.save(save);
        return ResponseEntity.ok();
    }

    @AuthorizedDefinition(resources = "xf:dply:sso:save")
    @PutMapping(value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Override
    public ResponseEntity<String> update(@PathVariable(value = "id") Long id, @Valid @RequestBody SsoConfModel.Request.Update update) {
        // The id comes from the path and the changes from the validated body, so the record to
        // change is never read from the body.
        ssoConfService.update(id, update);
        return ResponseEntity.ok();
    }

    @AuthorizedDefinition(resources = "xf:dply:sso:save")
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf/{id}/status/{status}")
    @Override
    public ResponseEntity<String> changeStatus(@PathVariable(value = "id") Long id, @PathVariable(value = "status") @Min(value = 0L) @Max(value = 1L) Integer status) {
        // @Min(0) and @Max(1) declare that status may only be 0 or 1, e.g. a PATCH to
        // /api/global/sso-conf/5/status/1.
        ssoConfService.changeStatus(id, status);
        return ResponseEntity.ok();
    }

    @AuthorizedDefinition(resources = "xf:dply:sso:view")
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf/{id}")
    @Override
    public ResponseEntity<SsoConf> info(@PathVariable(value = "id") Long id) {
        // Returns whatever findById yields for the id, with no extra handling here.
        return ResponseEntity.ok(ssoConfService.findById(id));
    }

    @AuthorizedDefinition(resources = "xf:dply:sso:save")
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf/{id}")
    @Override
    public ResponseEntity<String> delete(@PathVariable(value = "id") Long id) {
        // Delete is guarded by the same save resource as create and update, not by a separate one.
        ssoConfService.delete(id);
        return ResponseEntity.ok();
    }

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf/tenant/{tenantId}/enabled")
    @Override
    public ResponseEntity<SsoConfDto> getEnabledSsoConf(@PathVariable("tenantId") Long tenantId) {
        // No enabled configuration becomes a null body inside an ok response rather than an error,
        // e.g. a tenant whose configurations are all disabled yields ok(null).
        SsoConfDto dto = ssoConfService.getEnabledByTenantId(tenantId).orElse(null);
        return ResponseEntity.ok(dto);
    }
}
