/*
 * Exports role data to an Excel file: for each sheet name requested in the export query, it loads
 * rows for the file's tenant through the role service and fills that sheet through the context's
 * writer.
 */
package com.calnelor.business.tenant.service.impl;

import com.calnelor.api.model.RoleModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.business.tenant.service.RoleService;

import org.springframework.stereotype.Service;

@Service
public class RoleExcelExportServiceImpl implements ExcelWriteService {

    private final RoleService roleService;

    public RoleExcelExportServiceImpl(RoleService roleService) {
        this.roleService = roleService;
    }

    @Override
    public BusinessType getBusinessType() {
        // This business type is what ties this writer to role Excel files.
        return ExcelConfigBusinessType.ROLE_EXCEL_FILE;
    }

    @Override
    public void write(Context context) {
        // The query comes from the context parameter "P_QUERY", and its sheet list decides which
        // sheets get written.
        final RoleModel.Request.Export query = context.getParam("P_QUERY", RoleModel.Request.Export.class);
        final Long tenantId = context.getFileDTO().getTenantId();
        final SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        // Sheets are filled in the order the query lists them, and any name matching neither label
        // below is skipped.
        for (String sheetName : query.getSheets()) {
            if ("角色功能对照表".equals(sheetName)) {
                simpleExcelWriter.fill(sheetName, roleService.findRolesResourcesetRel(tenantId, query));
            }
            if ("角色授权列表".equals(sheetName)) {
                simpleExcelWriter.fill(sheetName, roleService.findRolesRelAccount(tenantId, query));
            }
        }
    }
}
