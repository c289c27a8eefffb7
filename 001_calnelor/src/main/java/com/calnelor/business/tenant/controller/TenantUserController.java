/*
 * Serves two paged user lookups by tenant: a simple one that uses the request as sent, and a
 * complex one that first rewrites the request. Both reject page sizes over 100 and copy the
 * request into a TenantUserBo by matching property names. Both then query TenantUserService and
 * convert each TenantUserDTO on the page into a TenantUserResponse the same way. For the complex
 * query, checkQueryType and then checkCreatedTimeBeginEnd change the request before the copy. The
 * service therefore sees only the tenant key for the chosen query type and a widened date range.
 */
package com.calnelor.business.tenant.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.user.TenantUserApi;
import com.calnelor.api.model.user.TenantUserModel;
import com.calnelor.bo.user.TenantUserBo;
import com.calnelor.business.tenant.service.TenantUserService;
import com.calnelor.dto.user.TenantUserDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "租户用户查询")
@RestController
public class TenantUserController implements TenantUserApi {

    private static final Logger log = LoggerFactory.getLogger(TenantUserController.class);
    private final TenantUserService tenantUserService;

    public TenantUserController(TenantUserService tenantUserService) {
        this.tenantUserService = tenantUserService;
    }

    @Override
    @ApiOperation(value = "根据租户ID查询用户列表主要信息分页查询")
    public ResponseEntity<Page<TenantUserModel.TenantUserResponse>> page(TenantUserModel.TenantUserRequest request,
                                                                         Pageable pageable) {
        // A page size of 100 passes, while 101 fails with the IllegalArgumentException that Assert
        // throws.
        Assert.isTrue(pageable.getPageSize()<=100, "每页记录数不能大于100条");
        TenantUserBo tenantUserBo = new TenantUserBo();
        // copyProperties only copies readable source properties that have a writable target
        // property of the same name and an assignable type; any other Bo property keeps its
        // default.
        BeanUtils.copyProperties(request, tenantUserBo);
        Page<TenantUserDTO> page = tenantUserService.findTenantUsersByTenantId(pageable,tenantUserBo);
        // Page.map keeps the page number, size and total count while converting each element.
        Page<TenantUserModel.TenantUserResponse> responsePage = page.map(e -> {
            TenantUserModel.TenantUserResponse response = new TenantUserModel.TenantUserResponse();
            BeanUtils.copyProperties(e, response);
            return response;
        });
        return ResponseEntity.ok(responsePage);
    }

    @Override
    @ApiOperation(value = "根据租户(ID、Code、名称)复杂条件分页查询用户列表")
    public ResponseEntity<Page<TenantUserModel.TenantUserResponse>> pageComplex(TenantUserModel.TenantUserComplexRequest request,
                                                                                Pageable pageable) {
        Assert.isTrue(pageable.getPageSize()<=100, "每页记录数不能大于100条");
        // Must run before the copy below, because both checks rewrite request fields that the copy
        // then carries into the Bo.
        checkQueryType(request);
        checkCreatedTimeBeginEnd(request);
        TenantUserBo tenantUserBo = new TenantUserBo();
        BeanUtils.copyProperties(request, tenantUserBo);
        Page<TenantUserDTO> page = tenantUserService.findTenantUsersByCondition(pageable,tenantUserBo);
        Page<TenantUserModel.TenantUserResponse> responsePage = page.map(e -> {
            TenantUserModel.TenantUserResponse response = new TenantUserModel.TenantUserResponse();
            BeanUtils.copyProperties(e, response);
            return response;
        });
        return ResponseEntity.ok(responsePage);
    }

    /**
     * Keeps only the tenant key that matches queryType (1 id, 2 code, 3 name), sets the other two
     * to null and requires the kept one. For any other queryType the request passes through
     * unchanged and no key is required.
     */
    private void checkQueryType(TenantUserModel.TenantUserComplexRequest request){
        if(1 == request.getQueryType()){
            request.setTenantName(null);
            request.setTenantCode(null);
            // An id of 0 is accepted; a null or negative id fails.
            Assert.isTrue(request.getTenantId()!=null && request.getTenantId() >= 0, "查询类型为：租户ID查询，租户ID为必填且ID大于等于0");
        }else if(2 == request.getQueryType()){
            request.setTenantId(null);
            request.setTenantName(null);
            // hasText fails on a code that is null, empty or whitespace only.
            Assert.hasText(request.getTenantCode(), "查询类型为：租户Code查询时，租户Code为必填");
        }else if(3 == request.getQueryType()){
            request.setTenantCode(null);
            request.setTenantId(null);
            Assert.hasText(request.getTenantName(), "查询类型为：租户名称时，租户名称为必填");
        }
    }

    /**
     * Normalises the creation-date filter. With no dates, the request is left as is. A begin
     * without an end fails. An end alone is moved one day later. With both, the begin is cut to
     * midnight, the end is moved one day later, and the end must then fall after the begin.
     */
    private void checkCreatedTimeBeginEnd(TenantUserModel.TenantUserComplexRequest request){
        if (request.getCreatedDateBegin() == null && request.getCreatedDateEnd() == null) {
            return;
        }
        if (request.getCreatedDateBegin() != null) {
            Assert.notNull(request.getCreatedDateEnd(), "按时间范围，用户创建时间结束时间不能为空");
        }
        // 仅指定结束时间时，不设开始时间
        if (request.getCreatedDateBegin() == null) {
            // Only the date moves, not the time of day: an end at 10:00 becomes 10:00 on the next
            // day.
            request.setCreatedDateEnd(new DateTime(request.getCreatedDateEnd()).plusDays(1).toDate());
            return;
        }
        DateTime tempDate = new DateTime(request.getCreatedDateBegin());
        // 开始时间的时分秒处理为00:00:00，结束时间加一天
        DateTime beginDate = new DateTime(tempDate.getYear(), tempDate.getMonthOfYear(), tempDate.getDayOfMonth(), 0, 0, 0);
        log.info("beginDate:{}", beginDate.toDateTime());
        // The end is moved one day later.
        tempDate = new DateTime(request.getCreatedDateEnd());
        tempDate = tempDate.plusDays(1);
        // The request is rewritten before the assertion below, so even a failing check leaves the
        // adjusted dates on the request.
        request.setCreatedDateBegin(beginDate.toDate());
        request.setCreatedDateEnd(tempDate.toDate());
        // The end is compared after it gains a day. The check therefore fails only when the
        // original end is at or before midnight at the start of the day before the begin; an end
        // at 10:00 on the day before the begin still passes.
        Assert.isTrue(tempDate.isAfter(beginDate), "用户创建时间的查询结束时间应该大于查询开始时间");
    }


}
