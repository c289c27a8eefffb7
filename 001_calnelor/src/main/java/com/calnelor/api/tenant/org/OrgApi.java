/*
 * Declares the Spring MVC routes for reading and changing a tenant's organisation structure:
 * paging and listing OrgStruct records, creating and importing them, updating, status changes,
 * deletion, and walks over roots, children, descendants and the whole tree. Each path is built
 * from a prefix, the tenantKey segment, an optional version and then /orgs. The prefix property
 * falls back to /api and the version property to empty, so with neither set the base is
 * /api/{tenantKey}/orgs. Most routes that name an org take orgKey together with byTenantCode and
 * byOrgCode switches, each arriving as false when omitted. Results are wrapped in the project's
 * own ResponseEntity or ResponseBoolenEntity, not Spring's class of the same name.
 */
package com.calnelor.api.tenant.org;

import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.User;
import java.util.List;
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

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /orgs; OrgController implements them.
 */
@ResponseBody
public interface OrgApi {

    /**
     * The query model and the Pageable are bound from query-string parameters rather than a body;
     * Spring Data's web support fills the Pageable from page, size and sort, and uses its defaults
     * when they are absent.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs")
    ResponseEntity<Page<OrgStruct>> page(@PathVariable("tenantKey") String tenantKey, OrgModel.Request.Query query, Pageable pageable);

    /**
     * Applies the same filter as page but returns an unpaged List ordered by the Sort bound from
     * sort parameters. Because list is a literal segment, Spring matches GET /orgs/list here ahead
     * of GET /orgs/{orgKey}, so an org keyed list can't be read through info.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/list")
    ResponseEntity<List<OrgStruct>> list(@PathVariable("tenantKey") String tenantKey, OrgModel.Request.Query query, Sort sort);

    /**
     * The body is validated before the method runs; there is no byOrgCode switch because no org
     * key appears in this path.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs")
    ResponseEntity<OrgStruct> create(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid OrgModel.Request.Save model);

    /**
     * Imports a list of org models under the parent named by parentKey, and byOrgCode is paired
     * with parentKey, the only org key in the path. The answer is a single Boolean, so per-record
     * outcomes are only available from batch-import-with-result.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{parentKey}/batch-import-children-into-parent")
    ResponseEntity<Boolean> batchImportChildrenIntoParent(@PathVariable("tenantKey") String tenantKey, @PathVariable("parentKey") String parentKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestBody @Valid List<OrgModel.Request.Save> models);

    /**
     * Takes the same list body as the route above but names no parent in the path and offers no
     * byOrgCode switch.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/batch-import")
    ResponseEntity<Boolean> batchImport(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid List<OrgModel.Request.Save> models);

    /**
     * No other PUT route shares this pattern, so any orgKey, including words such as tree or
     * roots, reaches this method.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{orgKey}")
    ResponseEntity<OrgStruct> update(@PathVariable("tenantKey") String tenantKey, @PathVariable("orgKey") String orgKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestBody @Valid OrgModel.Request.Save model);

    /**
     * status is a path segment converted to int, so /status/abc fails conversion before the method
     * runs; PATCH /orgs/k1/status/1 arrives as orgKey k1, status 1 and both switches false.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{orgKey}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("tenantKey") String tenantKey, @PathVariable("orgKey") String orgKey, @PathVariable("status") int status, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode);

    /**
     * Answers with a String rather than the removed OrgStruct.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{orgKey}")
    ResponseEntity<String> delete(@PathVariable("tenantKey") String tenantKey, @PathVariable("orgKey") String orgKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode);

    /**
     * Pages the users of one org with the UserModel filter; unlike its neighbours it takes no
     * byTenantCode or byOrgCode switch.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{orgKey}/users")
    ResponseEntity<Page<User>> users(@PathVariable("tenantKey") String tenantKey, @PathVariable("orgKey") String orgKey, UserModel.Request.Query query, Pageable pageable);

    /**
     * userId and withUserBoundFlag have no default, so each arrives as null when omitted, unlike
     * byTenantCode, which arrives as false. The literal roots segment wins over GET
     * /orgs/{orgKey}.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/roots")
    ResponseEntity<List<OrgStruct>> roots(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "userId", required = false) Long userId, @RequestParam(value = "withUserBoundFlag", required = false) Boolean withUserBoundFlag);

    /**
     * Takes the same nullable userId and withUserBoundFlag pair as roots, plus byOrgCode for the
     * orgKey in the path.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{orgKey}/children")
    ResponseEntity<List<OrgStruct>> children(@PathVariable("tenantKey") String tenantKey, @PathVariable("orgKey") String orgKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestParam(value = "userId", required = false) Long userId, @RequestParam(value = "withUserBoundFlag", required = false) Boolean withUserBoundFlag);

    /**
     * Spring prefers literal segments over a variable, so GET /orgs/list, /orgs/roots, /orgs/tree
     * and /orgs/by-org-keys never reach this method, and orgs keyed by those words can't be
     * fetched here.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{orgKey}")
    ResponseEntity<OrgStruct> info(@PathVariable("tenantKey") String tenantKey, @PathVariable("orgKey") String orgKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode);

    /**
     * TreeQuery is bound from query parameters, and the answer is one OrgStruct rather than a
     * list.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/tree")
    ResponseEntity<OrgStruct> tree(@PathVariable("tenantKey") String tenantKey, OrgModel.Request.TreeQuery treeQuery);

    /**
     * Returns a flat List for the org named by orgKey, where tree returns a single object.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{orgKey}/descendants")
    ResponseEntity<List<OrgStruct>> descendants(@PathVariable("tenantKey") String tenantKey, @PathVariable("orgKey") String orgKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode);

    /**
     * scope and orgKeys are required, so a request missing either is rejected before the method
     * runs, and scope must match the name of a TreeModel.OrgScope constant. orgKeys arrives as one
     * string, and byId is a primitive boolean that falls back to false.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/by-org-keys")
    ResponseEntity<List<OrgStruct>> listByOrgKeys(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "scope") TreeModel.OrgScope scope, @RequestParam(value = "byId", required = false, defaultValue = "false") boolean byId, @RequestParam(value = "orgKeys") String orgKeys);

    /**
     * Takes the same list body as batch-import, but the answer is a ResponseBoolenEntity whose
     * second type O is fixed only by the method's type parameter bounded by OrgDto, so the payload
     * type is decided by the implementation.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/batch-import-with-result")
    <O extends OrgDto<O>> ResponseBoolenEntity<Boolean, O> batchImportWithResult(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid List<OrgModel.Request.Save> models);
}
