/*
 * Maps a row of bss_settle_template_service_rel that links one template id to one SettleService
 * id; with no object relation mapped, a template that calls several services has one row per
 * service.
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
 * 入驻页面模板与服务的关联
 */
@Getter
@Setter
@Entity
@Table(name = "bss_settle_template_service_rel")
public class SettleTemplateServiceRel {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long templateId;
    private Long serviceId;
}
