/*
 * Declares endpoints that link companies to service packages and resource sets. They cover binding
 * by list, by tenant or in bulk, reading one company's package detail for a tenant, changing or
 * deleting those links, synchronous and asynchronous export, package audit history, and an Excel
 * upload. Several routes name both a tenant and a company in the path, but not always in the same
 * order, so the path variable names, not their positions, decide which id is which.
 */
package com.calnelor.api.global.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.CompnayResourceSetModel;
import com.calnelor.domain.company.CompanyServicePackageAuditDto;
import java.util.List;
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
 * Routes of the global (platform-wide) jobs under /company-services; CompanyServiceController implements them.
 */
@ResponseBody
public interface CompanyServiceApi {

    /**
     * The body is a JSON array of bind requests rather than a single object.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/bind-company-resource-set")
    ResponseEntity<String> bindCompanyResourceSet(@RequestBody @Valid List<CompnayResourceSetModel.Request.CompanyPackageBind> companyPackageBindRequest);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/{tenantId}/bind-packages")
    ResponseEntity<String> bindPackages(@PathVariable("tenantId") Long tenantId, @RequestBody @Valid CompanyModel.Request.BindTaxNumAndPackage bindPackage);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/bind-company-packages")
    ResponseEntity<String> bindCompanyPackages(@RequestBody @Valid CompanyModel.Request.BindCompanyPackages bindCompanyPackages);

    /**
     * Here the tenant id comes first in the path and the company id second, the reverse of the
     * change-company-service-status route below.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/{tenantId}/{companyId}")
    ResponseEntity<CompanyModel.Request.CompanyPackageDetail> info(@PathVariable("tenantId") long tenantId, @PathVariable("companyId") long companyId);

    /**
     * The company id leads and the tenant id follows, and the validated body carries the new
     * status details.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/{companyId}/change-company-service-status/{tenantId}")
    ResponseEntity<String> changeCompanyServiceStatus(@PathVariable("companyId") Long companyId, @PathVariable("tenantId") Long tenantId, @RequestBody @Valid CompanyModel.Request.ChangeCompanyPackageStatus changePackageStatus);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/change-status")
    ResponseEntity<String> changeStatus(@RequestBody @Valid CompanyModel.Request.ChangePackageStatus changePackageStatus);

    /**
     * This route targets a single primitive id, while deleteByCompanyIdAndTenantId below targets
     * the pair of ids instead.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/{id}")
    ResponseEntity<String> delete(@PathVariable("id") long id);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/{companyId}/by-company-id-and-tenant-id/{tenantId}")
    ResponseEntity<String> deleteByCompanyIdAndTenantId(@PathVariable("companyId") Long companyId, @PathVariable("tenantId") Long tenantId);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/export")
    ResponseEntity export(@RequestBody CompanyServiceRelModel.Request.CompanyPackageExport export);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/batch-async-export")
    ResponseEntity batchAsyncExport(@RequestBody CompanyServiceRelModel.Request.CompanyPackageExport export);

    /**
     * The literal histories segment is more specific than the second variable of the info route.
     * GET /company-services/5/histories therefore reaches this method rather than info.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-services/{companyId}/histories")
    ResponseEntity<Page<CompanyServicePackageAuditDto>> histories(@PathVariable("companyId") Long companyId, Pageable pageable);

    /**
     * 公司服务包批量导入上传; the route is on the controller method.
     */
    ResponseEntity<com.calnelor.business.file.controller.vo.ImportFileRespVo> uploadExcelFile(org.springframework.web.multipart.MultipartFile file);
}
