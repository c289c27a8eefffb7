/*
 * Lists role-to-service-package links through RoleServicePackageQueryHelper and bulk-deletes them
 * by role.
 */
package com.calnelor.dao;

import com.calnelor.api.model.RoleServicePackageModel;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.query.RoleServicePackageQueryHelper;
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

public interface RoleServicePackageDao extends EntityGraphJpaRepository<RoleServicePackage, Long> {

    default List<RoleServicePackage> findAttributes(RoleServicePackageModel.Request.Query query, Sort sort) {
        return this.findAll(RoleServicePackageQueryHelper.querySpecification(query), sort);
    }

    /**
     * Bulk JPQL delete of every package link of the role; it skips entity lifecycle callbacks and
     * returns the number of rows removed.
     */
    @Modifying
    @Query("delete from RoleServicePackage r where r.roleId = :roleId")
    int deleteByRoleId(@Param("roleId") Long roleId);
}
