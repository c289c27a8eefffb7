package com.calnelor.business.excel;

/**
 * A pair of hooks that each receive the whole ExcelBook.
 */
public interface ExcelHandler {

    /**
     * before hook
     * @param book Excel Book
     */
    void before(ExcelBook book);

    /**
     * after hook
     * @param book Excel Book
     */
    void after(ExcelBook book);

}
