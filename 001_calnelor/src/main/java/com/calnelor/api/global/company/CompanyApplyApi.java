/*
 * Declares endpoints for company applications: paged search, single lookup, approving or declining
 * one application with an optional reason, and batch approve or decline. The batch routes are
 * driven by a validated request body and return a combined process result.
 */
package com.calnelor.api.global.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyApplyModel;
import com.calnelor.entity.CompanyApply;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /company-applies; CompanyApplyController implements them.
 */
@ResponseBody
public interface CompanyApplyApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applies")
    ResponseEntity<Page<CompanyApply>> page(CompanyApplyModel.Request.Query query, Pageable pageable);

    /**
     * The applicationId path variable binds to a primitive long, so an id that is not a number is
     * rejected before the implementation runs.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applies/{applicationId}")
    ResponseEntity<CompanyApply> info(@PathVariable("applicationId") long applicationId);

    /**
     * approve and decline are POSTs that take the reason as a request parameter rather than a
     * body. When reason is left out, the implementation gets null.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applies/{applicationId}/approve")
    ResponseEntity<String> approve(@PathVariable("applicationId") long applicationId, @RequestParam(value = "reason", required = false) String reason);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applies/{applicationId}/decline")
    ResponseEntity<String> decline(@PathVariable("applicationId") long applicationId, @RequestParam(value = "reason", required = false) String reason);

    /**
     * Bean validation runs on the ApplicationProcess body first, so a body that breaks its
     * constraints never reaches the batch logic. The same holds for batch-decline.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applies/batch-approve")
    ResponseEntity<CompanyApplyModel.Response.ApplicationProcessResult> batchApprove(@RequestBody @Valid CompanyApplyModel.Request.ApplicationProcess applicationProcess);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applies/batch-decline")
    ResponseEntity<CompanyApplyModel.Response.ApplicationProcessResult> batchDecline(@RequestBody @Valid CompanyApplyModel.Request.ApplicationProcess applicationProcess);
}
