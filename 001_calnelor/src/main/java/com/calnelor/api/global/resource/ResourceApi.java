/*
 * Declares resource endpoints: paged search, create, full update, lookup, delete and status
 * change. It also covers appending to a resource from a save model, binding APIs to a resource,
 * and listing a user's role resources as DTOs.
 */
package com.calnelor.api.global.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.entity.Resource;
import java.util.List;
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
 * Routes of the global (platform-wide) jobs under /resources; ResourceController implements them.
 */
@ResponseBody
public interface ResourceApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources")
    ResponseEntity<Page<Resource>> page(ResourceModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources")
    ResponseEntity<Resource> create(@RequestBody @Valid ResourceModel.Request.Save model);

    /**
     * update and append both take a validated Save model for an existing id but differ by verb and
     * path: PUT on /resources/{id} versus POST on /resources/{id}/append.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/{id}")
    ResponseEntity<Resource> update(@PathVariable("id") long id, @RequestBody @Valid ResourceModel.Request.Save model);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/{id}")
    ResponseEntity<Resource> info(@PathVariable("id") long id);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/{id}")
    ResponseEntity<String> delete(@PathVariable("id") long id);

    /**
     * Both id and status are primitives, so non-numeric text fails conversion before reaching the
     * implementation.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/{id}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("id") long id, @PathVariable("status") int status);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/{id}/append")
    ResponseEntity<Resource> append(@PathVariable("id") long id, @RequestBody @Valid ResourceModel.Request.Save model);

    /**
     * The BindApis body is validated before the implementation runs, and the reply is a bare
     * string.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/{id}/bind-apis")
    ResponseEntity<String> bindApis(@PathVariable("id") long id, @RequestBody @Valid ResourceModel.Request.BindApis bindApis);

    /**
     * Although it sits under /resources, the first path segment here is a user id, not a resource
     * id, and it binds to a boxed Long. The response is a list of DTOs rather than entities.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/{userId}/get-user-role-resource")
    ResponseEntity<List<ResourceDto>> getUserRoleResource(@PathVariable("userId") Long userId);
}
