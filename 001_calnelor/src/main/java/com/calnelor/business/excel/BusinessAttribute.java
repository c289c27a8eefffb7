package com.calnelor.business.excel;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The settings of one Excel business type.
 */
@Getter
@Builder
@ToString
public class BusinessAttribute {
    /**
     * 业务名称
     */
    private final String name;
    /**
     * 每批次导入/导出条数
     */
    private final Integer batchSize;
    /**
     * 导出模板文件
     */
    private final String exportTemplateFile;
    /**
     * 导入模板文件
     */
    private final String importTemplateFile;
    /**
     * sheets
     */
    private final List<ExcelSheet> sheets;
}
