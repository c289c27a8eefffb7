/*
 * Repository for settle templates that also reads the template ids linked to a flow.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleTemplate;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;
import java.util.Optional;

public interface SettleTemplateDao extends EntityGraphJpaRepository<SettleTemplate, Long> {

    /**
     * Ids only, taken from the flow to template relation; the templates must be loaded separately.
     */
    @Query("select r.templateId from SettleFlowTemplateRel r where r.flowId = :flowId")
    List<Long> findTemplateIdByFlowId(@Param("flowId") Long flowId);
}
