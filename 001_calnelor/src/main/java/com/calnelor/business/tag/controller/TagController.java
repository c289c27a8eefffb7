package com.calnelor.business.tag.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.tag.TagApi;
import com.calnelor.api.model.TagModel;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * @Description 标签管理
 */
public class TagController implements TagApi {
    @Override
    public ResponseEntity<Page<TagModel.Response.QueryResult>> page(TagModel.Request.Query query, Pageable pageable) {
        return null;
    }

    @Override
    public ResponseEntity<String> create(TagModel.Request.Create tenant) {
        return null;
    }

    @Override
    public ResponseEntity<String> update(long id, TagModel.Request.Create tenant) {
        return null;
    }

    @Override
    public ResponseEntity<TagModel.Response.QueryResult> detail(Long id) {
        return null;
    }

    @Override
    public ResponseEntity<String> delete(Long id) {
        return null;
    }
}
