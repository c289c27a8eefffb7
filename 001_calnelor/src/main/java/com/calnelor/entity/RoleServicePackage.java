/*
 * Maps the grant of a service package to a role in sys_role_service_package, with a status and
 * timestamps that callers fill. servicePackageId is the written column; servicePackage reads the
 * same column lazily and is not written through.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.*;

/**
 * Service package granted to a (preset) role.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_role_service_package")
public class RoleServicePackage implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long roleId;
    private Long servicePackageId;
    private Integer status;
    private Date createTime;
    private Long createrId;
    private Date updateTime;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_package_id", insertable = false, updatable = false)
    private ServicePackage servicePackage;
}
