package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.Date;

/**
 * Change of a row written by the log service (table sys_system_log).
 */
@Getter
@Setter
@Entity
@Table(name = "sys_system_log")
public class SystemLog {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    /**
     * Id of the batch of changes this one belongs to.
     */
    @Column(name = "batch_id")
    private String batchId;

    @Column(name = "business_type")
    private String businessType;

    /**
     * C, U or D.
     */
    @javax.persistence.Enumerated(javax.persistence.EnumType.STRING)
    @Column(name = "action_code")
    private com.calnelor.enums.ActionCodeEnum actionCode;

    /**
     * Table of the changed row.
     */
    @Column(name = "table_name")
    private String tableName;

    /**
     * Id of the changed row.
     */
    @Column(name = "identity_id")
    private Long identityId;

    /**
     * The change as JSON.
     */
    @javax.persistence.Lob
    @Column(name = "content")
    private String content;

    @Column(name = "remark")
    private String remark;

    @Column(name = "create_time")
    private Date createTime;
}
