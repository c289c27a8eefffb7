package com.calnelor.business.service;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.reader.Context;

import org.springframework.data.domain.Page;

/**
 * Writes the data of one export business type into the context's Excel writer.
 */
public interface ExcelWriteService {

    /**
     * 获取当前业务类型
     */
    BusinessType getBusinessType();

    /**
     * 写入导出数据
     */
    void write(Context context);

    /**
     * The number of rows written when {@code page} is the last page fetched: the rows of the pages
     * before it plus its own.
     */
    default long calcSuccessSize(Page<?> page) {
        if (page == null) {
            return 0L;
        }
        return (long) page.getNumber() * page.getSize() + page.getNumberOfElements();
    }
}
