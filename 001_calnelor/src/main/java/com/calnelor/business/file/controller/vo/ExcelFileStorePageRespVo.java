package com.calnelor.business.file.controller.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One Excel import/export job in the file-store page.
 */
@Getter
@Setter
@ToString
public class ExcelFileStorePageRespVo implements Serializable {
    private Long id;
    /**
     * 业务类型 (display name with 导入/导出)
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
    private Integer readTime;
    private Integer totalSize;
    private Integer successSize;
    private Long costTime;
    private String message;
    private Date beginDate;
    private Date endDate;
    private Date createTime;
    /**
     * 文件是否已过期
     */
    private Boolean expired;
}
