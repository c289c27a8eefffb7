/*
 * Turns a finished upload into an import run: process() calls before(), doRead() and after() in
 * that order, and the shared Context carries the file DTO, the ExcelBook, the SimpleExcelReader
 * and the per-sheet MessageRow results between them. before() builds the book and reader, stamps
 * the DTO as started and persists it. doRead() hands the context to the reader service for the
 * business type and records runtime failures on the book. after() writes the annotated result
 * workbook, folds the message rows into per-sheet and total counts, passes them to the reader as
 * params, then stamps and persists the DTO as finished.
 */
package com.calnelor.business.excel.reader;

import com.google.common.base.Joiner;
import com.calnelor.business.excel.AbstractExcelProcess;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelProcess;
import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.dao.ExcelFileStoreDao;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("excelImportProcess")
public class ExcelImportProcessImpl extends AbstractExcelProcess implements ExcelProcess {

    private static final Logger log = LoggerFactory.getLogger(ExcelImportProcessImpl.class);

    public ExcelImportProcessImpl(ExcelFileStoreDao excelFileStoreDao){
        super(excelFileStoreDao);
    }

    @Override
    public void before(Context context) {
        log.info("Excel Import process before...");

        beforeSet(context);

        ExcelFileDTO excelFileDTO = context.getFileDTO();
        // The begin date is compared with the end date set in after() to compute the cost time.
        excelFileDTO.setBeginDate(new Date());

        SimpleExcelReader simpleExcelReader = null;
        try{

            // The userId and tenantId carried here are what MessageExcelReaderHandler uses to
            // address its notices.
            ExcelBook excelBook = ExcelBook.builder()
                    .excelSheets(context.getBusinessType().sheets())//业务类型
                    .sourceFileId(context.getFileDTO().getSourceFileId())
                    .sourceFileName(context.getSourceFilePath())
                    .userId(context.getFileDTO().getUserId())//消息通知用户id
                    .tenantId(context.getFileDTO().getTenantId())//租户ID
                    .name(context.getBusinessType().getBusinessName())
                    .build();

            context.setExcelBook(excelBook);

            //local file path
            excelFileDTO.setSourceFilePath(context.getSourceFilePath());

            //update status
            excelFileDTO.setStatus(2);

            //update reading times
            excelFileDTO.setReadTime(excelFileDTO.getReadTime()+1);
            simpleExcelReader = SimpleExcelReader
                    .builder()
                    .excelBook(excelBook)
                    .build();

            context.setSimpleExcelReader(simpleExcelReader);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            // The exception is only recorded when the reader was already built; if the builder
            // itself threw, the failure is only logged.
            if(null!=simpleExcelReader) {
                simpleExcelReader.setException(new IllegalArgumentException("Excel文件解析错误，请稍后重试"));
            }

        }


        try{
            // This runs even when the block above failed, so the started state is persisted in
            // either case.
            beforeUpdate(excelFileDTO);
        }catch (Exception e){
            if(null!=simpleExcelReader) {
                simpleExcelReader.setException(new IllegalArgumentException("Excel文件解析错误，请稍后重试"));
            }
        }
    }

    @Override
    public void process(Context context){
        // The order is required: doRead() and after() read the ExcelBook and SimpleExcelReader
        // that before() places on the context.
        before(context);
        doRead(context);
        after(context);
    }

    protected void doRead(Context context){
        ExcelReaderService excelReaderService = ExcelReaderUtils.getExcelReader(context.getBusinessType());
        //导入
        try {
            // With no reader service for the business type nothing is imported, but after() still
            // runs and reports whatever message rows exist.
            if(excelReaderService!=null) {
                excelReaderService.importExcel(context);
            }
        }catch (RuntimeException e){
            log.warn(e.getMessage(), e.getCause());
            // Only RuntimeException is caught; the book's exception later makes the notice handler
            // send IMP_EXCEPTION instead of a success notice.
            context.getExcelBook().setException(e);
        }
    }

