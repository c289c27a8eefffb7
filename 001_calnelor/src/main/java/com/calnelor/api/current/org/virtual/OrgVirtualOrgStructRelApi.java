/*
 * Declares paging and relating of OrgVirtualOrgStructRel links, plus batch export and import of
 * them that answer with an ImportFileRespVo. The two batch methods carry no mapping here, so their
 * routes, verbs and parameter binding come only from the implementing controller method.
 */
package com.calnelor.api.current.org.virtual;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgVirtualOrgStructRelModel;
import com.calnelor.entity.OrgVirtualOrgStructRel;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the current user's tenant jobs under /orgvirtual-orgstructs; OrgVirtualOrgStructRelController implements them.
 */
@ResponseBody
public interface OrgVirtualOrgStructRelApi {

    /**
     * page binds its filter and Pageable from query parameters under GET /orgvirtual-orgstructs.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgvirtual-orgstructs")
    ResponseEntity<Page<OrgVirtualOrgStructRel>> page(OrgVirtualOrgStructRelModel.Request.Query query, Pageable pageable);

    /**
     * relate reads its filter from a JSON body and answers a Boolean in ResponseEntity's result
     * field.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgvirtual-orgstructs/relate")
    ResponseEntity<Boolean> relate(@RequestBody OrgVirtualOrgStructRelModel.Request.Relate model);

    /** Mapped on the implementing controller method. */
    ResponseEntity<com.calnelor.business.file.controller.vo.ImportFileRespVo> batchExportBind(OrgVirtualOrgStructRelModel.Request.ExcelExportQuery request);

    /** Mapped on the implementing controller method. */
    ResponseEntity<com.calnelor.business.file.controller.vo.ImportFileRespVo> batchImportBind(org.springframework.web.multipart.MultipartFile file);
}
