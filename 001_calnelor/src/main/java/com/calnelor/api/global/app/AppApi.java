/*
 * Declares the HTTP contract for App records: paged search, create, full update, status change,
 * single lookup and delete, all under one configurable path. Because the interface carries
 * @ResponseBody, each return value is written into the response body rather than read as a view
 * name.
 */
package com.calnelor.api.global.app;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AppModel;
import com.calnelor.entity.App;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /apps; AppController implements them.
 */
@ResponseBody
public interface AppApi {

    /**
     * The query object has no annotation, so Spring binds its fields from request parameters, and
     * Pageable is built from the page, size and sort parameters. With default properties the path
     * is /api/global/apps.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/apps")
    ResponseEntity<Page<App>> page(AppModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/apps")
    ResponseEntity<App> create(@RequestBody @Valid AppModel.Request.Save model);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/apps/{appId}")
    ResponseEntity<App> update(@PathVariable("appId") long appId, @RequestBody @Valid AppModel.Request.Save model);

    /**
     * Both path segments bind to primitives, so a non-numeric appId or status fails type
     * conversion before the implementation runs.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/apps/{appId}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("appId") long appId, @PathVariable("status") int status);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/apps/{appId}")
    ResponseEntity<App> info(@PathVariable("appId") long appId);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/apps/{appId}")
    ResponseEntity<String> delete(@PathVariable("appId") long appId);
}
