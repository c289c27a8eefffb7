/*
 * Drives a template-based EasyExcel export around a shared ExcelBook. build loads the template
 * from the classpath, creates the writer and one WriteSheet per book sheet, and runs each
 * handler's before. The fill calls then write data into named sheets, and finish passes an empty
 * list to every sheet, finishes the writer and runs each handler's after. Errors while building
 * the writer or sheets are stored on the book instead of thrown, and later steps skip work when
 * the writer or sheet is missing. Handlers run in LinkedHashMap insertion order, with custom ones
 * first, then the file handler, then the message handler. excelBook must be set before build,
 * since start dereferences it at once.
 */
package com.calnelor.business.excel;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.calnelor.business.excel.writer.XforceExcelWriterHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.CollectionUtils;

@Slf4j
public class SimpleExcelWriter{

    /**
     * Handler chain from the Builder, iterated in insertion order for both before and after.
     */
    private Map<String,ExcelHandler> handlers;
    private ExcelBook excelBook;
    /**
     * Stays null when the template could not be loaded or the writer could not be built; write and
     * finish check for that.
     */
    private ExcelWriter excelWriter;
    /**
     * Maps sheet name to WriteSheet; when a name appears twice in the book, only the later sheet
     * is kept.
     */
    private Map<String, WriteSheet> writeSheets;

    private SimpleExcelWriter(final Map<String,ExcelHandler> handlers, ExcelBook excelBook){
        this.handlers = handlers;
        this.excelBook = excelBook;
        this.writeSheets = new HashMap<>(2);
    }

    public static Builder builder() {
        return new Builder();
    }


