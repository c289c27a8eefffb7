/*
 * Reads every sheet of the uploaded book as CompanyConfigDTO rows and saves each valid row through
 * CompanyService.saveConfigurationImport, recording per-row success or failure. It is registered
 * for COMPANY_CONFIG_EXCEL_FILE, the type the config export writes. The reader validates rows
 * before saveData sees them, and the per-sheet MessageRow results are handed back on the context.
 */
package com.calnelor.business.company.service.impl;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.CompanyConfigDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.domain.company.CompanyConfigurationDto;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Imports the 服务配置 sheet: each row sets the service switches of the company with its tax number.
 */
@Service
public class CompanyConfigImportServiceImpl implements ExcelReaderService {

    private final CompanyService companyService;

    public CompanyConfigImportServiceImpl(CompanyService companyService) {
        this.companyService = companyService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.COMPANY_CONFIG_EXCEL_FILE;
    }

    @Override
    public Context importExcel(Context context) {
        for (ExcelSheet sheet : context.getExcelBook().getExcelSheets()) {
            // One MessageRow per sheet, shared by every batch the listener delivers for that
            // sheet.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            // The listener passes each batch of read rows to saveData.
            AnalysisEventListener<CompanyConfigDTO> excelDataListener = SimpleDataReadListener.listener(
                    context,
                    rows -> this.saveData(messageRows, context, rows)
            );
            context.getSimpleExcelReader().read(CompanyConfigDTO.class, excelDataListener, sheet.getSheetName());
        }
        return context;
    }

    /**
     * Each row ends as one fail, with the message of saveConfigurationImport, or one success.
     */
    private void saveData(MessageRow messageRows, Context context, List<CompanyConfigDTO> list) {
        for (CompanyConfigDTO e : list) {
            // A row that failed validation is recorded with its validation message and not saved.
            if (!e.getValidatedStatus()) {
                messageRows.fail(e.getRowIndex(), e.getValidatedMessage());
                continue;
            }
            CompanyConfigurationDto dto = new CompanyConfigurationDto();
            // Copies the row's fields into the configuration DTO by matching property names.
            BeanUtils.copyProperties(e, dto);
            try {
                companyService.saveConfigurationImport(dto);
            } catch (Exception ex) {
                // Any exception from the save fails only this row, with the exception's message;
                // the next rows still run.
                messageRows.fail(e.getRowIndex(), ex.getMessage());
                continue;
            }
            messageRows.success(e.getRowIndex());
        }
        // Called at the end of each batch with the same sheet-wide MessageRow, so it holds every
        // row handled so far.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }
}
