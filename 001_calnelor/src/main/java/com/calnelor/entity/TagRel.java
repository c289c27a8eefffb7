/*
 * Maps a row of bss_tag_rel, binding one tag id to one entity id, where entityType tells which
 * kind of entity the id belongs to, since company and tenant ids share the entityId column.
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
 * 标签与实体(公司或租户)的关联
 */
@Getter
@Setter
@Entity
@Table(name = "bss_tag_rel")
public class TagRel {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long tagId;
    private Long entityId;
    private Integer entityType;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
}
