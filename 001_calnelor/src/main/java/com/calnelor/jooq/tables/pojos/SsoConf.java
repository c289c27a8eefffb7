package com.calnelor.jooq.tables.pojos;

import com.calnelor.dto.sso.SsoConfDto;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A row of sys_sso_conf: the single sign-on configuration of a tenant (protocol, status and the
 * URLs of the identity provider, as in SsoConfDto) with its tenant code and times.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SsoConf extends SsoConfDto implements Serializable {
    private String tenantCode;
    private Date createTime;
    private Date updateTime;
}
