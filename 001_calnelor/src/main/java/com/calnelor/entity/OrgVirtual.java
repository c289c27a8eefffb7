/*
 * Maps one virtual org to a row of sys_org_virtual, under an id the snowflake generator assigns on
 * persist. Tenant id and org struct id are plain columns with no mapped relation, so loading a
 * virtual org never joins other tables. No callbacks fill the times or creator fields.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Virtual org: an org tree kept apart from the tenant's own org tree.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_org_virtual")
public class OrgVirtual implements Serializable {
    /**
     * The id stays null until the entity is persisted and the generator fills it.
     */
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "org_virtual_id")
    private Long orgVirtualId;
    private Long tenantId;
    private Long orgStructId;
    private String orgCode;
    private String orgName;
    private Integer status;
    private Date createTime;
    private String createrId;
    private String createrName;
    private Date updateTime;
    private String updaterId;
    private String updaterName;
}
