/*
 * Declares service-package endpoints: paged search, create, update, lookup, status change, a check
 * of resource sets bound to a package, and delete. It also declares list, import and file download
 * methods with no mapping annotations here. The servlet request and response types appear only on
 * those three methods.
 */
package com.calnelor.api.global.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.entity.ServicePackage;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Routes of the global (platform-wide) jobs under /packages; ServicePackageController implements them.
 */
@ResponseBody
public interface ServicePackageApi {

    /**
     * Query fields bind from request parameters, and Pageable from page, size and sort. With
     * default properties the path is /api/global/packages.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages")
    ResponseEntity<Page<ServicePackage>> page(ServicePackageModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages")
    ResponseEntity<ServicePackage> create(@RequestBody @Valid ServicePackageModel.Request.Save model);

    /**
     * Create and update share the validated Save model, and update takes the target id from the
     * path.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/{id}")
    ResponseEntity<ServicePackage> update(@PathVariable("id") long id, @RequestBody @Valid ServicePackageModel.Request.Save model);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/{id}")
    ResponseEntity<ServicePackage> info(@PathVariable("id") long id);

    /**
     * Both id and status are primitives, so non-numeric path text fails conversion before the
     * implementation is called.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/{id}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("id") long id, @PathVariable("status") int status);

    /**
     * resourcesetIds is required and arrives as one raw string, so any splitting into ids happens
     * in the implementation. The reply maps Long ids to Boolean values.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/{id}/valid-resourcesets-bound")
    ResponseEntity<Map<Long, Boolean>> validResourcesetsBound(@PathVariable("id") long id, @RequestParam(value = "resourcesetIds") String resourcesetIds);

    /**
     * Delete shares /packages/{id} with info and update and differs only by HTTP method. The
     * literal valid-resourcesets-bound suffix keeps that check on a route of its own.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/{id}")
    ResponseEntity<String> delete(@PathVariable("id") long id);

    /** mapped by the controller (/packages/list) */
    ResponseEntity<List<ServicePackage>> list(ServicePackageModel.Request.Query query, Sort sort);

    /** mapped by the controller (/packages/import) */
    ResponseEntity<Long> importData(MultipartFile file, HttpServletRequest request);

    /** mapped by the controller (/api/global/packages/file/{fileId}) */
    void download(String fileId, HttpServletRequest request, HttpServletResponse response);
}
