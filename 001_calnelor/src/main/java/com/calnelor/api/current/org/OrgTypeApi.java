/*
 * Maps paging, plain listing, creation, lookup and update of org types onto routes under
 * /org-types. Both read routes bind the same Query from request parameters, and create and update
 * take the same validated Save body.
 */
package com.calnelor.api.current.org;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.org.OrgTypeModel;
import com.calnelor.entity.OrgType;
import java.util.List;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the current user's tenant jobs under /org-types; OrgTypeController implements them.
 */
@ResponseBody
public interface OrgTypeApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-types")
    ResponseEntity<Page<OrgType>> currentPage(OrgTypeModel.Request.Query query, Pageable pageable);

    /**
     * The literal /org-types/list outranks /org-types/{orgTypeId}, so "list" is never parsed as an
     * id. This route returns a plain List, with no Pageable.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-types/list")
    ResponseEntity<List<OrgType>> currentList(OrgTypeModel.Request.Query query);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-types")
    ResponseEntity<OrgType> currentCreate(@RequestBody @Valid OrgTypeModel.Request.Save model);

    /**
     * Ids here are Integer, not Long as for orgs, so a value beyond Integer range fails conversion
     * before the method runs.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-types/{orgTypeId}")
    ResponseEntity<OrgType> currentInfo(@PathVariable("orgTypeId") Integer orgTypeId);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-types/{orgTypeId}")
    ResponseEntity<OrgType> currentUpdate(@PathVariable("orgTypeId") Integer orgTypeId, @RequestBody @Valid OrgTypeModel.Request.Save model);
}
