package com.calnelor.business.excel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * One workbook of an import or export: its sheets, the source file (the uploaded file of an import,
 * the classpath template of an export), the result file and what happened on the way.
 */
@Getter
@Setter
@Builder
public class ExcelBook {
    /**
     * 业务名称
     */
    private String name;
    /**
     * 租户ID
     */
    private Long tenantId;
    /**
     * 用户ID (who is notified)
     */
    private Long userId;
    /**
     * sheets
     */
    private List<ExcelSheet> excelSheets;
    /**
     * 源文件ID (file storage)
     */
    private Long sourceFileId;
    /**
     * 源文件路径: the local file of an import, the classpath template of an export
     */
    private String sourceFileName;
    /**
     * 结果文件ID (file storage)
     */
    private Long targetFileId;
    /**
     * 结果文件路径
     */
    private String targetFileName;
    /**
     * 处理过程中的参数 (SUCCESS_SIZE, FAIL_SIZE, ...)
     */
    @Builder.Default
    private Map<String, Object> params = new HashMap<>(8);
    /**
     * 处理异常
     */
    private Exception exception;
    /**
     * The local file that an export writes (created on first use).
     */
    private Path targetPath;

    public Path getSourcePath() {
        return Paths.get(sourceFileName);
    }

    public Path getTargetPath() {
        if (targetPath == null) {
            targetPath = Paths.get(ExcelFile.createExcelFilePath());
        }
        return targetPath;
    }

    public Map<String, Object> getParams() {
        if (params == null) {
            params = new HashMap<>(8);
        }
        return params;
    }
}
