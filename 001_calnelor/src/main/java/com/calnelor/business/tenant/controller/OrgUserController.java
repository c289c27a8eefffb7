/*
 * Pages organization users in two ways: page uses only the org fields copied from the request, and
 * pageComplex first picks one org identifier (ID, code or name) and normalizes the creation-date
 * range. Both reject page sizes over 100 and drop any requested sort. A rangeType of 0, which is
 * also the default when it is null, calls the current-org service method, and any other value
 * calls the pageByBelongOrg variant. pageComplex's helper checks change the request in place
 * before its fields are copied into the BO. Service DTOs are then copied property by property into
 * response models.
 */
package com.calnelor.business.tenant.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.user.OrgUserApi;
import com.calnelor.api.model.user.OrgUserModel;
import com.calnelor.bo.user.OrgUserBO;
import com.calnelor.bo.user.OrgUserComplexBO;
import com.calnelor.business.tenant.service.OrgUserService;
import com.calnelor.dto.user.OrgUserDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "组织用户查询")
@RestController
public class OrgUserController implements OrgUserApi {

    private static final Logger log = LoggerFactory.getLogger(OrgUserController.class);

    private final OrgUserService orgUserService;

    public OrgUserController(OrgUserService orgUserService) {
        this.orgUserService = orgUserService;
    }
    /**
     * 按组织ID、Code或名称多条件分页查询用户列表
     */
    @Override
    @ApiOperation(value = "根据组件(ID、Code、名称)多条件分页查询用户列表")
    public ResponseEntity<Page<OrgUserModel.OrgUserResponse>> pageComplex(OrgUserModel.OrgUserComplexRequest request ,Pageable pageable){
        // Spring's Assert throws IllegalArgumentException, so a size of 101 is rejected outright
        // rather than reduced to 100.
        Assert.isTrue(pageable.getPageSize() <= 100,"每页记录数不能大于100条");
        // Rebuilds the Pageable with the same page and size but Sort.unsorted(), discarding any
        // sort parameters from the client.
        pageable = PageRequest.of(pageable.getPageNumber(),pageable.getPageSize(),Sort.unsorted());
        // 校验请求参数
        this.checkQueryType(request);
        if(null == request.getRangeType()){
            request.setRangeType(0);
        }
        log.info("OrgUserRequest.request:{},page:{}",request,pageable);
        // Must run before copyProperties, because it rewrites the date fields that get copied into
        // the BO.
        this.checkCreatedTimeBeginEnd(request);
        OrgUserComplexBO orgUserBO = new OrgUserComplexBO();
        BeanUtils.copyProperties(request,orgUserBO);
        Page<OrgUserDTO> page;
        if(0 == request.getRangeType().intValue()){
            page  = orgUserService.pageByCurrentOrgQueryType(pageable,orgUserBO);
        }else{
            page  = orgUserService.pageByBelongOrgQueryType(pageable,orgUserBO);
        }
        // Page.map converts the content and keeps the page number, size and total count.
        Page<OrgUserModel.OrgUserResponse> responsePage = page.map(e->{
            OrgUserModel.OrgUserResponse response = new OrgUserModel.OrgUserResponse();
            BeanUtils.copyProperties(e,response);
            return response;
        });
        return ResponseEntity.ok(responsePage);
    }
    private void checkCreatedTimeBeginEnd(OrgUserModel.OrgUserComplexRequest request){
        // 未指定创建时间范围时不按时间过滤
        if(request.getCreatedDateBegin() == null && request.getCreatedDateEnd() == null) {
            return;
        }
        if(request.getCreatedDateBegin() != null) {
            // A start date without an end date is rejected.
            Assert.notNull(request.getCreatedDateEnd(), "按时间范围，用户创建时间结束时间不能为空");
        }
        // 仅指定结束时间时，不设开始时间
        if(request.getCreatedDateBegin() == null) {
            // With only an end date, the end moves forward one day at its own time of day, so an
            // end of day D at 00:00 takes in all of day D.
            request.setCreatedDateEnd(new DateTime(request.getCreatedDateEnd()).plusDays(1).toDate());
            return;
        }
        DateTime tempDate = new DateTime(request.getCreatedDateBegin());
        // Cuts the start back to midnight in the JVM default zone; for example D at 14:00 becomes
        // D at 00:00.
        DateTime beginDate = new DateTime(tempDate.getYear(),tempDate.getMonthOfYear(),tempDate.getDayOfMonth(),0,0,0);
        log.info("beginDate:{}",beginDate.toDateTime());
        tempDate = new DateTime(request.getCreatedDateEnd());
        tempDate = tempDate.plusDays(1);
        request.setCreatedDateBegin(beginDate.toDate());
        request.setCreatedDateEnd(tempDate.toDate());
        // The check runs after both fields are rewritten. Start D and end D pass, because the end
        // becomes D+1 at 00:00. An end of D-1 at 00:00 becomes D at 00:00, which is not after the
        // start, so it fails.
        Assert.isTrue(tempDate.isAfter(beginDate),"用户创建时间的查询结束时间应该大于查询开始时间");
    }

