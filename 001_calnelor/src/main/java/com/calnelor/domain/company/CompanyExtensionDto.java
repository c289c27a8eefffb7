/*
 * Mapped superclass of one key/value extension of a company, with a snowflake-generated id and a
 * status that new instances start as ExtensionStatus.ENABLE.
 */
package com.calnelor.domain.company;

import com.calnelor.constants.ExtensionStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import java.util.Date;

/**
 * Columns of a company's key/value extension.
 */
@Getter
@Setter
@MappedSuperclass
public class CompanyExtensionDto {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long companyExtensionId;

    private Long companyId;

    private String extensionKey;

    private String extensionValue;

    /**
     * The default applies at construction only; a value read from the database replaces it.
     */
    private Integer status = ExtensionStatus.ENABLE;

    /**
     * Both timestamps are written to JSON with seconds, in GMT+8.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
}
