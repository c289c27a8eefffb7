/*
 * Maps a row of sys_sso_saml, the SAML alias, entity id, metadata URL and metadata text of one SSO
 * configuration, with the text kept as a large object.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@Entity
@Table(name = "sys_sso_saml")
public class SsoSaml implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;

    private Long ssoId;

    private Long tenantId;

    private String alias;

    private String entityId;

    private String metadataUrl;

    @Lob
    private String metadata;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;

    /**
     * Read-only over sso_id: the link is stored through ssoId. It is left out of JSON because
     * SsoConf in turn serializes its ssoSaml, and no database foreign key is created for it.
     */
    @JsonIgnore
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sso_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private SsoConf ssoConf;
}
