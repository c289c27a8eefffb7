package com.calnelor.api.common;

/**
 * Marker of the controllers whose routes sit under the service's url prefix
 * ({@code ${xforce.tenant.service.url.prefix:/api}}) and version ({@code ${xforce.tenant.service.version:}}).
 */
public interface Uri {
}
