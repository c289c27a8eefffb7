package com.calnelor.business.excel.file;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An Excel import/export job as the processes carry it (the record is ExcelFileStore).
 */
@Getter
@Setter
@ToString
public class ExcelFileDTO {
    private Long id;
    /**
     * 业务类型 (ExcelConfigBusinessType name)
     */
    private String businessType;
    /**
     * 1 导入, 2 导出
     */
    private Integer excelFileType;
    private Long tenantId;
    private Long userId;
    private Long sourceFileId;
    private String sourceFileName;
    private String sourceFilePath;
    private Long targetFileId;
    private String targetFileName;
    /**
     * 1 待处理, 2 处理中, 3 处理完成
     */
    private Integer status;
    /**
     * 0 未知, 1 成功, 2 部分成功, 3 失败
     */
    private Integer resultState;
    /**
     * 执行次数
     */
    private Integer readTime;
    private Integer batchSize;
    private Integer totalSize;
    private Integer successSize;
    /**
     * 耗时 (ms)
     */
    private Long costTime;
    /**
     * 查询参数 (JSON)
     */
    private String params;
    private String message;
    private Date beginDate;
    private Date endDate;
    private Date createTime;
    /**
     * 是否重新执行 (params then come back from JSON)
     */
    private Boolean rerun = Boolean.FALSE;

    public Boolean getRerun() {
        return Boolean.TRUE.equals(rerun);
    }
}
