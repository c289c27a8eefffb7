package com.calnelor.business.excel;

import java.util.List;

/**
 * An Excel import/export business type: its display name, batch size, template and sheets.
 */
public interface BusinessType {

    /**
     * 业务名称 (display name)
     */
    String getBusinessName();

    /**
     * 业务类型代码 (unique name that the file store records)
     */
    String getName();

    /**
     * 每批次导入/导出条数
     */
    Integer batchSize();

    /**
     * 导出模板文件 (classpath path)
     */
    String getExportTemplateFile();

    /**
     * The sheets of the workbook.
     */
    List<ExcelSheet> sheets();
}
