/*
 * Keeps a static registry from business type to the Excel import service, filled once the Spring
 * context has created its singletons, and hands each export service to ExcelWriteUtils in the same
 * pass. Callers reach readers through the static getters, so lookups made before
 * afterSingletonsInstantiated runs find nothing. getHeaderNum builds on getExcelReader to expose
 * the sheet header rows that a reader declares.
 */
package com.calnelor.business.excel.reader;

import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.writer.ExcelWriteUtils;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.service.ExcelWriteService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Finds the import (ExcelReaderService) and export (ExcelWriteService) service of a business type.
 * At start-up every such bean is registered under the business type it names.
 */
@Component
public class ExcelReaderUtils implements SmartInitializingSingleton {

    private static final Logger log = LoggerFactory.getLogger(ExcelReaderUtils.class);

    /**
     * Static and concurrent so the static getters can read it from any thread; in this class it is
     * written only during the start-up registration below.
     */
    private static final Map<BusinessType, ExcelReaderService> EXCEL_READER_SERVICE_MAP = new ConcurrentHashMap<>();

    private final ApplicationContext applicationContext;

    public ExcelReaderUtils(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Beans whose getBusinessType returns null are skipped. When two readers name the same
        // type, the one met later in the iteration wins and a warning names both.
        applicationContext.getBeansOfType(ExcelReaderService.class).forEach((name, service) -> {
            BusinessType businessType = service.getBusinessType();
            if (businessType == null) {
                return;
            }
            ExcelReaderService exist = EXCEL_READER_SERVICE_MAP.put(businessType, service);
            if (exist != null && exist != service) {
                log.warn("business type {} has more than one reader: {} replaces {}", businessType.getName(), name, exist.getClass().getSimpleName());
            }
        });
        applicationContext.getBeansOfType(ExcelWriteService.class).forEach((name, service) -> {
            BusinessType businessType = service.getBusinessType();
            if (businessType != null) {
                ExcelWriteUtils.put(businessType, service);
            }
        });
        // The count covers readers only; the write services handed to ExcelWriteUtils are not
        // counted.
        log.info("excel readers registered: {}", EXCEL_READER_SERVICE_MAP.size());
    }

    /**
     * Returns null when nothing is registered for the type.
     */
    public static ExcelReaderService getExcelReader(BusinessType businessType) {
        if (businessType == null) {
            return null;
        }
        return EXCEL_READER_SERVICE_MAP.get(businessType);
    }

    /**
     * Sheet name -> the row number of the sheet's header, as the type's reader declares it.
     */
    public static Map<String, Integer> getHeaderNum(BusinessType businessType) {
        // A null or unregistered type, or a reader that declares no header numbers, gives an empty
        // map rather than null.
        ExcelReaderService excelReaderService = getExcelReader(businessType);
        if (excelReaderService == null) {
            return Collections.emptyMap();
        }
        Map<String, Integer> headerNumber = excelReaderService.getSheetHeaderNumber();
        // The copy lets callers change the result without touching the reader's own map, while the
        // empty case returns the unmodifiable Collections.emptyMap().
        return headerNumber == null ? Collections.emptyMap() : new HashMap<>(headerNumber);
    }
}
