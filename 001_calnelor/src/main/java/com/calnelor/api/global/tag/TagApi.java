/*
 * Declares the HTTP contract for tags: paged listing, create, update, detail and delete, all
 * rooted at one placeholder path. Each path expands from two properties with defaults. With
 * neither property set, the collection route is /api/global/tags; a version value of /v2 would
 * give /api/global/v2/tags.
 */
package com.calnelor.api.global.tag;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.TagModel;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /tags; TagController implements them.
 */
@ResponseBody
public interface TagApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tags")
    ResponseEntity<Page<TagModel.Response.QueryResult>> page(TagModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tags")
    ResponseEntity<String> create(@RequestBody @Valid TagModel.Request.Create tenant);

    /**
     * update reuses the Create body type, so an edit is checked against the same bean constraints
     * as a create. id binds to a primitive long, so a non-numeric segment fails conversion and
     * never reaches the implementation.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tags/{id}")
    ResponseEntity<String> update(@PathVariable("id") long id, @RequestBody @Valid TagModel.Request.Create tenant);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tags/{id}/detail")
    ResponseEntity<TagModel.Response.QueryResult> detail(@PathVariable("id") Long id);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tags/{id}")
    ResponseEntity<String> delete(@PathVariable("id") Long id);
}
