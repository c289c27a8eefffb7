package com.calnelor.business.excel.writer;

import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteWorkbookHolder;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Write handler of the exports: a filled template sheet is recalculated when the file is opened,
 * so formulas of the template show the values of the filled rows.
 */
public class XforceExcelWriterHandler implements SheetWriteHandler {

    @Override
    public void afterSheetCreate(WriteWorkbookHolder writeWorkbookHolder, WriteSheetHolder writeSheetHolder) {
        Sheet sheet = writeSheetHolder.getSheet();
        if (sheet != null) {
            sheet.setForceFormulaRecalculation(true);
        }
    }
}
