package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@Entity
@Table(name = "sys_app")
public class App implements Serializable {
    /**
     * Numbered by the database: the imports take app ids of up to 12 digits.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long appId;

    private String appName;

    private String appCode;

    private String appDesc;

    private Integer status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updateTime;
}
