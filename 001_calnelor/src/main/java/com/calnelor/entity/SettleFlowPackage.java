/*
 * Maps a row of bss_settle_flow_package that binds one package id to one flow id; its flowId is
 * the column SettleFlow.packages joins on, so saving this row is what links the two.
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
 * 入驻页面流绑定的服务包
 */
@Getter
@Setter
@Entity
@Table(name = "bss_settle_flow_package")
public class SettleFlowPackage {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long flowId;
    private Long packageId;
}
