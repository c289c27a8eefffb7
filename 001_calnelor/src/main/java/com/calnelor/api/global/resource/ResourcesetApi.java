/*
 * Declares create, read, update and delete, paged search and status change for Resourceset
 * records, with every route under one configurable /resourcesets base path.
 */
package com.calnelor.api.global.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.entity.Resourceset;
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
 * Routes of the global (platform-wide) jobs under /resourcesets; ResourceSetController implements them.
 */
@ResponseBody
public interface ResourcesetApi {

    /**
     * With default properties the path resolves to /api/global/resourcesets. The Query fields bind
     * from request parameters, and Pageable from page, size and sort.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets")
    ResponseEntity<Page<Resourceset>> page(ResourcesetModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets")
    ResponseEntity<Resourceset> create(@RequestBody @Valid ResourcesetModel.Request.Save model);

    /**
     * Update reuses the same validated Save model as create and takes the target id from the path.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/{id}")
    ResponseEntity<Resourceset> update(@PathVariable("id") long id, @RequestBody @Valid ResourcesetModel.Request.Save model);

    /**
     * The new status comes from the path as a primitive int, so a non-numeric value is rejected
     * during binding.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/{id}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("id") long id, @PathVariable("status") int status);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/{id}")
    ResponseEntity<Resourceset> info(@PathVariable("id") long id);

    /**
     * Delete, info and update share /resourcesets/{id} and are told apart only by HTTP method.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/{id}")
    ResponseEntity<String> delete(@PathVariable("id") long id);
}
