/*
 * Maps one service API to sys_service_api: its path, URL, HTTP method, route and flags to skip
 * authentication or authorization. Before every insert and update a callback recomputes hash from
 * the URL, method and route id. Any change to those three is therefore reflected in the stored
 * hash.
 */
package com.calnelor.entity;

import com.calnelor.utils.ApiUtils;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;
import org.springframework.web.bind.annotation.RequestMethod;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@NamedEntityGraph(name = "ServiceApi.graph")
@Entity
@Table(name = "sys_service_api")
public class ServiceApi implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long serviceApiId;

    private Long appId;

    private Long routeId;

    private String serviceApiName;

    private String serviceApiPath;

    private String serviceApiUrl;

    /**
     * Stored as the enum name, such as GET, so reordering the RequestMethod constants does not
     * change stored values.
     */
    @Enumerated(EnumType.STRING)
    private RequestMethod requestMethod;

    private String serviceApiDesc;

    private Boolean skipAuthentication;

    private Boolean skipAuthorization;

    private Integer status;

    /** ApiUtils.hash of url, request method and route id, kept up to date on every write */
    private String hash;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    private Long createrId;

    private String createrName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;

    private Long updaterId;

    private String updaterName;

    @PrePersist
    @PreUpdate
    void refreshHash() {
        // A null method is passed to the hash as null instead of failing on name().
        this.hash = ApiUtils.hash(this.serviceApiUrl, this.requestMethod == null ? null : this.requestMethod.name(), this.routeId);
    }
}
