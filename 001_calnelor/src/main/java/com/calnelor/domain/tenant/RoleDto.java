package com.calnelor.domain.tenant;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a role, shared by the Role entity.
 * type: as RoleTypeEnum (0 global, 1 grading, 2 org, 3 preset role); status: 1 enabled, 0 disabled.
 */
@Getter
@Setter
@MappedSuperclass
public class RoleDto implements Serializable {
    @Column(name = "tenant_id")
    protected Long tenantId;

    @Column(name = "role_code")
    protected String code;

    @Column(name = "role_name")
    protected String name;

    @Column(name = "role_desc")
    protected String roleDesc;

    @Column(name = "role_type")
    protected Integer type;

    @Column(name = "status")
    protected Integer status;

    @Column(name = "org_struct_id")
    protected Long orgId;

    @Column(name = "from_role_id")
    protected Long fromRoleId;

    @Column(name = "create_time")
    protected Date createTime;

    @Column(name = "create_user_id")
    protected String createrId;

    @Column(name = "create_user_name")
    protected String createrName;

    @Column(name = "update_time")
    protected Date updateTime;

    @Column(name = "update_user_id")
    protected String updaterId;

    @Column(name = "update_user_name")
    protected String updaterName;

    /**
     * The role request models name the code and the name roleCode and roleName: copying a request
     * onto a role (BeanUtils.copyProperties) fills code and name through these.
     */
    public void setRoleCode(String roleCode) {
        this.code = roleCode;
    }

    public void setRoleName(String roleName) {
        this.name = roleName;
    }
}
