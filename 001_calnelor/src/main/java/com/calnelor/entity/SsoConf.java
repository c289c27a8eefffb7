/*
 * Stores the SSO settings declared by SsoConfDto in sys_sso_conf; its SAML settings load lazily
 * from SsoSaml, which owns the sso_id join.
 */
package com.calnelor.entity;

import com.calnelor.domain.sso.SsoConfDto;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Getter
@Setter
@Entity
@Table(name = "sys_sso_conf")
public class SsoConf extends SsoConfDto {

    @OneToOne(mappedBy = "ssoConf", fetch = FetchType.LAZY)
    private SsoSaml ssoSaml;
}
