/*
 * Maps a row of bss_settle_step, which records the template and step that one tax number in one
 * tenant and flow has reached, with a status and times. Flow, tenant and template are held only as
 * ids, so none of them is loaded with it, and the dates go to JSON in the given pattern at GMT+8.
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
 * 入驻进度: the step that a tax number has reached in a flow.
 */
@Getter
@Setter
@Entity
@Table(name = "bss_settle_step")
public class SettleStep {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long flowId;
    private Long tenantId;
    private String taxNum;
    private Long templateId;
    private Integer step;
    private Integer status;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
}
