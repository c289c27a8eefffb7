/*
 * Reports a global SaaS menu setting: each GET request builds a fresh SaasConfigDto and copies the
 * taxware-menu flag into it from a boolean injected from configuration.
 */
package com.calnelor.business.conf.controller;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.business.conf.dto.SaasConfigDto;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * SaaS全局功能配置
 */
@RestController
public class SaasMenuConfigController implements Uri {

    /**
     * Read from saas.taxware.enabled; it defaults to true when the property is absent, so the menu
     * flag stays on unless the property is set to false.
     */
    @Value("${saas.taxware.enabled:true}")
    private boolean enableTaxware;

    @Operation(description = "获取saas全局菜单配置")
    @GetMapping({"${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/saas/config"})
    public ResponseEntity<SaasConfigDto> getSaasConfig() {
        SaasConfigDto saasConfigDto = new SaasConfigDto();
        saasConfigDto.setEnableTaxwareMenu(enableTaxware);
        return ResponseEntity.ok(saasConfigDto);
    }
}
