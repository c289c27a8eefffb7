/*
 * Reads an Excel workbook from the ExcelBook's source path with EasyExcel and runs named
 * ExcelHandler hooks around the read. The Builder collects custom handlers and the book. build()
 * then adds the default file and message handlers and calls start(), which runs each handler's
 * before hook in insertion order. Callers next pass their listener to one of the read overloads,
 * may pass values through param and report failures through setException, and finally call
 * finish() to run each after hook in the same order. All handlers share the one ExcelBook as their
 * common state.
 */
package com.calnelor.business.excel.reader;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Excel读取基类
 */
public class SimpleExcelReader {

    private static final Logger log = LoggerFactory.getLogger(SimpleExcelReader.class);

    /**
     * When it comes from the Builder, this map keeps insertion order, and that order fixes the
     * order of the before and after hooks.
     */
    private Map<String, ExcelHandler> handlers;

    private ExcelBook excelBook;

    /**
     * This class never fills it; only the setter writes it.
     */
    private Map<String, WriteSheet> writeSheets;

    public SimpleExcelReader(Map<String, ExcelHandler> handlers, ExcelBook excelBook) {
        this.handlers = handlers;
        this.excelBook = excelBook;
    }


    public static SimpleExcelReader.Builder builder() {
        return new SimpleExcelReader.Builder();
    }

    /**
     * Runs the before hooks as part of building, so they see the book before any sheet is read.
     */
    protected SimpleExcelReader start() {
        beforeHandler();
        return this;
    }


    /**
     * 发生异常，通知任务失败
     *
     * @param e
     */
    public void setException(Exception e) {
        // Only records the failure on the shared book; it neither stops a read nor runs any hook.
        excelBook.setException(e);
    }

    /**
     * 传递参数
     *
     * @param key 不能空
     * @param obj 不能空
     */
    public void param(String key, Object obj) {
        // Writes straight into the book's params map, so the value is visible to everything
        // holding the same book.
        excelBook.getParams().put(key, obj);
    }


    protected void beforeHandler() {
        if (isHandlerEmpty()) {
            return;
        }
        for (Map.Entry<String, ExcelHandler> entry : handlers.entrySet()) {
            log.info("Execute before Handler:{}", entry.getKey());
            entry.getValue().before(excelBook);
        }
    }


    /**
     * sheet() with no arguments reads the first sheet and uses EasyExcel's default header row
     * count. Rows go only to the listener.
     */
    public <T> void read(Class<T> clazz, AnalysisEventListener<?> listener) {
        EasyExcel.read(getExcelBook().getSourcePath().toFile(),
                clazz, listener
        ).sheet().doRead();
    }

    /**
     * headerRowNum sets how many leading rows are taken as headers before data rows reach the
     * listener.
     */
    public <T> void read(Class<T> clazz, AnalysisEventListener<?> listener, int headerRowNum) {
        EasyExcel.read(getExcelBook().getSourcePath().toFile(),
                clazz, listener
        ).sheet().headRowNumber(headerRowNum).doRead();
    }


    /**
     * Same read as the first overload but through doReadSync; the row list it returns is not kept
     * here.
     */
    public <T> void readSync(Class<T> clazz, AnalysisEventListener<?> listener) {
        EasyExcel.read(getExcelBook().getSourcePath().toFile(),
                clazz, listener
        ).sheet().doReadSync();
    }

    public void read(Class<?> clazz, AnalysisEventListener<?> listener, String sheetName) {
        EasyExcel.read(getExcelBook().getSourcePath().toFile(),
                clazz, listener
        ).sheet(sheetName).doRead();
    }

    public void read(Class<?> clazz, AnalysisEventListener<?> listener, String sheetName, int headerRowNum) {
        EasyExcel.read(getExcelBook().getSourcePath().toFile(),
                clazz, listener
        ).sheet(sheetName).headRowNumber(headerRowNum).doRead();
    }

    /**
     * Selects the sheet by both the number and the name passed to EasyExcel.
     */
    public <T> void read(Class<T> clazz, Integer sheetNo, AnalysisEventListener<?> listener, String sheetName) {
        EasyExcel.read(getExcelBook().getSourcePath().toFile(),
                clazz, listener
        ).sheet(sheetNo, sheetName).doRead();
    }

    public <T> void read(Class<T> clazz, Integer sheetNo, AnalysisEventListener<?> listener, String sheetName, int headerRowNum) {
        EasyExcel.read(getExcelBook().getSourcePath().toFile(),
                clazz, listener
        ).sheet(sheetNo, sheetName).headRowNumber(headerRowNum).doRead();
    }


    /**
     * A null or empty handler map counts as empty, and a warning is logged each time this is
     * checked, so the before and after hooks are both skipped.
     */
    protected boolean isHandlerEmpty() {
        if (CollectionUtils.isEmpty(handlers)) {
            log.warn("SimpleExcelWriter hasn't Excel Handler");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    protected void afterHandler() {
        if (isHandlerEmpty()) {
            return;
        }
        handlers.forEach((key, value) -> {
            log.info("Execute After Handler:{}", key);
            value.after(excelBook);
        });
    }


    /**
     * Must be called after reading, because nothing else here runs the after hooks.
     */
    public void finish() {
        afterHandler();
    }

    public Map<String, ExcelHandler> getHandlers() {
        return handlers;
    }

    public ExcelBook getExcelBook() {
        return excelBook;
    }

    public Map<String, WriteSheet> getWriteSheets() {
        return writeSheets;
    }

    public void setHandlers(Map<String, ExcelHandler> handlers) {
        this.handlers = handlers;
    }

    public void setExcelBook(ExcelBook excelBook) {
        this.excelBook = excelBook;
    }

    public void setWriteSheets(Map<String, WriteSheet> writeSheets) {
        this.writeSheets = writeSheets;
    }

    public static class Builder {

        public static final String DEFAULT_MESSAGE_HANDLER = "defaultMessageReaderHandler";
        public static final String DEFAULT_FILE_HANDLER = "defaultFileReaderHandler";

        /**
         * Custom handlers come first in registration order, and the defaults that init adds follow
         * them.
         */
        private Map<String, ExcelHandler> handlers = new LinkedHashMap<>(5);

        private ExcelBook excelBook;

        Builder() {
        }

        protected void init() {
            // A custom handler registered under either default name is overwritten here but keeps
            // its original place in the map.
            handlers.put(DEFAULT_FILE_HANDLER, new FileExcelReaderHandler());
            handlers.put(DEFAULT_MESSAGE_HANDLER, new MessageExcelReaderHandler());
        }

        public SimpleExcelReader.Builder handler(String name, ExcelHandler handler) {
            handlers.put(name, handler);
            return this;
        }

        public SimpleExcelReader.Builder excelBook(ExcelBook excelBook) {
            this.excelBook = excelBook;
            return this;
        }

        /**
         * Calling build again puts the defaults into the same map again and creates another
         * reader, which runs the before hooks again.
         */
        public SimpleExcelReader build() {
            this.init();
            return new SimpleExcelReader(handlers, excelBook).start();
        }

    }
}
