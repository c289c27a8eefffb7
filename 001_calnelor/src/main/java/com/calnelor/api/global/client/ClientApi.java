/*
 * Declares read-only GET endpoints keyed by a string client id: fetching a client model, checking
 * the client against an optional secret, and returning a secret string.
 */
package com.calnelor.api.global.client;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ClientModel;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /clients; ClientController implements them.
 */
@ResponseBody
public interface ClientApi {

    /**
     * The client id is a String path variable, so any text in that segment reaches the
     * implementation without numeric conversion.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/get-v2")
    ResponseEntity<ClientModel.Response> getV2(@PathVariable("clientId") String clientId);

    /**
     * The secret parameter is optional. When it is omitted, the implementation receives null and
     * has to handle an absent secret itself.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/check")
    ResponseEntity<ClientModel.Response> check(@PathVariable("clientId") String clientId, @RequestParam(value = "secret", required = false) String secret);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/clients/{clientId}/get-secret")
    ResponseEntity<String> getSecret(@PathVariable("clientId") String clientId);
}
