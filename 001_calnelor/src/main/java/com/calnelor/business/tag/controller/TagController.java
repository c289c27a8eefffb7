/*
 * Exposes tag paging, create, update, detail and delete endpoints by passing each call straight to
 * TagService and wrapping the result in ResponseEntity.ok. Create and update share createOrUpdate
 * and differ only in whether an id is passed, and the value createOrUpdate returns is sent back as
 * a string.
 */
package com.calnelor.business.tag.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.tag.TagApi;
import com.calnelor.api.model.TagModel;
import com.calnelor.business.tag.service.TagService;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 标签管理
 */
@RestController
public class TagController implements TagApi {

    private final TagService tagService;

    public TagController(TagService tagService) {
        this.tagService = tagService;
    }

    @Override
    public ResponseEntity<Page<TagModel.Response.QueryResult>> page(TagModel.Request.Query query, Pageable pageable) {
        return ResponseEntity.ok(tagService.findByQuery(query, pageable));
    }

    @Override
    public ResponseEntity<String> create(TagModel.Request.Create tenant) {
        // Passing a null id is what selects the create path in createOrUpdate; its return value is
        // turned into text with String.valueOf.
        return ResponseEntity.ok(String.valueOf(tagService.createOrUpdate(tenant, null)));
    }

    @Override
    public ResponseEntity<String> update(long id, TagModel.Request.Create tenant) {
        // The same request model as create is used; here the path id is what makes createOrUpdate
        // update instead of create.
        return ResponseEntity.ok(String.valueOf(tagService.createOrUpdate(tenant, id)));
    }

    @Override
    public ResponseEntity<TagModel.Response.QueryResult> detail(Long id) {
        return ResponseEntity.ok(tagService.queryById(id));
    }

    @Override
    public ResponseEntity<String> delete(Long id) {
        tagService.deleteById(id);
        // Delete sends ResponseEntity.ok() with no body, since deleteById returns nothing to pass
        // back.
        return ResponseEntity.ok();
    }
}
