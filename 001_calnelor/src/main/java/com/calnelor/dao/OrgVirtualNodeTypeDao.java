/*
 * Spring Data repository for OrgVirtualNodeType keyed by a Long id, with only the inherited
 * methods.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgVirtualNodeType;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;

public interface OrgVirtualNodeTypeDao extends EntityGraphJpaRepository<OrgVirtualNodeType, Long> {
}
