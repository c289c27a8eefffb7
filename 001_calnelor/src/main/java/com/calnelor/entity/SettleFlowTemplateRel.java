/*
 * Maps a row of bss_settle_flow_template_rel, a plain link from one flow id to one template id; no
 * object relation is mapped, so callers join the two by these ids.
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
 * 入驻页面流与模板的关联
 */
@Getter
@Setter
@Entity
@Table(name = "bss_settle_flow_template_rel")
public class SettleFlowTemplateRel {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long flowId;
    private Long templateId;
}
