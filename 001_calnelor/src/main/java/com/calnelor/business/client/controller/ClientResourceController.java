/*
 * Serves a client's resource codes from ClientResourcesetRelService.getClientResource and, through
 * refresh, evicts that client's cached resource entry. The routes and parameter binding come from
 * the ClientResourceApi interface, and the service arrives by constructor injection.
 */
package com.calnelor.business.client.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.client.ClientResourceApi;
import com.calnelor.business.client.service.ClientResourcesetRelService;

import io.swagger.annotations.Api;

import java.util.Set;

import org.springframework.stereotype.Controller;

@Api(value = "client资源码相关接口" ,tags = "client resources")
@Controller
public class ClientResourceController  implements ClientResourceApi{

    private final ClientResourcesetRelService clientResourcesetRelService;
    @Override
    public ResponseEntity<Set<String>> clientResources(String clientId) {
        // The set from the service is wrapped as is, so an empty or unknown client yields whatever
        // set the service returns.
        return ResponseEntity.ok(clientResourcesetRelService.getClientResource(clientId));
    }
    @Override
    public void refresh(String clientId) {
        // refresh returns void, so the caller gets no sign of whether an entry existed to evict.
        clientResourcesetRelService.evictClientResourceCache(clientId);
    }

    public ClientResourceController(final ClientResourcesetRelService clientResourcesetRelService) {
        this.clientResourcesetRelService = clientResourcesetRelService;
    }
}
