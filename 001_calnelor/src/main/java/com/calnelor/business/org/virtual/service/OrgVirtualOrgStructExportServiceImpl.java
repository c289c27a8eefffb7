/*
 * Writes an Excel export for one business type. It reads the export query from the context and
 * sets its tenant to the file's tenant. Then, for each requested sheet name that matches the
 * configured sheet, it fetches rows from OrgVirtualOrgStructService and fills them through the
 * context's writer.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.api.model.OrgVirtualOrgStructRelModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OrgVirtualOrgStructExportServiceImpl implements ExcelWriteService {

    private final OrgVirtualOrgStructService orgVirtualOrgStructService;

    public OrgVirtualOrgStructExportServiceImpl(OrgVirtualOrgStructService orgVirtualOrgStructService) {
        this.orgVirtualOrgStructService = orgVirtualOrgStructService;
    }

    @Override
    public BusinessType getBusinessType() {
        // Reports the business type this writer handles.
        return ExcelConfigBusinessType.ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE;
    }

    @Override
    public void write(Context context) {
        // The query must be stored in the context under the parameter key P_QUERY.
        OrgVirtualOrgStructRelModel.Request.ExcelExportQuery query = context.getParam("P_QUERY"
        		, OrgVirtualOrgStructRelModel.Request.ExcelExportQuery.class);
        final Long tenantId = context.getFileDTO().getTenantId();
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        // The file's tenant overwrites any tenant already set in the query, so the lookup uses the
        // tenant the file belongs to.
        query.setTenantId(tenantId);
        // Sheet names other than SN_BUSINESS_CONFIG are ignored; a name listed twice causes two
        // queries and two fills of that sheet.
        for (String sheetName : query.getSheets()) {
            if (OrgVirtualOrgStructConfigExcel.SN_BUSINESS_CONFIG.equals(sheetName)) {
                List<OrgVirtualOrgStructRelModel.Response.ExcelExportModel> list = orgVirtualOrgStructService.listToExcel(query);
                simpleExcelWriter.fill(sheetName, list);
            }
        }
    }
}
