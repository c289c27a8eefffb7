/*
 * Exposes greyscale configuration management over HTTP; every route is built from the same prefix
 * placeholders, so with default properties the base path is /api/global/greyscale-configs. Each
 * handler passes its bound input to the one injected GreyscaleConfigService. It then returns
 * either the service's result or an empty OK response, and the controller keeps no state beyond
 * that service reference.
 */
package com.calnelor.business.conf.controller;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.GreyscaleModel;
import com.calnelor.business.greyscale.service.GreyscaleConfigService;
import com.calnelor.entity.GreyscaleConfig;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 灰度配置
 * </p>
 */
@RestController
@Tag(name = "灰度配置")
public class GreyscaleConfigController implements Uri {

    /**
     * Supplied through the constructor, this is the only dependency, and every handler delegates
     * to it.
     */
    private final GreyscaleConfigService greyscaleConfigService;

    public GreyscaleConfigController(GreyscaleConfigService greyscaleConfigService) {
        this.greyscaleConfigService = greyscaleConfigService;
    }

    @Operation(description = "查询灰度配置")
    @GetMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs"})
    public ResponseEntity<Page<GreyscaleConfig>> list(@ParameterObject Pageable pageable) {
        // Spring builds the Pageable from request parameters such as page, size and sort, and the
        // resulting Page is returned unchanged.
        return ResponseEntity.ok(greyscaleConfigService.page(pageable));
    }

    @Operation(description = "按类型查询灰度配置(直接从缓存中获取，没有分页),1租户，2公司")
    @GetMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs/{type}"})
    public ResponseEntity<List<GreyscaleConfig>> listByType(@PathVariable(value = "type") Integer type) {
        // The type segment must convert to an Integer, so a non-numeric value fails binding before
        // this line runs. A request for /greyscale-configs/refresh does not land here, because
        // Spring prefers the literal refresh mapping over this pattern.
        return ResponseEntity.ok(greyscaleConfigService.loadConfigByType(type));
    }

    @Operation(description = "新增灰度配置")
    @PostMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs/save"})
    public ResponseEntity<String> save(@RequestBody @Validated GreyscaleModel.Save request) {
        // @Validated applies any bean-validation constraints on GreyscaleModel.Save before this
        // call, so a body that breaks them never reaches the service.
        greyscaleConfigService.save(request);
        return ResponseEntity.ok();
    }

    @Operation(description = "批量新增灰度配置")
    @PostMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs/save/batch"})
    public ResponseEntity<String> saveBatch(@RequestBody @Validated GreyscaleModel.BatchSave request) {
        greyscaleConfigService.batchSave(request);
        return ResponseEntity.ok();
    }

    @Operation(description = "删除灰度配置")
    @DeleteMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs/delete/{id}"})
    public ResponseEntity<String> delete(@PathVariable(value = "id") Long id) {
        // Whether an unknown id is an error is left to the service; the response is OK whenever
        // the call returns normally.
        greyscaleConfigService.deleteById(id);
        return ResponseEntity.ok();
    }

    @Operation(description = "批量删除灰度配置")
    @DeleteMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs/delete/batch"})
    public ResponseEntity<String> deleteBatch(@RequestBody List<Long> idSet) {
        // The ids come from a JSON array in the request body. /delete/batch is matched instead of
        // /delete/{id} because the literal segment is more specific than the pattern.
        greyscaleConfigService.batchDeleteByIds(idSet);
        return ResponseEntity.ok();
    }

    @Operation(description = "禁用灰度配置")
    @PostMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs/disable/{id}"})
    public ResponseEntity<String> disable(@PathVariable(value = "id") Long id) {
        // As with enable and delete, a non-numeric id fails conversion to Long before the service
        // is called.
        greyscaleConfigService.disableById(id);
        return ResponseEntity.ok();
    }

    @Operation(description = "启用灰度配置")
    @PostMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs/enable/{id}"})
    public ResponseEntity<String> enable(@PathVariable(value = "id") Long id) {
        greyscaleConfigService.enableById(id);
        return ResponseEntity.ok();
    }

    @Operation(description = "手动刷新灰度配置缓存")
    @GetMapping({"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/greyscale-configs/refresh"})
    public ResponseEntity<String> refresh() {
        // Mapped as GET with no input, so a plain request to the refresh URL is enough to trigger
        // pubRefresh.
        greyscaleConfigService.pubRefresh();
        return ResponseEntity.ok();
    }
}
