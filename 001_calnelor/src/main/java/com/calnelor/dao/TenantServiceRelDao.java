/*
 * Repository of tenant-to-service-package relations. Besides lookups by tenant, package and id, it
 * runs the filters of a query model through the specification built by
 * TenantServiceRelQueryHelper, as a sorted list or as a page. When the list variant is asked for
 * the "resourcesetId" attribute, it loads the matching rels first, then reads all (rel id,
 * resource set id) pairs in one join query, and expands each rel into one copy per resource set of
 * its package.
 */
package com.calnelor.dao;

import com.calnelor.api.model.TenantServiceRelModel;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.query.TenantServiceRelQueryHelper;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface TenantServiceRelDao extends EntityGraphJpaRepository<TenantServiceRel, Long> {

    List<TenantServiceRel> findAllByTenantId(Long tenantId);

    /**
     * Needs a non-empty id collection for the "in" clause; the rels returned are those of the
     * tenant whose package is among the ids.
     */
    @Query("select r from TenantServiceRel r where r.tenantId = :tenantId and r.servicePackageId in :packageIds")
    List<TenantServiceRel> findAllByTenantIdAndServicePackageId(@Param("tenantId") Long tenantId, @Param("packageIds") Collection<Long> packageIds);

    /**
     * Only rels with status 1 give a package id; without "distinct", a package bound by two such
     * rels appears twice.
     */
    @Query("select r.servicePackageId from TenantServiceRel r where r.tenantId = :tenantId and r.status = 1")
    List<Long> findPackageIdsByTenantId(@Param("tenantId") Long tenantId);

    /**
     * The fetch join loads the service package in the same select, so it is filled without a
     * second query; an unknown id gives null.
     */
    @Query("select r from TenantServiceRel r left join fetch r.servicePackage where r.id = :id")
    TenantServiceRel searchById(@Param("id") Long id);

    /**
     * The pairs (rel id, resource set id) of the resource sets of the rels' packages.
     */
    @Query("select r.id, s.resourcesetId from TenantServiceRel r, ServiceResourcesetRel s"
            + " where s.servicePackageId = r.servicePackageId and r.id in :ids")
    List<Object[]> findResourcesetIdsByIds(@Param("ids") Collection<Long> ids);

    /**
     * Rels that match the query. With the "resourcesetId" attribute a rel is given once per
     * resource set of its package, with the resource set id filled.
     */
    default List<TenantServiceRel> findAttributes(TenantServiceRelModel.Request.Query query, Sort sort) {
        List<TenantServiceRel> rels = this.findAll(TenantServiceRelQueryHelper.querySpecification(query), sort);
        Set<String> attributes = query.getAttributes();
        // Without the attribute the plain entities are returned, and with no rels the method stops
        // before an "in" query with an empty id list.
        if (attributes == null || !attributes.contains("resourcesetId") || rels.isEmpty()) {
            return rels;
        }
        List<Long> ids = new ArrayList<>();
        rels.forEach(rel -> ids.add(rel.getId()));
        // pair[0] is the rel id and pair[1] the resource set id, both Long as selected in
        // findResourcesetIdsByIds.
        List<Object[]> pairs = this.findResourcesetIdsByIds(ids);
        List<TenantServiceRel> result = new ArrayList<>();
        // Result order follows rels, then pair order within a rel; a rel whose package has no
        // resource set gives no copy and drops out, e.g. rel A with two sets and rel B with none
        // give two copies of A only.
        for (TenantServiceRel rel : rels) {
            for (Object[] pair : pairs) {
                if (rel.getId().equals(pair[0])) {
                    // Each copy gets its own resource set id without changing the loaded rel;
                    // copyProperties copies references, so nested objects are shared with the
                    // original.
                    TenantServiceRel copy = new TenantServiceRel();
                    org.springframework.beans.BeanUtils.copyProperties(rel, copy);
                    copy.setResourcesetId((Long) pair[1]);
                    result.add(copy);
                }
            }
        }
        return result;
    }

    default Page<TenantServiceRel> findAttributes(TenantServiceRelModel.Request.Query query, Pageable pageable) {
        Page<TenantServiceRel> page = this.findAll(TenantServiceRelQueryHelper.querySpecification(query), pageable);
        // The page keeps the content, the caller's pageable and the total; the resourcesetId
        // expansion of the list variant is not applied here.
        return new PageImpl<>(page.getContent(), pageable, page.getTotalElements());
    }
}
