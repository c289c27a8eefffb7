/*
 * Maps a row of bss_tag, a tag with a name, code and description plus who created and last updated
 * it; TagRel binds it to entities.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.util.Date;
import java.util.List;

/**
 * 标签
 */
@Getter
@Setter
@Entity
@Table(name = "bss_tag")
public class Tag {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private String tagName;
    private String tagCode;
    private String tagDesc;
    private Long createUserId;
    private String createUserName;
    /**
     * Hibernate fills this when the row is first inserted; updateTime has no such annotation, so
     * the caller sets it.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @org.hibernate.annotations.CreationTimestamp
    private Date createTime;
    private Long updateUserId;
    private String updateUserName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
}
