/*
 * Maps a row of bss_settle_service, a service's name and URL under a snowflake id, which
 * SettleTemplateServiceRel links to templates through serviceId.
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
 * 入驻页面模板调用的服务
 */
@Getter
@Setter
@Entity
@Table(name = "bss_settle_service")
public class SettleService {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long serviceId;
    private String serviceName;
    private String serviceUrl;
}
