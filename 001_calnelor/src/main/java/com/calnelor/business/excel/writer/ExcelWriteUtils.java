/*
 * Keeps a static registry mapping each BusinessType to its ExcelWriteService, filled through put
 * and read by the export process; clear empties it.
 */
package com.calnelor.business.excel.writer;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.service.ExcelWriteService;

import java.util.HashMap;
import java.util.Map;

public class ExcelWriteUtils {
    private ExcelWriteUtils(){


    }
    private static final Map<BusinessType, ExcelWriteService> EXCEL_WRITE_SERVICE_HASH_MAP = new HashMap<>();
    /**
     * Returns null for a type with no registered service, which makes the export skip the write
     * step.
     */
    public static ExcelWriteService getExcelWriter(BusinessType businessType){
        if(EXCEL_WRITE_SERVICE_HASH_MAP.containsKey(businessType)) {
            return EXCEL_WRITE_SERVICE_HASH_MAP.get(businessType);
        }else {
            return null;
        }
    }
    /**
     * A second put for the same type replaces the earlier service.
     */
    public static void put(BusinessType businessType, ExcelWriteService excelWriteService){
            EXCEL_WRITE_SERVICE_HASH_MAP.put(businessType,excelWriteService);
    }

    public static void clear(){
            EXCEL_WRITE_SERVICE_HASH_MAP.clear();
    }
}
