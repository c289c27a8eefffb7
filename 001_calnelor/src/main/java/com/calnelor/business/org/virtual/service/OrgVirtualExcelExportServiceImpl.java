/*
 * Exports virtual-organization configuration to Excel: the service is matched to a job by its
 * business type, reads the export query stored in the context under "P_QUERY", stamps it with the
 * file's tenant, then fills each requested sheet whose name equals
 * OrgVirtualConfigExcel.BUSINESS_NAME with rows from OrgVirtualService.listToExcel.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OrgVirtualExcelExportServiceImpl implements ExcelWriteService {

    private final OrgVirtualService orgVirtualService;

    public OrgVirtualExcelExportServiceImpl(OrgVirtualService orgVirtualService) {
        this.orgVirtualService = orgVirtualService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_VIRTUAL_CONFIG_EXCEL_FILE;
    }

    @Override
    public void write(Context context) {
        OrgVirtualModel.Request.ExcelExportQuery query = context.getParam("P_QUERY", OrgVirtualModel.Request.ExcelExportQuery.class);
        Long tenantId = context.getFileDTO().getTenantId();
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();

        // The tenant from the file record replaces any tenant in the query, and must be set before
        // listToExcel runs so the listed rows are scoped to it.
        query.setTenantId(tenantId);

        // Sheet names other than the business name are skipped; a name listed twice is queried and
        // filled twice.
        for (String sheetName : query.getSheets()) {
            if (OrgVirtualConfigExcel.BUSINESS_NAME.equals(sheetName)) {
                List<OrgVirtualModel.Response.ExcelExportModel> list = orgVirtualService.listToExcel(query);
                simpleExcelWriter.fill(sheetName, list);
            }
        }
    }
}
