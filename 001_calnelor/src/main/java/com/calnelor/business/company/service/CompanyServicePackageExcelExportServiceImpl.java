/*
 * Exports company service package bindings into one sheet. write reads the export request from the
 * context and fetches all rows for the given company and tenant ids in a single call, with no
 * paging. It fills the rows into each requested sheet whose name equals SN_EXPORT_COMPANY_PACKAGE.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.company.CompanyPackageDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.tenant.core.exception.UnknownException;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CompanyServicePackageExcelExportServiceImpl implements ExcelWriteService {

    private final CompanyServicePackageService companyServicePackageService;

    public CompanyServicePackageExcelExportServiceImpl(CompanyServicePackageService companyServicePackageService){
        this.companyServicePackageService = companyServicePackageService;
    }

    @Override
    public BusinessType getBusinessType() {
        // Returned so that this writer can be matched to the COMPANY_PACKAGE_EXPORT business type.
        return ExcelConfigBusinessType.COMPANY_PACKAGE_EXPORT;
    }

    @Override
    public void write(Context context) {
        CompanyServiceRelModel.Request.CompanyPackageExport export = context.getParam("P_QUERY", CompanyServiceRelModel.Request.CompanyPackageExport.class);
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();

        // Data is fetched before sheet names are checked, so an empty result throws even when no
        // matching sheet was requested.
        List<CompanyPackageDTO> companyPackageDTOList = companyServicePackageService.getBatchExportData(export.getCompanyIds(),export.getTenantIds());
        if(CollectionUtils.isEmpty(companyPackageDTOList)){
            throw new UnknownException("导出失败，没有获取到公司");
        }
        // 导出数据
        String[] sheetNames = export.getSheets();
        for (String sheetName: sheetNames) {
            // Sheets with other names are skipped, and a name given twice fills the same list
            // twice.
            if (CompanyPackageExcel.SN_EXPORT_COMPANY_PACKAGE.equals(sheetName)) {
                simpleExcelWriter.fill(sheetName, companyPackageDTOList);
            }
        }
    }

}
