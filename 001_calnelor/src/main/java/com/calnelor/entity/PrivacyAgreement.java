/*
 * Makes the privacy agreement DTO persistent in sys_privacy_agreement and adds its protocols,
 * which the named entity graph fetches together with the agreement. Both methods hand this
 * entity's protocol list to static helpers of the DTO and return nothing.
 */
package com.calnelor.entity;

import com.calnelor.domain.conf.PrivacyAgreementDto;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Getter
@Setter
@NamedEntityGraph(name = "PrivacyAgreement.graph", attributeNodes = @NamedAttributeNode("protocols"))
@Entity
@Table(name = "sys_privacy_agreement")
public class PrivacyAgreement extends PrivacyAgreementDto {

    /**
     * The protocol side owns the join column, and the list loads sorted by ordinal ascending.
     */
    @OneToMany(mappedBy = "agreement", fetch = FetchType.LAZY)
    @OrderBy("ordinal asc")
    private List<PrivacyAgreementProtocol> protocols;

    public void sortProtocols() {
        PrivacyAgreementDto.sortProtocols(this.protocols);
    }

    public void arrangeProtocolsOrdinal() {
        PrivacyAgreementDto.arrangeProtocolsOrdinal(this.protocols);
    }
}
