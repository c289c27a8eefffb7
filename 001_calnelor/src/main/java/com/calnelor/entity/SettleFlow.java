/*
 * Maps a row of bss_settle_flow, a tenant's settle-in flow with a code, name, status and times
 * under a snowflake id. Its bound package rows load lazily through the flow_id join, and the named
 * graph lets a query fetch them in the same read.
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
 * 入驻页面流: the settle-in flow of a tenant, made of templates and bound to service packages.
 */
@Getter
@Setter
@Entity
@Table(name = "bss_settle_flow")
@NamedEntityGraph(name = "SettleFlowPackage.graph", attributeNodes = {@NamedAttributeNode("packages")})
public class SettleFlow {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long flowId;
    private String flowCode;
    private String flowName;
    private Long tenantId;
    private Integer status;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;

    // The join column is read-only from this side, so adding to this list stores nothing; a
    // package is bound by saving a SettleFlowPackage with this flow's id.
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "flow_id", insertable = false, updatable = false)
    private List<SettleFlowPackage> packages;

    @Transient
    private List<Long> packageIds;

    @Transient
    private List<SettleTemplate> templates;
}
