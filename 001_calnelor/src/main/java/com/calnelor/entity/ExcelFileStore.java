/*
 * Records one Excel import or export job of a tenant's user: the source and result files, status,
 * progress counts, timings, parameters and a message.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@Entity
@Table(name = "sys_excel_file_store")
public class ExcelFileStore implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;

    private String businessType;

    /** 1 import, 2 export */
    private Integer excelFileType;

    private Long tenantId;

    private Long userId;

    private Long sourceFileId;

    private String sourceFileName;

    private String sourceFilePath;

    private Long targetFileId;

    private String targetFileName;

    private Integer status;

    private Integer resultState;

    private Integer readTime;

    private Integer batchSize;

    /**
     * totalSize, successSize and costTime are stored as given; nothing here derives them from each
     * other or from the dates.
     */
    private Integer totalSize;

    private Integer successSize;

    private Long costTime;

    @Lob
    private String params;

    @Column(length = 2000)
    private String message;

    /**
     * beginDate and endDate are stored with date and time of day, as is createTime; none is filled
     * automatically here.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date beginDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
}
