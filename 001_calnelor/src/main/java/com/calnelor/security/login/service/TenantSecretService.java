package com.calnelor.security.login.service;

import com.calnelor.business.tenant.service.TenantService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Keeps the tenant id -> token secret table that the token encoder signs a tenant's tokens with
 * (tenants without an own secret use the default secret).
 */
@Service
public class TenantSecretService {

    private static final Logger log = LoggerFactory.getLogger(TenantSecretService.class);

    /**
     * 租户ID -> 租户密钥
     */
    public static final Map<Long, String> TENANT_AND_SECRET = new ConcurrentHashMap<>();

    private final TenantService tenantService;

    public TenantSecretService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    /**
     * Loads the table once the application is up.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void refresh() {
        Map<Long, String> secrets = tenantService.allTenantSecrets();
        TENANT_AND_SECRET.clear();
        if (secrets != null) {
            secrets.forEach((tenantId, secret) -> {
                if (tenantId != null && secret != null) {
                    TENANT_AND_SECRET.put(tenantId, secret);
                }
            });
        }
        log.info("loaded {} tenant secrets", TENANT_AND_SECRET.size());
    }
}
