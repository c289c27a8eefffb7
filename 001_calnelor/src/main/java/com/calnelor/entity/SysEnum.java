/*
 * Maps a row of sys_enum, one entry of a named and described group with a code, name, value,
 * ordinal and status. Entries of one group share enumGroupName, and the creation time is kept as a
 * full timestamp.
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
@Table(name = "sys_enum")
public class SysEnum implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;

    private String enumGroupName;

    private String enumGroupDesc;

    private String enumCode;

    private String enumName;

    private String enumValue;

    private Integer ordinal;

    private Integer status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
}
