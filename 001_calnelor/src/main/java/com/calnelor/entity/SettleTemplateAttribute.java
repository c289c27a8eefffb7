/*
 * Maps a row of bss_settle_template_attribute, one key and value string of a template, tied to it
 * only by the templateId column, so a template with several attributes has one row for each.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.util.Date;
import java.util.List;

/**
 * 入驻页面模板的属性
 */
@Getter
@Setter
@Entity
@Table(name = "bss_settle_template_attribute")
public class SettleTemplateAttribute {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long templateId;
    private String attributeKey;
    private String attributeValue;
}