    protected SimpleExcelWriter start(){
        log.info("开始导出文件...");
        log.info("filePath:{}",excelBook.getTargetPath().toFile());
        log.info("TemplateFilePath:{}",excelBook.getSourcePath().toFile());
        // The stream is closed here only when building fails; on success it is passed to the
        // writer with withTemplate.
        InputStream inputStream = null;
        try{
            inputStream = loadTemplateFile(excelBook.getSourcePath());
            ExcelWriterBuilder excelWriterBuilder = EasyExcel.write(excelBook.getTargetPath().toFile())
                    .withTemplate(inputStream)
                    .registerWriteHandler(new XforceExcelWriterHandler());
            this.excelWriter = excelWriterBuilder.build();
        }catch (RuntimeException e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    log.error(closeException.getMessage(), closeException);
                }
            }
            excelBook.setException(e);
        }

        // Handlers run even after a failed build, so MessageExcelWriterHandler.before can report
        // the stored exception straight away.
        beforeHandler();
        // Sheets are registered even when the writer is null; write then skips them because it
        // checks excelWriter.
        try {
            createWriteSheet(excelBook.getExcelSheets());
        }catch (Exception e){
            this.excelBook.setException(e);
        }

        return this;
    }

    public ExcelBook getExcelBook(){
        return excelBook;
    }

    /**
     * Resolves the path as a classpath resource, not a file system path. An IOException, such as a
     * missing resource, is turned into an IllegalArgumentException that start catches.
     */
    private InputStream loadTemplateFile(Path path) {
        try {
            log.info("path:{}",path.toString());
            InputStream inputStream = new ClassPathResource(path.toString()).getInputStream();
            return inputStream;
        } catch (IOException e) {
            log.error(e.getMessage(),e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * WriteSheets are keyed by sheet name because fill and write look sheets up by name.
     */
    protected void createWriteSheet(List<ExcelSheet> sheets) {
        if (CollectionUtils.isEmpty(sheets)) {
            log.warn("无Sheet文件");
            return;
        }
        for(ExcelSheet sheet : sheets) {
            log.info("sheetNo:{},SheetName:{}",sheet.getSheetNo(),sheet.getSheetName());
            writeSheets.put(sheet.getSheetName(), EasyExcel.writerSheet(sheet.getSheetNo(), sheet.getSheetName()).build());
        }
    }

    protected void beforeHandler(){
        if(isHandlerEmpty()){
            return;
        }

        handlers.forEach((key,value)->{
            log.info("Execute before Handler:{}",key);
            value.before(excelBook);
        });
    }

    /**
     * Writes each book sheet that has data and skips empty ones; a name that was never registered
     * is skipped inside write.
     */
    public SimpleExcelWriter fill(){
        List<ExcelSheet> excelSheets = this.excelBook.getExcelSheets();
        if(CollectionUtils.isEmpty(excelSheets)){
            log.warn("ExcelContext hasn't ExcelSheet data");
            return this;
        }
        for (ExcelSheet sheet : excelSheets) {
            if (CollectionUtils.isEmpty(sheet.getData())){
                continue;
            }
            write(sheet.getSheetName(),sheet.getData());
        }

        return this;
    }

    /**
     * Stores a value on the book for handlers to read; MessageExcelWriterHandler reads
     * "SUCCESS_SIZE" as the row count in its success notice.
     */
    public void param(String key,Object obj) {
        excelBook.getParams().put(key, obj);
    }

    public void setException(Exception e){
        excelBook.setException(e);
    }

    /**
     * Fills one sheet by name; it may be called several times between build and finish, and each
     * call passes its list to excelWriter.fill.
     */
    public SimpleExcelWriter fill(String sheetName,List<?> data){
        if(CollectionUtils.isEmpty(data)){
            log.warn("SheetName:{}写入数据为空",sheetName);
            return this;
        }
        write(sheetName,data);
        return this;
    }

    /**
     * Does nothing for an unknown sheet name or a null writer, and the log is the only sign that
     * the data was dropped.
     */
    protected void write(String sheetName,List<?> data){
        if (!writeSheets.containsKey(sheetName)) {
            log.info("没有找到Sheet名称为：{}的Sheet",sheetName);
            return;
        }
        if (excelWriter == null) {
            log.warn("ExcelWriter未初始化，跳过Sheet：{}", sheetName);
            return;
        }
        WriteSheet writeSheet = writeSheets.get(sheetName);
        excelWriter.fill(data, writeSheet);
    }


    /**
     * The writer is finished before afterHandler, so the target file is complete when
     * FileExcelWriterHandler checks its size and uploads it.
     */
    public SimpleExcelWriter finish(){
        beforeFinish();
        if(this.excelWriter!=null){
            this.excelWriter.finish();
        }
        afterHandler();
        log.info("结束导出文件...");
        return this;
    }

    /**
     * Passes an empty list to every book sheet through write, so each registered sheet goes
     * through excelWriter.fill at least once, including sheets never given data.
     */
    protected void beforeFinish() {
        List<ExcelSheet> excelSheets = this.excelBook.getExcelSheets();
        if (CollectionUtils.isEmpty(excelSheets)) {
            log.warn("ExcelContext hasn't ExcelSheet data");
            return;
        }
        excelSheets.forEach((sheet) -> {
            write(sheet.getSheetName(),Collections.emptyList());
        });
    }

    protected boolean isHandlerEmpty(){
        if(CollectionUtils.isEmpty(handlers)){
            log.warn("SimpleExcelWriter hasn't Excel Handler");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    protected void afterHandler(){
        if(isHandlerEmpty()){
            return;
        }

        handlers.forEach((key,value)->{
            log.info("Execute After Handler:{}",key);
            value.after(excelBook);
        });
    }


    public static class Builder{
        public static final String DEFAULT_MESSAGE_HANDLER = "defaultMessageHandler";
        public static final String DEFAULT_FILE_EXCEL_HANDLER = "DEFAULT_FILE_EXCEL_HANDLER";

        private Map<String,ExcelHandler> handlers;

        private ExcelBook excelBook;

        Builder(){
            handlers = new LinkedHashMap<>(5);
        }

        /**
         * Runs at build time, after any custom handlers were added, so the defaults come last,
         * file handler before message handler. A custom handler registered under either default
         * name is replaced by the default instance but keeps its original position.
         */
        protected void init(){

            handlers.put(DEFAULT_FILE_EXCEL_HANDLER,new FileExcelWriterHandler());
            handlers.put(DEFAULT_MESSAGE_HANDLER,new MessageExcelWriterHandler());
        }

        public Builder handler(String name,ExcelHandler handler) {
            this.handlers.put(name, handler);
            return this;
        }

        public Builder excelBook(ExcelBook excelBook) {
            this.excelBook = excelBook;
            return this;
        }

        /**
         * Returns an already started writer; calling build again on the same Builder passes the
         * same handler map to the new writer.
         */
        public SimpleExcelWriter build(){
            init();
            return new SimpleExcelWriter(this.handlers, this.excelBook).start();
        }
    }
}
