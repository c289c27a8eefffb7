/*
 * Spring Data repository for privacy agreements, offering a lookup of the newest agreement for a
 * status and company type.
 */
package com.calnelor.dao;

import com.calnelor.entity.PrivacyAgreement;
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
public interface PrivacyAgreementDao extends EntityGraphJpaRepository<PrivacyAgreement, Long> {

    /**
     * Sorts by createTime descending and takes the first row, so the most recently created match
     * wins; empty when none matches.
     */
    Optional<PrivacyAgreement> findFirstByStatusAndCompanyTypeOrderByCreateTimeDesc(Integer status, Integer companyType);
}
