/*
 * Pages the users of an org for two read endpoints. Both cap the page size at 100, drop any caller
 * sort, default rangeType to 0 and copy the request into a business object. rangeType 0 routes to
 * the current-org service query and any other value routes to the belong-org query. Each returned
 * DTO is property-copied into a response model. pageComplex also validates the org criterion
 * chosen by queryType and normalises the created-date range before it copies the request.
 */
package com.calnelor.business.tenant.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.user.OrgUserApi;
import com.calnelor.api.model.user.OrgUserModel;
import com.calnelor.bo.user.OrgUserBO;
import com.calnelor.bo.user.OrgUserComplexBO;
import com.calnelor.business.tenant.service.OrgUserService;
import com.calnelor.domain.user.OrgUserDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Api(value = "组织用户查询")
@RestController
public class OrgUserController implements OrgUserApi {
    private final OrgUserService orgUserService;

    public OrgUserController(OrgUserService orgUserService) {
        this.orgUserService = orgUserService;
    }

    @Override
    @ApiOperation("根据组件(ID、Code、名称)多条件分页查询用户列表")
    public ResponseEntity<Page<OrgUserModel.OrgUserResponse>> pageComplex(
            OrgUserModel.OrgUserComplexRequest request, Pageable pageable) {
        // Assert.isTrue throws IllegalArgumentException for any page size above 100.
        Assert.isTrue(pageable.getPageSize() <= 100, "每页记录数不能大于100条");
        // Rebuilds the request with the same page number and size but unsorted, discarding any
        // sort the client sent.
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.unsorted());
        // This runs before rangeType is defaulted, so queryType 3 with no rangeType fails instead
        // of being treated as 0.
        checkQueryType(request);
        if (null == request.getRangeType()) {
            request.setRangeType(0);
        }
        log.info("OrgUserRequest.request:{},page:{}", request, pageable);
        //判断时间范围
        checkCreatedTimeBeginEnd(request);
        OrgUserComplexBO orgUserBO = new OrgUserComplexBO();
        // copyProperties copies properties by name, so the cleared org fields and the adjusted
        // dates must already be in place on the request at this point.
        BeanUtils.copyProperties(request, orgUserBO);
        Page<OrgUserDTO> page;
        if (0 == request.getRangeType()) {
            page = orgUserService.pageByCurrentOrgQueryType(pageable, orgUserBO);
        } else {
            page = orgUserService.pageByBelongOrgQueryType(pageable, orgUserBO);
        }
        // Page.map keeps the total and the paging metadata while converting each element.
        Page<OrgUserModel.OrgUserResponse> responsePage = page.map(e -> {
            OrgUserModel.OrgUserResponse response = new OrgUserModel.OrgUserResponse();
            BeanUtils.copyProperties(e, response);
            return response;
        });
        return ResponseEntity.ok(responsePage);
    }


    /**
     * 判断时间范围
     *
     * @param request 请求参数
     */
    private void checkCreatedTimeBeginEnd(OrgUserModel.OrgUserComplexRequest request) {
        //开始时间存在时，结束时间不能为空
        if (request.getCreatedDateBegin() != null) {
            // A begin date without an end date is rejected.
            Assert.notNull(request.getCreatedDateEnd(), "按时间范围，用户创建时间结束时间不能为空");
        }
        //未指定时间范围时不按创建时间过滤
        if (request.getCreatedDateBegin() == null && request.getCreatedDateEnd() == null) {
            return;
        }
        //仅指定结束时间时，不设开始时间
        if (request.getCreatedDateBegin() == null) {
            // With only an end date, the end moves forward one day and the begin stays null, so
            // the end day is included. An end at midnight of day D becomes midnight of D+1.
            request.setCreatedDateEnd(new DateTime(request.getCreatedDateEnd()).plusDays(1).toDate());
            return;
        }
        DateTime tempDate;
        // The begin is truncated to midnight.
        tempDate = new DateTime(request.getCreatedDateBegin());
        // Uses the default time zone of Joda's DateTime.
        DateTime beginDate = new DateTime(tempDate.getYear(), tempDate.getMonthOfYear(), tempDate.getDayOfMonth(), 0, 0, 0);
        log.info("beginDate:{}", beginDate.toDateTime());
        tempDate = new DateTime(request.getCreatedDateEnd());
        // The end is pushed one day later but not truncated. A begin at 15:30 on day D and an end
        // at midnight of D become midnight D to midnight D+1, covering all of D.
        tempDate = tempDate.plusDays(1);
        request.setCreatedDateBegin(beginDate.toDate());
        request.setCreatedDateEnd(tempDate.toDate());
        // The check runs after the request has already been rewritten. It fails only when the
        // shifted end is not after the truncated begin, for example an end two days before the
        // begin.
        Assert.isTrue(tempDate.isAfter(beginDate), "用户创建时间的查询结束时间应该大于查询开始时间");
    }

    /**
     * 根据查询类型进行参数检核
     * @param  request
     */
    private void checkQueryType(OrgUserModel.OrgUserComplexRequest request) {
        // Each branch clears the two org criteria that its query type does not use, so only one
        // criterion reaches the service. A queryType outside 1 to 3 leaves all three as sent and
        // validates nothing.
        if (1 == request.getQueryType()) {
            //查询组织ID为必填
            request.setOrgCode(null);
            request.setOrgName(null);
            // The org id must be present and zero or greater.
            Assert.isTrue(request.getOrgId() != null
                            && request.getOrgId() >= 0, "查询类型为：组织ID查询，组织ID为必填且ID大于等于0"
                    );
        } else if (2 == request.getQueryType()) {
            //查询组织Code为必填
            request.setOrgId(null);
            request.setOrgName(null);
            Assert.hasText(request.getOrgCode(), "查询类型为：组织Code查询，组织Code为必填");
        } else if (3 == request.getQueryType()) {
            //查询组织名称为必填，且仅支持当前节点查询
            request.setOrgCode(null);
            request.setOrgId(null);
            Assert.hasText(request.getOrgName(), "查询类型为：组织名称，组织名称为必填");
            // An org-name query accepts only an explicit rangeType of 0, meaning the current node.
            // A null is not defaulted here.
            Assert.isTrue(request.getRangeType() != null, "查询类型为：组织名称时，查询范围不能为空且仅支持当前节点查询");
            Assert.isTrue(request.getRangeType() == 0, "查询类型为：组织名称时，查询范围仅支持当前节点查询");
        }
    }

    @Override
    @ApiOperation("根据组织ID分页查询用户列表主要信息")
    public ResponseEntity<Page<OrgUserModel.OrgUserResponse>> page(
            OrgUserModel.OrgUserRequest request, Pageable pageable) {
        // This endpoint applies the same size cap, sort removal and rangeType routing as
        // pageComplex, but it has no queryType or created-date checks and fills an OrgUserBO
        // instead.
        Assert.isTrue(pageable.getPageSize() <= 100, "每页记录数不能大于100条");
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.unsorted());
        if (null == request.getRangeType()) {
            request.setRangeType(0);
        }
        log.info("OrgUserRequest.request:{},page:{}", request, pageable);
        OrgUserBO orgUserBO = new OrgUserBO();
        BeanUtils.copyProperties(request, orgUserBO);
        Page<OrgUserDTO> page;
        if (0 == request.getRangeType()) {
            page = orgUserService.pageByCurrentOrg(pageable, orgUserBO);
        } else {
            page = orgUserService.pageByBelongOrg(pageable, orgUserBO);
        }
        Page<OrgUserModel.OrgUserResponse> responsePage = page.map(e -> {
            OrgUserModel.OrgUserResponse response = new OrgUserModel.OrgUserResponse();
            BeanUtils.copyProperties(e, response);
            return response;
        });
        return ResponseEntity.ok(responsePage);
    }
}
