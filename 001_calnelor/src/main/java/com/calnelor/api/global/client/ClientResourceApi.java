/*
 * Exposes a set of strings for a client id, and a POST that triggers a refresh for that same
 * client id.
 */
package com.calnelor.api.global.client;

import com.calnelor.api.common.response.ResponseEntity;
import java.util.Set;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /clients; ClientResourceController implements them.
 */
@ResponseBody
public interface ClientResourceApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/resources")
    ResponseEntity<Set<String>> clientResources(@PathVariable("clientId") String clientId);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/refresh")
    void refresh(@PathVariable("clientId") String clientId);
}
