/*
 * Imports the organisation structure workbook row by row. importExcel walks the book's sheets,
 * giving each a MessageRow named after the sheet and a read listener that passes each delivered
 * list of rows to saveData. saveData saves every row for the file's tenant through
 * OrgVirtualOrgStructService. It records success, or the returned error, against each row index.
 */
package com.calnelor.business.org.virtual.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSON;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.org.virtual.dto.OrgVirtualOrgStructImportDto;
import com.calnelor.business.service.ExcelReaderService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OrgVirtualOrgStructImportServiceImpl implements ExcelReaderService {

    private static final Logger log = LoggerFactory.getLogger(OrgVirtualOrgStructImportServiceImpl.class);

    public static final String ACTION_CREATE = "新建";
    public static final String ACTION_DELETE = "删除";

    private final OrgVirtualOrgStructService orgVirtualOrgStructService;

    public OrgVirtualOrgStructImportServiceImpl(final OrgVirtualOrgStructService orgVirtualOrgStructService) {
        this.orgVirtualOrgStructService = orgVirtualOrgStructService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE;
    }

    @Override
    public Context importExcel(final Context context) {
        final List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (final ExcelSheet sheet : sheets) {
            // Created per sheet and captured by the listener, so results from one read are
            // gathered under one sheet name.
            final MessageRow messageRows = new MessageRow(sheet.getSheetName());
            final AnalysisEventListener<OrgVirtualOrgStructImportDto> excelDataListener = SimpleDataReadListener.listener(context, list -> {
                saveData(messageRows, context, list);
            });
            context.getSimpleExcelReader().read(OrgVirtualOrgStructImportDto.class, excelDataListener);
        }
        // Returns the same context instance it was given.
        return context;
    }

    public void saveData(final MessageRow messageRows, final Context context,
                         final List<OrgVirtualOrgStructImportDto> list) {
        // The guard skips the JSON serialisation when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("list:{}", JSON.toJSONString(list));
        }
        for (final OrgVirtualOrgStructImportDto dto : list) {
            if (log.isDebugEnabled()) {
                log.debug("dto:{}", JSON.toJSONString(dto));
            }
            final String msg = orgVirtualOrgStructService.importSave(dto, context.getFileDTO().getTenantId());
            // importSave signals failure with a non-blank message, while null, empty or whitespace
            // counts as success; e.g. "" marks the row successful, and "x" fails it with "x".
            if (StringUtils.isNoneBlank(msg)) {
                messageRows.fail(dto.getRowIndex(), msg);
                continue;
            }
            messageRows.success(dto.getRowIndex());
        }
        // Runs after every delivered list, passing the same MessageRow each time.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

}
