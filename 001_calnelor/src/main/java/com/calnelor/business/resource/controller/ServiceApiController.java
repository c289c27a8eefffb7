/*
 * Exposes tenant-scoped read endpoints for service APIs: a page of service APIs, one service API
 * by id, and a page of the resources linked to a service API. Each page query uses descending
 * createTime as its default sort and sets the tenant on the query only when the id is positive.
 * The work is then handed to ServiceApiService or ResourceService.
 */
package com.calnelor.business.resource.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.api.tenant.resource.ServiceApiApi;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ServiceApiService;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ServiceApi;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

/**
 * 服务接口相关接口.
 */
@Tag(name = "服务接口相关接口")
@Validated
@Controller
public class ServiceApiController implements ServiceApiApi {
    private static final Logger log = LoggerFactory.getLogger(ServiceApiController.class);

    private final ServiceApiService serviceApiService;

    /**
     * Used only by resources, to page the resources attached to a given service API.
     */
    private final ResourceService resourceService;

    public ServiceApiController(ServiceApiService serviceApiService, ResourceService resourceService) {
        this.serviceApiService = serviceApiService;
        this.resourceService = resourceService;
    }

    @AuthorizedDefinition(resources = "xforce:operation:serviceApi:read")
    @Operation(description = "租户关联服务包接口分页列表")
    public ResponseEntity<Page<ServiceApi>> page(@Parameter(required = true) long tenantId, @ParameterObject ServiceApiModel.Request.Query query, @ParameterObject Pageable pageable) {
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // A non-positive tenant id keeps whatever tenant filter the query already holds; e.g.
        // tenantId 0 runs the query without overriding it.
        if (tenantId > 0) {
            query.setTenantId(tenantId);
        }
        Page<ServiceApi> result = serviceApiService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:serviceApi:read")
    @Operation(description = "租户关联服务包接口信息")
    public ResponseEntity<ServiceApi> info(long tenantId,long id) {
        // The lookup uses id alone; the tenantId argument is accepted but not passed to the
        // service.
        ServiceApi result = serviceApiService.findById(id);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:serviceApi:read")
    @Operation(description = "租户关联服务包接口对应的资源码分页列表")
    public ResponseEntity<Page<Resource>> resources(@Parameter(required = true) long tenantId, @Parameter(required = true) long serviceApiId, @ParameterObject Pageable pageable) {
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // Builds a fresh resource query, so only the tenant and the service API id filter this
        // page and no client-supplied query fields apply.
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        if (tenantId > 0) {
            query.setTenantId(tenantId);
        }
        query.setServiceApiId(serviceApiId);
        Page<Resource> result = resourceService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

}
