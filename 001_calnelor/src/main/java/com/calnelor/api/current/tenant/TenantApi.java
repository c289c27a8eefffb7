/*
 * Offers three bodiless GET routes for the caller's tenants: a list, one Tenant, and policies as a
 * map from a String key to TenantPolicy. None of them takes a parameter, so each result depends
 * only on what the implementation reads as the current user.
 */
package com.calnelor.api.current.tenant;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantPolicy;
import java.util.List;
import java.util.Map;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the current user's tenant jobs under /tenants; TenantController implements them.
 */
@ResponseBody
public interface TenantApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/tenants")
    ResponseEntity<List<Tenant>> currentTenants();

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/tenants/info")
    ResponseEntity<Tenant> currentTenantInfo();

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/tenants/policies")
    ResponseEntity<Map<String, TenantPolicy>> tenantPolicies();
}
