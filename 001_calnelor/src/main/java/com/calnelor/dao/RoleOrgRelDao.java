/*
 * Lists role-to-org relation rows through a filtered, sorted query.
 */
package com.calnelor.dao;

import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.query.RoleOrgRelQueryHelper;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import javax.persistence.Tuple;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Inherits the repository methods of EntityGraphJpaRepository, keyed by Long ids.
 */
public interface RoleOrgRelDao extends EntityGraphJpaRepository<RoleOrgRel, Long> {

    /**
     * The filter comes from RoleOrgRelQueryHelper.querySpecification(query); the sort goes to
     * findAll unchanged.
     */
    default List<RoleOrgRel> findAttributes(RoleOrgRelModel.Request.Query query, Sort sort) {
        return this.findAll(RoleOrgRelQueryHelper.querySpecification(query), sort);
    }
}
