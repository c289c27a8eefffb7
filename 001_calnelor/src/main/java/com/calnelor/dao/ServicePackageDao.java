/*
 * Repository for service packages that also builds the service package level of the permission
 * tree and fills app names. findAttributes runs the specification from ServicePackageQueryHelper,
 * then fillAppNames resolves names for the whole page with one extra query rather than one per
 * package. The tree levels are linked by string keys: package nodes have parent PG_0, resourceset
 * nodes have parent "PG_" + package id, and resource nodes have parent "RS_" + resourceset id. The
 * numeric ids of one level are what the next level's query takes.
 */
package com.calnelor.dao;

import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.domain.TreeNode;
import com.calnelor.entity.App;
import com.calnelor.entity.ServicePackage;
import com.calnelor.query.ServicePackageQueryHelper;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public interface ServicePackageDao extends EntityGraphJpaRepository<ServicePackage, Long> {

    /** Parent key of the service package nodes, the root of the permission tree. */
    String TREE_ROOT_KEY = "PG_0";

    /**
     * Derived exact-code lookup; a list, so duplicate codes do not throw.
     */
    List<ServicePackage> findByServicePackageCode(String servicePackageCode);

    /**
     * Same code lookup narrowed to one status value.
     */
    List<ServicePackage> findServicePackagesByServicePackageCodeEqualsAndStatusEquals(String servicePackageCode, Integer status);

    /**
     * Projects only the ids; codes with no package add nothing to the list.
     */
    @Query("select p.servicePackageId from ServicePackage p where p.servicePackageCode in :codes")
    List<Long> findServicePackageIdsByServicePackageCodes(@Param("codes") Collection<String> codes);

    /**
     * The subquery keeps each app once, even when several of the packages share it.
     */
    @Query("select a from App a where a.appId in (select p.appId from ServicePackage p where p.servicePackageId in :servicePackageIds)")
    List<App> findAppListByServicePackageIds(@Param("servicePackageIds") Collection<Long> servicePackageIds);

    /**
     * Apps of the given service packages.
     */
    default Set<App> findAppByServicePackageIds(Collection<Long> servicePackageIds) {
        // A null or empty id list returns the immutable empty set without running the query.
        if (servicePackageIds == null || servicePackageIds.isEmpty()) {
            return Collections.emptySet();
        }
        // Copies the list into a new HashSet, so unlike the empty branch the caller gets a mutable
        // set.
        return new HashSet<>(this.findAppListByServicePackageIds(servicePackageIds));
    }

    /**
     * Each row is [appId, appName] and is read by fillAppNames in that order.
     */
    @Query("select a.appId, a.appName from App a where a.appId in :appIds")
    List<Object[]> findAppNamesByAppIds(@Param("appIds") Collection<Long> appIds);

    /**
     * The packages that match the query, with appName filled when the attributes name "app" or
     * "appName".
     */
    default List<ServicePackage> findAttributes(ServicePackageModel.Request.Query query, Sort sort) {
        // A null sort becomes Sort.unsorted(), so findAll always gets a Sort object.
        List<ServicePackage> servicePackages = this.findAll(ServicePackageQueryHelper.querySpecification(query), sort == null ? Sort.unsorted() : sort);
        // Fills names on the same list objects that are returned.
        this.fillAppNames(query, servicePackages);
        return servicePackages;
    }

    /**
     * Paged variant: names are filled only on the current page's content.
     */
    default Page<ServicePackage> findAttributes(ServicePackageModel.Request.Query query, Pageable pageable) {
        Page<ServicePackage> page = this.findAll(ServicePackageQueryHelper.querySpecification(query), pageable);
        this.fillAppNames(query, page.getContent());
        return page;
    }

    /**
     * Needs a non-null query. It changes nothing unless the attributes ask for app or appName and
     * there is at least one app id.
     */
    default void fillAppNames(ServicePackageModel.Request.Query query, List<ServicePackage> servicePackages) {
        Set<String> attributes = query.getAttributes();
        // Exits early on an empty list as well, because there would be no ids to look up.
        if (servicePackages.isEmpty() || attributes == null || !(attributes.contains("app") || attributes.contains("appName"))) {
            return;
        }
        // The set of distinct non-null app ids, for example packages with appIds 3, 3 and null
        // give {3}.
        Set<Long> appIds = servicePackages.stream().map(ServicePackage::getAppId).filter(Objects::nonNull).collect(Collectors.toSet());
        if (appIds.isEmpty()) {
            return;
        }
        // Null names are dropped first because Collectors.toMap throws on null values. On a
        // duplicate id the first row wins.
        Map<Long, String> appNames = this.findAppNamesByAppIds(appIds).stream()
                .filter(row -> row[1] != null)
                .collect(Collectors.toMap(row -> (Long) row[0], row -> (String) row[1], (a, b) -> a));
        // A package whose app id is null, or not found, gets appName null. For example, with the
        // row [3, "Billing"], both packages with app 3 get "Billing".
        servicePackages.forEach(servicePackage -> servicePackage.setAppName(appNames.get(servicePackage.getAppId())));
    }

    /**
     * Service package nodes (type SERVICE_PACKAGE, id "PG_" + package id) of the tenant's packages
     * that match the query.
     */
    default List<TreeNode> treePackageNodeList(Long tenantId, ServicePackageModel.Request.Query query) {
        // Writes the tenant into the caller's query object. A null tenantId leaves whatever tenant
        // filter the query already carries.
        if (tenantId != null) {
            query.setTenantId(tenantId);
        }
        // For example, package 12 becomes the node "PG_12" with numeric id 12, parent key PG_0 and
        // type SERVICE_PACKAGE.
        return this.findAll(ServicePackageQueryHelper.querySpecification(query)).stream()
                .map(p -> new TreeNode("PG_" + p.getServicePackageId(), p.getServicePackageId(), TREE_ROOT_KEY,
                        p.getServicePackageName(), p.getServicePackageCode(), "SERVICE_PACKAGE"))
                .collect(Collectors.toList());
    }

    /**
     * Service package nodes of all enabled packages of the tenant.
     */
    default List<TreeNode> treeTenantPackageNodeList(Long tenantId) {
        // A fresh query, so the only values set on it are this status and the tenant id set below.
        ServicePackageModel.Request.Query query = new ServicePackageModel.Request.Query();
        // Status 1 is the enabled value here, matching the status = 1 filters of the resourceset
        // and resource node queries.
        query.setStatus(1);
        return this.treePackageNodeList(tenantId, query);
    }

    /**
     * Enabled resourceset nodes (type RESOURCESET, id "RS_" + resourceset id) under their packages.
     */
    @Query("select new com.calnelor.domain.TreeNode(concat('RS_', str(rs.resourcesetId)), rs.resourcesetId,"
            + " concat('PG_', str(rel.servicePackageId)), rs.resourcesetName, rs.resourcesetCode, 'RESOURCESET')"
            + " from ServiceResourcesetRel rel, Resourceset rs"
            + " where rel.resourcesetId = rs.resourcesetId and rs.status = 1 and rel.servicePackageId in :packageIds")
    List<TreeNode> treeResourcesetNodeList(@Param("packageIds") Collection<Long> packageIds);

    /**
     * Enabled resource nodes (type RESOURCE, id "RC_" + resource id) under their resourcesets.
     */
    @Query("select new com.calnelor.domain.TreeNode(concat('RC_', str(r.resourceId)), r.resourceId,"
            + " concat('RS_', str(rel.resourcesetId)), r.resourceName, r.resourceCode, 'RESOURCE')"
            + " from ResourcesetResourceRel rel, Resource r"
            + " where rel.resourceId = r.resourceId and r.status = 1 and rel.resourcesetId in :resourcesetIds")
    List<TreeNode> treeResourceNodeList(@Param("resourcesetIds") Collection<Long> resourcesetIds);
}
