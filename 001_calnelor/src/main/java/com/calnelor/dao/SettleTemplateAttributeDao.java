/*
 * Repository for the attributes of settle templates, with a bulk delete of one template's
 * attributes.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleTemplateAttribute;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;
import java.util.Optional;

public interface SettleTemplateAttributeDao extends EntityGraphJpaRepository<SettleTemplateAttribute, Long> {

    /**
     * Bulk delete by template; clearAutomatically drops the cached entities afterwards, including
     * ones not affected by the delete.
     */
    @Modifying(clearAutomatically = true)
    @Query("delete from SettleTemplateAttribute a where a.templateId = :templateId")
    int deleteByTemplateId(@Param("templateId") Long templateId);
}
