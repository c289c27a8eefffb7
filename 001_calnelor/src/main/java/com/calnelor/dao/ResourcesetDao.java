/*
 * Reads Resourceset rows: lookups by id and code, duplicate checks, role and package link queries,
 * and findAttributes, which turns matching sets into flattened rows. findAttributes first loads
 * the sets through ResourcesetQueryHelper. Depending on the requested attributes, it replaces them
 * with one copy per bound resource, via findResourceRowsByResourcesetIds, and/or one copy per
 * bound service package, via findPackageRowsByResourcesetIds.
 */
package com.calnelor.dao;

import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.entity.Resourceset;
import com.calnelor.query.ResourcesetQueryHelper;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public interface ResourcesetDao extends EntityGraphJpaRepository<Resourceset, Long> {

    @Query("select r from Resourceset r where r.resourcesetCode = :code")
    List<Resourceset> findByCode(@Param("code") String code);

    @Query("select r from Resourceset r where r.resourcesetId in :resourcesetIds")
    List<Resourceset> findByResourcesetIds(@Param("resourcesetIds") Collection<Long> resourcesetIds);

    List<Resourceset> findAllByRoleId(Long roleId);

    /**
     * The customized resourceset of a role (the first one if there are several).
     */
    default Optional<Resourceset> findByRoleId(Long roleId) {
        // Rows after the first are dropped; with no row the result is empty.
        return this.findAllByRoleId(roleId).stream().findFirst();
    }

    /**
     * For uniqueness checks on edit: counts other sets with the code, leaving out the set being
     * edited, so a set keeping its own code counts 0.
     */
    @Query("select count(r) from Resourceset r where r.resourcesetId <> :resourcesetId and r.resourcesetCode = :code")
    long countByNotCurrentResourcesetIdAndCode(@Param("resourcesetId") Long resourcesetId, @Param("code") String code);

    @Query("select count(r) from Resourceset r where r.resourcesetId <> :resourcesetId and r.resourcesetName = :name")
    long countByNotCurrentResourcesetIdAndName(@Param("resourcesetId") Long resourcesetId, @Param("name") String name);

    @Query("select distinct rel.resourcesetId from ServiceResourcesetRel rel where rel.servicePackageId in :packageIds")
    List<Long> findResourcesetIdsByPackageIds(@Param("packageIds") Collection<Long> packageIds);

    /**
     * Native SQL over sys_role_resourceset_rel; the id column arrives as a generic Number and is
     * converted in findResourcesetIdsByRoleIds.
     */
    @Query(value = "select distinct rrr.resourceset_id from sys_role_resourceset_rel rrr where rrr.role_id in (:roleIds)", nativeQuery = true)
    List<Number> findResourcesetIdNumbersByRoleIds(@Param("roleIds") Collection<Long> roleIds);

    /**
     * Ids of the resourcesets bound to the roles (sys_role_resourceset_rel).
     */
    default List<Long> findResourcesetIdsByRoleIds(Collection<Long> roleIds) {
        // Returns early so an empty collection is never bound to the IN list; null and empty both
        // give an empty list without a query.
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return this.findResourcesetIdNumbersByRoleIds(roleIds).stream()
                .map(Number::longValue)
                .collect(Collectors.toList());
    }

    /**
     * [resourcesetId, resourceId, resourceCode, isServicePackage, appId] of the resources in the sets.
     */
    @Query("select rel.resourcesetId, r.resourceId, r.resourceCode, r.isServicePackage, r.appId"
            + " from ResourcesetResourceRel rel, Resource r"
            + " where rel.resourceId = r.resourceId and rel.resourcesetId in :resourcesetIds")
    List<Object[]> findResourceRowsByResourcesetIds(@Param("resourcesetIds") Collection<Long> resourcesetIds);

    /**
     * [resourcesetId, servicePackageId] of the sets' service package bindings.
     */
    @Query("select rel.resourcesetId, rel.servicePackageId from ServiceResourcesetRel rel where rel.resourcesetId in :resourcesetIds")
    List<Object[]> findPackageRowsByResourcesetIds(@Param("resourcesetIds") Collection<Long> resourcesetIds);

    /**
     * The resourcesets that match the query. When the attributes name a resource attribute
     * (resourceId, resourceCode, isServicePackage), one row is returned per resource of a set,
     * carrying that resource's id, code, flag and appId. When they name packageId, one row is
     * returned per service package of a set (only the query's packageIds, when given).
     */
    default List<Resourceset> findAttributes(ResourcesetModel.Request.Query query, Sort sort) {
        // A null sort is replaced with Sort.unsorted(), so callers may omit it.
        List<Resourceset> resourcesets = this.findAll(ResourcesetQueryHelper.querySpecification(query), sort == null ? Sort.unsorted() : sort);
        Set<String> attributes = query.getAttributes();
        // With no sets or no requested attributes the entities are returned as loaded, without the
        // relation queries.
        if (resourcesets.isEmpty() || attributes == null || attributes.isEmpty()) {
            return resourcesets;
        }
        // Indexes the sets by id in query order; the merge keeps the first of any duplicate ids,
        // and keySet feeds both relation queries.
        Map<Long, Resourceset> byId = resourcesets.stream()
                .collect(Collectors.toMap(Resourceset::getResourcesetId, Function.identity(), (a, b) -> a, java.util.LinkedHashMap::new));
        List<Resourceset> result = resourcesets;
        if (attributes.contains("resourceId") || attributes.contains("resourceCode") || attributes.contains("isServicePackage")) {
            List<Resourceset> rows = new ArrayList<>();
            for (Object[] row : this.findResourceRowsByResourcesetIds(byId.keySet())) {
                // Skips relation rows whose set id is not among the loaded sets.
                Resourceset resourceset = byId.get((Long) row[0]);
                if (resourceset == null) {
                    continue;
                }
                Resourceset copy = new Resourceset();
                // Each row is a new object without the resources property, so setting resource
                // fields leaves the loaded entity unchanged; a set with resources 10 and 11
                // becomes two copies.
                BeanUtils.copyProperties(resourceset, copy, "resources");
                copy.setResourceId((Long) row[1]);
                copy.setResourceCode((String) row[2]);
                copy.setIsServicePackage((Boolean) row[3]);
                copy.setAppId((Long) row[4]);
                rows.add(copy);
            }
            result = rows;
        }
        // Expands whatever result holds at this point, so with both resource and package
        // attributes each resource row is repeated per package: 2 resources and 2 packages give 4
        // rows.
        if (attributes.contains("packageId")) {
            Collection<Long> packageIds = query.getPackageIds();
            // Groups package ids by set id, keeping only the query's packageIds when that list is
            // non-empty; a set with no remaining package produces no row below.
            Map<Long, List<Long>> packageIdsOfSets = this.findPackageRowsByResourcesetIds(byId.keySet()).stream()
                    .filter(row -> packageIds == null || packageIds.isEmpty() || packageIds.contains((Long) row[1]))
                    .collect(Collectors.groupingBy(row -> (Long) row[0], Collectors.mapping(row -> (Long) row[1], Collectors.toList())));
            List<Resourceset> rows = new ArrayList<>();
            for (Resourceset resourceset : result) {
                for (Long packageId : packageIdsOfSets.getOrDefault(resourceset.getResourcesetId(), Collections.emptyList())) {
                    Resourceset copy = new Resourceset();
                    BeanUtils.copyProperties(resourceset, copy, "resources");
                    copy.setPackageId(packageId);
                    rows.add(copy);
                }
            }
            result = rows;
        }
        return result;
    }
}
