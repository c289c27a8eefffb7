/*
 * Runs one Excel export for a Context in three stages driven by process: before builds an
 * ExcelBook and SimpleExcelWriter from the context's business type and records start data on the
 * file DTO, doProcess lets the ExcelWriteService registered in ExcelWriteUtils for that business
 * type write the book, and after finishes the writer and records the end time, cost and target
 * file on the DTO. The Context carries the book, writer, source path and DTO between the stages.
 * The base class receives the DTO through beforeUpdate and afterUpdate.
 */
package com.calnelor.business.excel.writer;

import com.calnelor.business.excel.AbstractExcelProcess;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelProcess;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.dao.ExcelFileStoreDao;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * ExcelExportProcessImpl
 */

@Service("excelExportProcess")
public class ExcelExportProcessImpl extends AbstractExcelProcess implements ExcelProcess {
    private static final Logger log = LoggerFactory.getLogger(ExcelExportProcessImpl.class);

    public ExcelExportProcessImpl(ExcelFileStoreDao excelFileStoreDao) {
        super(excelFileStoreDao);
    }

    @Override
    public void before(final Context context) {
        log.info("Excel process before...");
        super.beforeSet(context);
        ExcelFileDTO excelFileDTO = context.getFileDTO();
        // after reads this begin date to compute the cost time.
        excelFileDTO.setBeginDate(new Date());
        SimpleExcelWriter simpleExcelWriter = null;
        try {
            ExcelBook excelBook = ExcelBook.builder()
                    .name(context.getBusinessType().getBusinessName())
                    .tenantId(excelFileDTO.getTenantId())
                    .userId(excelFileDTO.getUserId())
                    .excelSheets(context.getBusinessType().sheets())
                    .sourceFileName(context.getBusinessType().getExportTemplateFile())
                    .build();
           simpleExcelWriter = SimpleExcelWriter.builder()
                    .excelBook(excelBook)
                    .build();
            context.setExcelBook(excelBook);
            // The DTO takes the context's current source path before the context is pointed at the
            // book's own path, so reversing these steps would store the book's path on the DTO
            // instead.
            excelFileDTO.setSourceFilePath(context.getSourceFilePath());
            excelFileDTO.setStatus(2);
            // The read time counter goes up by one on each call, so 0 becomes 1 on the first run.
            excelFileDTO.setReadTime(excelFileDTO.getReadTime() + 1);
            context.setSourceFilePath(excelBook.getSourcePath().toString());
            // A stored writer is what lets process run the write step; if building fails, the
            // context's writer is left unchanged.
            context.setSimpleExcelWriter(simpleExcelWriter);
        } catch (Exception e) {
            // When the writer was never built, the caught error is only logged.
            log.error(e.getMessage(), e);
            if(simpleExcelWriter != null ){
                simpleExcelWriter.setException(new IllegalArgumentException("Excel文件解析错误，请稍后重试"));
                context.setSimpleExcelWriter(simpleExcelWriter);
            }
        }
        // The DTO is handed to beforeUpdate even when building failed; a failure here is not
        // logged and only marks an already built writer with an error.
        try {
            super.beforeUpdate(excelFileDTO);
        }
        catch (Exception e) {
            if(simpleExcelWriter != null ){
                simpleExcelWriter.setException(new IllegalArgumentException("Excel文件解析错误，请稍后重试"));
            }
        }
    }

    @Override
    public void process(Context context) {
        before(context);
        // Without a writer the write step is skipped, but after still runs so the DTO is completed
        // either way.
        if (context.getSimpleExcelWriter() != null) {
            try {
                doProcess(context);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Write failures are kept on the book rather than rethrown, so after is reached.
                context.getExcelBook().setException(e);
            }
        }
        after(context);
    }

    private void doProcess(Context context) {
        // A business type with no registered service yields null, and then nothing is written and
        // no error is raised.
        ExcelWriteService excelWriteService = ExcelWriteUtils.getExcelWriter(context.getBusinessType());
        if(excelWriteService != null ) {
            try {
                excelWriteService.write(context);
            } catch (Exception e) {
                log.error("write-excel-exception:{} \n exportFileDTO {}", e.getMessage(), context.getFileDTO());
                // The caught exception is logged with the DTO and replaced by an
                // IllegalArgumentException carrying its message, which process catches.
                throw new IllegalArgumentException("写excel失败:" + e.getMessage());
            }
        }

    }

    @Override
    public void after(Context context) {
        ExcelFileDTO excelFileDTO = context.getFileDTO();
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        // Only a writer built in before is finished and supplies the target file id; otherwise the
        // DTO keeps its previous id.
        if (simpleExcelWriter != null) {
            simpleExcelWriter.finish();
            ExcelBook excelBook = context.getExcelBook();
            log.info("targetFileId:{},targetFilePath:{}", simpleExcelWriter.getExcelBook().getTargetFileId(), excelBook.getTargetFileName());
            excelFileDTO.setTargetFileId(simpleExcelWriter.getExcelBook().getTargetFileId());
        }
        excelFileDTO.setEndDate(new Date());
        // Cost time comes from the begin date set in before and the end date just set.
        excelFileDTO.setCostTime(costTime(excelFileDTO.getBeginDate(), excelFileDTO.getEndDate()));
        excelFileDTO.setStatus(3);
        // The target name is the business name with a fixed suffix and .xlsx whether or not
        // writing succeeded, and status 3, result state 1 and success size 0 are likewise set on
        // every run.
        excelFileDTO.setTargetFileName(context.getBusinessType().getBusinessName()+"导出" + ".xlsx");
        excelFileDTO.setResultState(1);
        excelFileDTO.setSuccessSize(0);
        super.afterUpdate(excelFileDTO);
        clear();
    }
}
