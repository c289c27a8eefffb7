/*
 * Declares global HTTP routes to page through login log entries and to add one. Both use
 * /api/global/login-logs by default and are told apart only by verb.
 */
package com.calnelor.api.global.account;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.LoginLogModel;
import com.calnelor.entity.LoginLog;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /login-logs; LoginLogController implements them.
 */
@ResponseBody
public interface LoginLogApi {

    /**
     * Filters and paging are bound from request parameters. The POST route below instead takes a
     * validated JSON body and returns a String.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/login-logs")
    ResponseEntity<Page<LoginLog>> page(LoginLogModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/login-logs")
    ResponseEntity<String> create(@RequestBody @Valid LoginLogModel.Request.Save save);
}