    /**
     * Clears the two org fields that were not chosen, so only the selected identifier reaches the
     * BO and the service.
     */
    private void checkQueryType(OrgUserModel.OrgUserComplexRequest request){
        // 1-ID 2-Code 3-名称
        if(1 == request.getQueryType().intValue()){
            request.setOrgCode(null);
            request.setOrgName(null);
            // An orgId of 0 is accepted; only null or negative values fail.
            Assert.isTrue(request.getOrgId() != null && request.getOrgId()>=0,"查询类型为：组织ID查询，组织ID为必填且ID大于等于0");
            return ;
        }
        if(2 == request.getQueryType().intValue()){
            request.setOrgId(null);
            request.setOrgName(null);
            Assert.hasText(request.getOrgCode(),"查询类型为：组织Code查询，组织Code为必填");
            return ;
        }
        if(3 == request.getQueryType().intValue()){
            request.setOrgCode(null);
            request.setOrgId(null);
            Assert.hasText(request.getOrgName(),"查询类型为：组织名称，组织名称为必填");
            Assert.isTrue(request.getRangeType()!=null,"查询类型为：组织名称时，查询范围不能为空且仅支持当前节点查询");
            Assert.isTrue(request.getRangeType() == 0 ,"查询类型为：组织名称时，查询范围仅支持当前节点查询");
            // Query types other than 1, 2 and 3 fall through with no field cleared or checked.
            return ;
        }
    }
    @Override
    @ApiOperation(value = "根据组织ID分页查询用户列表主要信息")
    public ResponseEntity<Page<OrgUserModel.OrgUserResponse>> page(OrgUserModel.OrgUserRequest request,Pageable pageable){

        Assert.isTrue(pageable.getPageSize() <= 100,"每页记录数不能大于100条");
        pageable = PageRequest.of(pageable.getPageNumber(),pageable.getPageSize(),Sort.unsorted());
        if(null == request.getRangeType()){
            request.setRangeType(0);
        }
        log.info("OrgUserRequest.request:{},page:{}",request,pageable);
        OrgUserBO orgUserBO = new OrgUserBO();
        BeanUtils.copyProperties(request,orgUserBO);
        Page<OrgUserDTO> page;
        // A rangeType of 0 selects pageByCurrentOrg, and any other value selects pageByBelongOrg.
        if(0 == request.getRangeType().intValue()){
            page  = orgUserService.pageByCurrentOrg(pageable,orgUserBO);
        }else{
            page  = orgUserService.pageByBelongOrg(pageable,orgUserBO);
        }
        Page<OrgUserModel.OrgUserResponse> responsePage = page.map(e->{
            OrgUserModel.OrgUserResponse response = new OrgUserModel.OrgUserResponse();
            BeanUtils.copyProperties(e,response);
            return response;
        });
        return ResponseEntity.ok(responsePage);
    }

}
