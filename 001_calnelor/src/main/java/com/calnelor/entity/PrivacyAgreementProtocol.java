/*
 * Maps one protocol entry of a privacy agreement, with title, link and position, to
 * sys_privacy_agreement_protocol. agreementId is the written column; the agreement field maps the
 * same column read-only and is the side the agreement's protocol list refers to.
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
@Table(name = "sys_privacy_agreement_protocol")
public class PrivacyAgreementProtocol implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;

    private Long agreementId;

    private String title;

    private String url;

    /**
     * Position among the agreement's protocols; the agreement loads its list ascending by this
     * value.
     */
    private Integer ordinal;

    /**
     * NO_CONSTRAINT keeps schema generation from creating a database foreign key for agreement_id.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agreement_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private PrivacyAgreement agreement;
}
