/*
 * REST endpoints for system enum values: paging, listing or deleting a whole enum group, and
 * adding, updating or deleting single items, each handed straight to SysEnumService with the
 * result wrapped in ResponseEntity. Every path starts with the configurable prefix and version
 * placeholders; with neither property set, the page endpoint resolves to
 * /api/global/sys-enum/page.
 */
package com.calnelor.business.conf.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.SysEnumModel;
import com.calnelor.business.conf.service.SysEnumService;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.entity.SysEnum;

import io.geewit.core.jackson.view.View;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
public class SysEnumController  implements Uri {

    /**
     * Supplied through the constructor; it is the only collaborator, and every endpoint depends on
     * it.
     */
    private SysEnumService sysEnumService;

    public SysEnumController(SysEnumService sysEnumService) {
        this.sysEnumService = sysEnumService;
    }

    @ApiOperation("分页查询枚举值信息")
    @JsonView(View.class)
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sys-enum/page")
    public ResponseEntity<Page<SysEnum>> page(@SpringQueryMap SysEnumModel.Query query, Pageable pageable) {
        // Hands the client's Pageable to PageableFactory together with createTime descending as
        // the default sort, so pages without an explicit order come back newest first.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC,
                new String[]{"createTime"}));
        // Filter fields arrive through @SpringQueryMap, which binds the query-string parameters
        // onto the Query object.
        Page<SysEnum> page = sysEnumService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    @ApiOperation("查询一组枚举值信息")
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sys-enum/enum-group")
    @JsonView(View.class)
    public ResponseEntity<List<SysEnum>> getEnumGroup(@RequestParam(value = "enumGroupName", required = true) String enumGroupName) {
        // enumGroupName is required, so a request without it is rejected by Spring before this
        // call runs.
        List<SysEnum> enumList = sysEnumService.getByEnumGroupName(enumGroupName);
        return ResponseEntity.ok(enumList);
    }

    @ApiOperation("刪除一组枚举值")
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sys-enum/enum-group")
    public ResponseEntity<String> deleteByGroupName(@RequestParam(value = "enumGroupName", required = true) String enumGroupName) {
        // Removes every enum value under the given group name; the response carries no body.
        sysEnumService.deleteByGroupName(enumGroupName);
        return ResponseEntity.ok();
    }

    @ApiOperation("删除单个枚举值信息")
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sys-enum/enum-item/{id}")
    public ResponseEntity<String> deleteSysEnum(@PathVariable("id") long id) {
        // The id is bound to a primitive long, so a non-numeric path segment fails conversion
        // before reaching the service.
        sysEnumService.delete(id);
        return ResponseEntity.ok();
    }


    @ApiOperation("新增枚举值信息")
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sys-enum/enum-item")
    public ResponseEntity<SysEnum> addSysEnum(@RequestBody @Validated(ValidationGroup.OnCreate.class) SysEnumModel.Save model) {
        // The body has already passed the constraints in the OnCreate validation group.
        SysEnum sysEnum = sysEnumService.add(model);
        return ResponseEntity.ok(sysEnum);
    }

    @ApiOperation("更新枚举值信息")
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sys-enum/enum-item")
    public ResponseEntity<SysEnum> updateSysEnum(@RequestBody @Validated(ValidationGroup.OnCreate.class) SysEnumModel.Update model) {
        // Update bodies are checked against the same OnCreate group as additions before the
        // service applies them.
        SysEnum sysEnum = sysEnumService.update(model);
        return ResponseEntity.ok(sysEnum);
    }

}
