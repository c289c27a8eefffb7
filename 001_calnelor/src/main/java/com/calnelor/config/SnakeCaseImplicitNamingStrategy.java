package com.calnelor.config;

import org.hibernate.boot.model.source.spi.AttributePath;
import org.springframework.boot.orm.jpa.hibernate.SpringImplicitNamingStrategy;

/**
 * Names an unannotated column as its snake-case form (hostTenantId -> host_tenant_id), the same name that
 * the entities give explicitly where a field and a relation share one column.
 */
public class SnakeCaseImplicitNamingStrategy extends SpringImplicitNamingStrategy {

    @Override
    protected String transformAttributePath(AttributePath attributePath) {
        return super.transformAttributePath(attributePath).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
