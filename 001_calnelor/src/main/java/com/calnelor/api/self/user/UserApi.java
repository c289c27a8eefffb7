/*
 * Declares two self-service GET routes: one returns a list of SelfUserDTO filtered by an optional
 * tenantCode, lastUserId and size, the other an Integer total for an optional tenantCode.
 */
package com.calnelor.api.self.user;

import com.calnelor.api.common.response.ResponseEntity;
import java.util.List;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the self-service jobs under /users; UserController implements them.
 */
@ResponseBody
public interface UserApi {

    /**
     * With neither property set, the path resolves to /api/self/users; all three parameters are
     * optional and arrive as null when omitted.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/self${xforce.tenant.service.version:}/users")
    ResponseEntity<List<com.calnelor.api.model.cloudshell.UserModel.Response.SelfUserDTO>> users(@RequestParam(value = "tenantCode", required = false) String tenantCode, @RequestParam(value = "lastUserId", required = false) Long lastUserId, @RequestParam(value = "size", required = false) Integer size);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/self${xforce.tenant.service.version:}/users/s-total")
    ResponseEntity<Integer> usersTotal(@RequestParam(value = "tenantCode", required = false) String tenantCode);
}
