/*
 * Fills the organisation tree export workbook. write reads the export query from the context and
 * forces its tenant to the file's tenant. Then, for each requested sheet name, it fetches rows
 * from OrgVirtualNodeService and fills the sheet of that name through the context's writer.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.api.model.OrgVirtualNodeModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OrgVirtualNodeExportServiceImpl implements ExcelWriteService {

    private final OrgVirtualNodeService orgVirtualNodeService;

    public OrgVirtualNodeExportServiceImpl(final OrgVirtualNodeService orgVirtualNodeService) {
        this.orgVirtualNodeService = orgVirtualNodeService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_VIRTUAL_NODE_CONFIG_EXCEL_FILE;
    }

    @Override
    public void write(final Context context) {
        // Expects a P_QUERY parameter of this type; both the query and its sheet list must be
        // non-null.
        final OrgVirtualNodeModel.Request.ExcelExportQuery query = context
                .getParam("P_QUERY", OrgVirtualNodeModel.Request.ExcelExportQuery.class);
        final Long tenantId = context.getFileDTO().getTenantId();
        final SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        // Overwrites any tenant sent with the query, so rows come only from the file's tenant.
        query.setTenantId(tenantId);
        final List<String> sheets = query.getSheets();
        // Sheets are filled in the order requested. A repeated name is fetched and filled again,
        // and names matching neither constant fall to default and are skipped.
        for (final String key : sheets) {
            switch (key) {
                case OrgVirtualNodeConfigExcel.SN_BUSINESS_CONFIG:
                    List<OrgVirtualNodeModel.Response.ExcelExportModel> orgModes = orgVirtualNodeService.listNodeToExcel(query);
                    simpleExcelWriter.fill(key, orgModes );
                    break;
                case OrgVirtualNodeConfigExcel.SN_BUSINESS_ACCOUNT_CONFIG:
                    List<OrgVirtualNodeModel.Response.ExcelExportModel> list = orgVirtualNodeService.listNodeRelAccountToExcel(query);
                    simpleExcelWriter.fill(key, list);
                    break;
                default:
                    break;
            }
        }
    }
}
