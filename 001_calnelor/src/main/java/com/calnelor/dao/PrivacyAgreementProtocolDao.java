/*
 * Spring Data repository for the protocol entries of privacy agreements. It reads one agreement's
 * entries in display order, finds the agreement an entry belongs to, and bulk-deletes or reorders
 * entries.
 */
package com.calnelor.dao;

import com.calnelor.entity.PrivacyAgreementProtocol;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public interface PrivacyAgreementProtocolDao extends EntityGraphJpaRepository<PrivacyAgreementProtocol, Long> {

    /**
     * Ordered by ordinal, with id breaking ties between equal ordinals.
     */
    @Query("select p from PrivacyAgreementProtocol p where p.agreementId = :agreementId order by p.ordinal asc, p.id asc")
    List<PrivacyAgreementProtocol> findByAgreementId(@Param("agreementId") Long agreementId);

    /**
     * Returns null when no entry has the id.
     */
    @Query("select p.agreementId from PrivacyAgreementProtocol p where p.id = :id")
    Long findAgreementIdById(@Param("id") Long id);

    /**
     * Opens its own transaction when none is active and rolls back on any exception, checked ones
     * included. As a bulk delete, it leaves entries already loaded stale in memory.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from PrivacyAgreementProtocol p where p.agreementId = :agreementId")
    int deleteByAgreementId(@Param("agreementId") Long agreementId);

    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("update PrivacyAgreementProtocol p set p.ordinal = :ordinal where p.id = :id")
    int updateOrdinalById(@Param("id") Long id, @Param("ordinal") int ordinal);
}
