package com.calnelor.domain.org;

import com.calnelor.domain.company.Switch;
import com.calnelor.domain.user.UserDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Columns and view fields of an org (node of a tenant's org tree). O is the concrete org type of
 * the tree (children / ancestors / descendants are of that type).
 */
@Getter
@Setter
@MappedSuperclass
public class OrgDto<O extends OrgDto<O>> implements Serializable {

    @Column(name = "tenant_id")
    protected Long tenantId;

    @Column(name = "company_id")
    protected Long companyId;

    @Column(name = "parent_id")
    protected Long parentId;

    /**
     * Path of ids from the root to this org: each id followed by the separator of its org type
     * (e.g. "10#25/").
     */
    @Column(name = "parent_ids", length = 1000)
    protected String parentIds;

    @Column(name = "org_code")
    protected String orgCode;

    @Column(name = "org_name")
    protected String orgName;

    /**
     * Value of the org type: that of a built-in OrgType ("0" group, "1" company, "2" normal) or
     * the id of a tenant's own org type.
     */
    @Column(name = "org_type")
    protected String orgType;

    @Column(name = "org_desc")
    protected String orgDesc;

    @Column(name = "org_biz_type")
    protected Integer orgBizType;

    @Column(name = "status")
    protected Integer status;

    @Column(name = "audit_status")
    protected Integer auditStatus;

    @Column(name = "enabled_time")
    protected Date enabledTime;

    @Column(name = "disabled_time")
    protected Date disabledTime;

    @Column(name = "default_org_role_id")
    protected Long defaultOrgRoleId;

    @Column(name = "grading_role_id")
    protected Long gradingRoleId;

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

    // ---- view fields, filled by the services ----

    @Transient
    protected Integer sign;

    @Transient
    protected Boolean transmission;

    @Transient
    protected String taxNum;

    @Transient
    protected String companyCode;

    @Transient
    protected String companyName;

    @Transient
    protected Boolean thisIsHost;

    @Transient
    protected String tenantName;

    @Transient
    protected String tenantCode;

    @Transient
    protected String parentName;

    @Transient
    protected String parentCode;

    @Transient
    protected Long relatedSwitches;

    @Transient
    @JsonIgnore
    protected Map<Switch, Boolean> relatedSwitchesMap = new HashMap<>();

    @Transient
    protected Long userCount;

    @Transient
    protected Long childrenCount;

    @Transient
    protected Boolean userBound;

    @Transient
    protected Set<String> companyNos;

    @Transient
    protected Set<OrgExtensionDto> extensions;

    @Transient
    protected List<O> parentOrgs;

    @Transient
    protected List<O> descendants;

    @Transient
    protected List<O> ancestors;

    @Transient
    protected String orgTypeCode;

    @Transient
    protected String orgTypeName;

    @Transient
    protected Integer orgStructType;

    @Transient
    protected Boolean isOrgAdmin;

    @Transient
    protected Boolean checked;

    @Transient
    protected List<UserDto> orgUsers;
}
