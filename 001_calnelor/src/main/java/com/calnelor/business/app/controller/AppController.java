/*
 * Spring MVC controller for managing apps, where each endpoint hands its inputs to AppService and
 * wraps the result. Paged lookup comes in two forms: one builds a JPA Specification from raw
 * request parameters, and the other passes a typed query model straight to the service. Endpoints
 * that read require the read resource code, and those that change data require the save code.
 */
package com.calnelor.business.app.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.app.AppApi;
import com.calnelor.api.model.AppModel;
import com.calnelor.business.app.service.AppService;
import com.calnelor.entity.App;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.data.jpa.essential.web.servlet.Servlets;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

@Tag(name = "应用相关接口", description = "应用相关接口")
@Validated
@Controller
public class AppController implements AppApi {
    private static final Logger log = LoggerFactory.getLogger(AppController.class);

    /**
     * Constructor-injected service that every endpoint delegates to; the controller keeps no other
     * state.
     */
    private final AppService appService;

    public AppController(AppService appService) {
        this.appService = appService;
    }

    @AuthorizedDefinition(resources = "xforce:business:app:read")
    @Operation(summary = "获取应用分页", description = "通过分页参数，获取应用分页", hidden = true)
    @ResponseBody
    @RequestMapping(name = "应用分页列表查询", value = "/api/global/apps/query", method = RequestMethod.GET)
    public Page<App> page(WebRequest request, @ParameterObject Pageable pageable) {
        // Only request parameters whose names begin with "search_" are gathered, so other query
        // parameters never act as filters here.
        Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
        // The parsed filters become a Specification that the service applies together with the
        // paging and sorting taken from pageable.
        Specification<App> specification = DynamicSpecifications.bySearchFilter(filters);
        Page<App> page = appService.page(specification, pageable);
        return page;
    }

    @AuthorizedDefinition(resources = "xforce:business:app:read")
    @Operation(summary = "获取应用分页", description = "通过分页参数，获取应用分页")
    @Override
    public ResponseEntity<Page<App>> page(@ParameterObject AppModel.Request.Query query, @ParameterObject Pageable pageable) {
        // Typed counterpart of the hidden paging endpoint above: the filter criteria arrive as a
        // query model rather than prefixed parameters.
        Page<App> result = appService.page(query, pageable);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:app:read")
    @Operation(summary = "获取应用列表", description = "通过参数，获取应用列表", hidden = true)
    @ResponseBody
    @RequestMapping(name = "应用列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/apps/list", method = RequestMethod.GET)
    public ResponseEntity<List<App>> list() {
        // No paging or filter input reaches the service, so the result is whatever its no-argument
        // list returns.
        List<App> result = appService.list();
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:app:save")
    @Operation(description = "新增应用")
    @Override
    public ResponseEntity<App> create(AppModel.Request.Save model) {
        App result = appService.create(model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:app:save")
    @Operation(description = "修改应用")
    @Override
    public ResponseEntity<App> update(@Parameter(required = true) long appId, @Parameter(required = true) AppModel.Request.Save model) {
        // Update reuses the same Save model as create and adds the id of the target app.
        App result = appService.update(appId, model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:app:save")
    @Operation(description = "修改应用状态")
    @Override
    public ResponseEntity<String> updateStatus(@Parameter(required = true) long appId, @Parameter(required = true) int status) {
        // The status value is passed through unchanged, and the reply is a fixed confirmation text
        // rather than the updated entity.
        appService.updateStatus(appId, status);
        return ResponseEntity.ok("修改成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:app:read")
    @Operation(description = "根据id获取应用信息")
    @Override
    public ResponseEntity<App> info(long appId) {
        App result = appService.findById(appId);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:app:save")
    @Operation(description = "根据id删除帐号")
    @Override
    public ResponseEntity<String> delete(@Parameter(required = true) long appId) {
        // Deletion also answers with a fixed text, so callers get no copy of the removed entity.
        appService.deleteById(appId);
        return ResponseEntity.ok("删除成功");
    }

    /**
     * This endpoint has no AuthorizedDefinition, unlike every other endpoint in this controller.
     */
    @Operation(description = "获取当前用户可管理app集合")
    @ResponseBody
    @RequestMapping(name = "获取当前用户可管理app集合", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/apps", method = RequestMethod.GET)
    public ResponseEntity<Set<Long>> currentApps() {
        // Only app ids are returned, not full App entities.
        Set<Long> appIds = appService.currentAppIds();
        return ResponseEntity.ok(appIds);
    }
}
