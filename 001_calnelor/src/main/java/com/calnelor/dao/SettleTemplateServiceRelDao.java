/*
 * Repository for links between settle templates and settle services: reading a template's service
 * ids and deleting its links.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleTemplateServiceRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;
import java.util.Optional;

public interface SettleTemplateServiceRelDao extends EntityGraphJpaRepository<SettleTemplateServiceRel, Long> {

    /**
     * Service ids of one template's links; duplicates are kept if a link repeats.
     */
    @Query("select r.serviceId from SettleTemplateServiceRel r where r.templateId = :templateId")
    List<Long> findServiceIdByTemplateId(@Param("templateId") Long templateId);

    /**
     * Bulk delete by template. The persistence context is cleared afterwards, so managed entities
     * must be reloaded.
     */
    @Modifying(clearAutomatically = true)
    @Query("delete from SettleTemplateServiceRel r where r.templateId = :templateId")
    int deleteByTemplateId(@Param("templateId") Long templateId);
}
