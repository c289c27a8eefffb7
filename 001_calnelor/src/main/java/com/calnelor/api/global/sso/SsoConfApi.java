/*
 * Declares the operations on SSO configurations with no request mappings, so routing and parameter
 * binding come from the implementing class. @Validated on the interface lets Spring's method
 * validation check the constrained arguments when calls pass through a validating proxy.
 */
package com.calnelor.api.global.sso;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.sso.SsoConfModel;
import com.calnelor.dto.sso.SsoConfDto;
import com.calnelor.jooq.tables.pojos.SsoConf;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.validation.annotation.Validated;

/**
 * Jobs on the SSO configurations. SsoConfController (com.calnelor.sso.controller) implements them and
 * carries their routes itself, under {@code ${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-conf}.
 */
@Validated
public interface SsoConfApi {

    ResponseEntity<Page<SsoConf>> page(SsoConfModel.Request.Query query, Pageable pageable);

    ResponseEntity<String> save(@Valid SsoConfModel.Request.Save save);

    ResponseEntity<String> update(Long id, @Valid SsoConfModel.Request.Update update);

    ResponseEntity<String> changeStatus(Long id, @Min(value = 0L) @Max(value = 1L) Integer status);

    ResponseEntity<SsoConf> info(Long id);

    ResponseEntity<String> delete(Long id);

    ResponseEntity<SsoConfDto> getEnabledSsoConf(Long tenantId);
}
