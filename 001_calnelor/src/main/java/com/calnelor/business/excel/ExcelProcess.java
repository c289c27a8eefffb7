package com.calnelor.business.excel;

import com.calnelor.business.excel.reader.Context;

/**
 * Import steps named before, process and after, each given a Context.
 */
public interface ExcelProcess {

    /**
     * Excel导入,Excel操作器调用
     * @param context 上下文参数
     */
    void before(Context context);

    /**
     * @param context 上下文参数
     */
    void process(Context context);

    /**
     * @param context 上下文参数
     */
    void after(Context context);


}