    @Override
    public void after(Context context) {
        ExcelBook excelBook = context.getExcelBook();

        log.info("保存信息");
        context.getMessageRows().forEach((k, v)-> log.info("key:{},value:{}", k, v));

        // ExcelMessageUtils.write reopens the source file, so a path must be present before it is
        // called.
        if(StringUtils.isEmpty(context.getSourceFilePath())){
            context.setSourceFilePath(excelBook.getSourcePath().toString());
        }

        // Returns null when reading or writing the workbook fails with an IOException.
        String targetFilePath = ExcelMessageUtils.write(context);
        log.info("targetFilePath:{}", targetFilePath);
        excelBook.setTargetFileName(targetFilePath);


        Map<String, Summary> bookSummary = calcBookSummary(context.getMessageRows());
        Summary totalSummary = collectTotalSummary(bookSummary);

        //处理结束，进行通知
        SimpleExcelReader simpleExcelReader = context.getSimpleExcelReader();
        simpleExcelReader.setExcelBook(excelBook);
        // These keys are read back by MessageExcelReaderHandler.after() to fill the notice
        // parameters.
        simpleExcelReader.param("TOTAL_SIZE", totalSummary.getTotal());
        simpleExcelReader.param("SUCCESS_SIZE", totalSummary.getSuccess());
        simpleExcelReader.param("FAIL_SIZE", totalSummary.getFail());
        simpleExcelReader.param("SHEET_MESSAGE_KEY", totalSummary.getMessage());
        simpleExcelReader.param("SHEET_SIZE", bookSummary.size());
        simpleExcelReader.param("RESULT_STATE", isPartSuccess(totalSummary));
        simpleExcelReader.finish();

        ExcelFileDTO excelFileDTO = context.getFileDTO();
        // The target file id is read after finish(), from the book held by the reader.
        excelFileDTO.setTargetFileId(simpleExcelReader.getExcelBook().getTargetFileId());

        Date now = Calendar.getInstance().getTime();
        // The name is the business name, a fixed suffix, an underscore and a 14-digit stamp of
        // year, month, day, hour, minute and second, ending in ".xlsx".
        excelFileDTO.setTargetFileName(
                new StringBuilder().append(context.getBusinessType().getBusinessName())
                        .append("导入结果").append("_")
                        .append(String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", now))
                        .append(".xlsx")
                        .toString()
        );
        //update finished
        excelFileDTO.setEndDate(now);
        excelFileDTO.setCostTime(costTime(excelFileDTO.getBeginDate(), excelFileDTO.getEndDate()));
        excelFileDTO.setTotalSize(totalSummary.getTotal());
        excelFileDTO.setSuccessSize(totalSummary.getSuccess());
        // With no sheet summaries the DTO message is left as it was instead of being set to an
        // empty joined string.
        if(bookSummary.size()>0) {
            excelFileDTO.setMessage(totalSummary.getMessage());
        }
        excelFileDTO.setResultState(isPartSuccess(totalSummary));
        excelFileDTO.setStatus(3);

        afterUpdate(excelFileDTO);

        clear();
    }

    /**
     * Returns 1 when every row succeeded, 2 when some but not all did, and 3 otherwise; for
     * example 7 of 10 gives 2, 0 of 10 gives 3, and 0 of 0 gives 1 because success equals total.
     */
    protected Integer isPartSuccess(Summary summary){
        if(summary.getSuccess().equals(summary.getTotal())){
            return 1;
        }
        if(summary.getSuccess() > 0 && summary.getSuccess()<summary.getTotal()){
            return 2;
        }
        return 3;
    }

    /**
     * Sums the per-sheet counts and joins the sheet messages with ";" in HashMap iteration order,
     * so the sheet order in the message is not fixed.
     */
    protected Summary collectTotalSummary(Map<String, Summary> summaryMap){
        Integer allTotal = 0;
        Integer allSuccess = 0;
        Integer allFail = 0;
        List<String> sheetMessages = new ArrayList<>(summaryMap.size());
        for(Map.Entry<String, Summary> entry: summaryMap.entrySet()){
            Summary summary = entry.getValue();
            allTotal = allTotal + summary.total;
            allSuccess = allSuccess + summary.success;
            allFail = allFail + summary.fail;

            sheetMessages.add(summary.getMessage());

        }

        String message = Joiner.on(";").join(sheetMessages);

        // The sheet name is empty because this summary spans every sheet.
        Summary allSummary = new Summary("", allTotal, allSuccess, allFail, message);

        return allSummary;
    }


    protected Map<String, Summary> calcBookSummary(Map<String, MessageRow> messageRowMap){
        Map<String, Summary> summaryMap = new HashMap<>(messageRowMap.size());

        for(Map.Entry<String, MessageRow> rows: messageRowMap.entrySet()){
            summaryMap.put(rows.getKey(), calcSheetSummary(rows.getKey(), rows.getValue().getRows()));
        }

        return summaryMap;
    }

    /**
     * Each entry is one row; any status other than SUCCESS counts as a failure, so fail is always
     * total minus success.
     */
    protected Summary calcSheetSummary(String sheetName, Map<Integer, MessageRow.Row> messageRowMap){
        int total = 0;
        int success = 0;
        int fail = 0;

        log.info("sheetName:{},result-row size:{}", sheetName, messageRowMap.size());

        for(Map.Entry<Integer, MessageRow.Row> row: messageRowMap.entrySet()){
            total++;
            if(MessageRow.SUCCESS.equals(row.getValue().getStatus())){
                success++;
            }
        }
        fail = total - success;

        Summary summary = new Summary(sheetName, total, success, fail);
        summary.setMessage(sheetMessage(summary));

        return summary;
    }

    protected String sheetMessage(Summary summary){
        try{
            // Counts are passed as strings so MessageFormat does not apply number grouping, which
            // would render 1234 as "1,234".
            return MessageFormat.format("【{0}】导入的总数为:{1}条数据，成功导入为：{2}条数据，失败导入为:{3}条数据",
                    summary.getSheetName(),
                    String.valueOf(summary.getTotal()),
                    String.valueOf(summary.getSuccess()),
                    String.valueOf(summary.getFail())
            );
        }catch (Exception e){
            log.error(e.getMessage(), e);
            // A formatting failure yields an empty message rather than aborting the summary.
            return "";
        }
    }

    @Getter
    @Setter
    @ToString
    protected static class Summary {
        private String sheetName;
        private Integer total;
        private Integer success;
        private Integer fail;
        private String message;

        public Summary(String sheetName, Integer total, Integer success, Integer fail) {
            this.sheetName = sheetName;
            this.total = total;
            this.success = success;
            this.fail = fail;
        }

        public Summary(String sheetName, Integer total, Integer success, Integer fail, String message) {
            this(sheetName, total, success, fail);
            this.message = message;
        }
    }
}
