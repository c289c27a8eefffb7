/*
 * Repository for settle flow to template links, with a bulk delete of one flow's links.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleFlowTemplateRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;
import java.util.Optional;

public interface SettleFlowTemplateRelDao extends EntityGraphJpaRepository<SettleFlowTemplateRel, Long> {

    /**
     * Bulk delete by flow. clearAutomatically empties the persistence context afterwards, so later
     * reads do not see the removed rows.
     */
    @Modifying(clearAutomatically = true)
    @Query("delete from SettleFlowTemplateRel r where r.flowId = :flowId")
    int deleteByFlowId(@Param("flowId") Long flowId);
}
