/*
 * Serves the login-log API with two handlers: a paged query that lists the newest logins first by
 * default, and a create that records one login entry. Both pass their models straight to
 * LoginLogService and wrap the result in ResponseEntity.
 */
package com.calnelor.business.account.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.account.LoginLogApi;
import com.calnelor.api.model.LoginLogModel;
import com.calnelor.business.account.service.LoginLogService;
import com.calnelor.entity.LoginLog;

import io.geewit.core.jackson.view.View;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

@Api(value = "登录日志相关接口",description = "登录日志相关接口")
@Validated
@Controller
public class LoginLogController implements LoginLogApi {

    private static final Logger logger = LoggerFactory.getLogger(LoginLogController.class);

    /**
     * Injected into the field by Spring rather than through a constructor; it is the only
     * collaborator in this controller.
     */
    @Autowired
    private LoginLogService loginLogService;
   
    /**
     * 通过分页参数，获取分页登录信息
     * @param query
     * @param pageable
     * @return
     */
    @JsonView(View.List.class)
    @ApiOperation(value = "获取登录信息分页", notes = "通过分页参数，获取登录信息分页")
    public ResponseEntity<Page<LoginLog>> page(@ApiParam("request") LoginLogModel.Request.Query query,
                                                                              @ApiParam("pageable") Pageable pageable) {
        // Supplies loginTime descending as the default order, so a request without a sort lists
        // the most recent logins first.
        final Pageable currentPageable = PageableFactory
                .ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "loginTime"));
        return ResponseEntity.ok(loginLogService.page(query, currentPageable));
    }

    @JsonView(View.List.class)
    @ApiOperation(value = "新增登录信息")
    public ResponseEntity<String> create(@ApiParam(value = "loginLog", required = true) LoginLogModel.Request.Save save){
      // Returns an empty success body; any exception from the service propagates to the caller.
      loginLogService.create(save);
      return ResponseEntity.ok();
    }

}
