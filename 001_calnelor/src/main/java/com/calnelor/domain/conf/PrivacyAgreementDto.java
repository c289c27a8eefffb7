package com.calnelor.domain.conf;

import com.calnelor.entity.PrivacyAgreementProtocol;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;
import java.util.Comparator;
import java.util.List;

/**
 * Columns of a privacy agreement (sys_privacy_agreement); the entity PrivacyAgreement extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class PrivacyAgreementDto implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    protected Long id;

    protected String version;

    @Lob
    protected String content;

    /** company type the agreement applies to, 1 by default */
    protected Integer companyType;

    /** 1 enabled, 0 disabled */
    protected Integer status;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date createTime;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date updateTime;

    /**
     * Orders protocols by ordinal (missing ordinals last), then by id.
     */
    public static void sortProtocols(List<PrivacyAgreementProtocol> protocols) {
        if (protocols == null || protocols.size() < 2) {
            return;
        }
        protocols.sort(Comparator.comparing(PrivacyAgreementProtocol::getOrdinal, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(PrivacyAgreementProtocol::getId, Comparator.nullsLast(Comparator.naturalOrder())));
    }

    /**
     * Numbers the protocols 1, 2, 3... in their list order.
     */
    public static void arrangeProtocolsOrdinal(List<PrivacyAgreementProtocol> protocols) {
        if (protocols == null) {
            return;
        }
        for (int i = 0; i < protocols.size(); i++) {
            protocols.get(i).setOrdinal(i + 1);
        }
    }
}
