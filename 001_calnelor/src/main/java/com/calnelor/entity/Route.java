/*
 * Maps a route, with its name, path, target URL and status, to sys_route, under an id the
 * snowflake generator assigns on persist. Service APIs refer to it by routeId, and that id is part
 * of their hash.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@Entity
@Table(name = "sys_route")
public class Route implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long routeId;

    private String routeName;

    private String path;

    private String url;

    private Integer status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
}
