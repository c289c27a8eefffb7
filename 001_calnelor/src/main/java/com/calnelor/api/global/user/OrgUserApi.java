/*
 * Declares two paged GET searches over org users that return the same OrgUserResponse page but
 * take different request objects.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.user.OrgUserModel;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import javax.validation.Valid;

/**
 * Routes of the global (platform-wide) jobs under /org-users; OrgUserController implements them.
 */
@ResponseBody
public interface OrgUserApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/org-users/complex")
    ResponseEntity<Page<OrgUserModel.OrgUserResponse>> pageComplex(@Valid OrgUserModel.OrgUserComplexRequest request, Pageable pageable);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/org-users")
    ResponseEntity<Page<OrgUserModel.OrgUserResponse>> page(OrgUserModel.OrgUserRequest request, Pageable pageable);
}
