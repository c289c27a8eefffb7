/*
 * Contract for Excel import services: each reports its business type, optionally maps sheet names
 * to header rows, and imports through a Context.
 */
package com.calnelor.business.service;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.reader.Context;

import java.util.HashMap;

public interface ExcelReaderService {

    /**
     *  获取当前业务类型
     */
     BusinessType getBusinessType();

    /**
     *  key 为sheetname， value 为sheet中包含表头的行号
     */
    default HashMap<String,Integer> getSheetHeaderNumber(){
        // Empty by default; implementations override it to give header row numbers.
        return new HashMap<>(4);
    }

    /**
     *  入口方法
     */
    Context importExcel(Context context);
}
