/*
 * Declares two GET routes that return tenant users one page at a time, each wrapped in a
 * ResponseEntity. Spring binds the filter fields and the Pageable from query parameters.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.user.TenantUserModel;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import javax.validation.Valid;

/**
 * Routes of the global (platform-wide) jobs under /tenant-users; TenantUserController implements them.
 */
@ResponseBody
public interface TenantUserApi {

    /**
     * With the default prefix and an empty version, this resolves to /api/global/tenant-users. The
     * request is bound without validation.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenant-users")
    ResponseEntity<Page<TenantUserModel.TenantUserResponse>> page(TenantUserModel.TenantUserRequest request, Pageable pageable);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenant-users/complex")
    ResponseEntity<Page<TenantUserModel.TenantUserResponse>> pageComplex(@Valid TenantUserModel.TenantUserComplexRequest request, Pageable pageable);
}
