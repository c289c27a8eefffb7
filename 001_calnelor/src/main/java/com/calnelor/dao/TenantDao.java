/*
 * Tenant repository with Envers revision support, where the third type parameter is the revision
 * number type. It offers lookups by code, name and account, and an id-keyed map for batches of
 * ids.
 */
package com.calnelor.dao;

import com.calnelor.entity.Tenant;
import io.geewit.data.jpa.envers.repository.EnversRevisionRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface TenantDao extends EnversRevisionRepository<Tenant, Long, Integer> {

    /**
     * Returns null when no tenant has the code; Spring Data throws if several do.
     */
    Tenant findByTenantCode(String tenantCode);

    /**
     * Id only; null when no tenant matches.
     */
    @Query("select t.tenantId from Tenant t where t.tenantCode = :tenantCode")
    Long findTenantIdByTenantCode(@Param("tenantCode") String tenantCode);

    /**
     * Exact name match; more than one match makes the single-value query throw.
     */
    @Query("select t.tenantId from Tenant t where t.tenantName = :tenantName")
    Long findTenantIdByTenantName(@Param("tenantName") String tenantName);

    /**
     * Tenants that have a user of the account.
     */
    @Query("select t from Tenant t where t.tenantId in (select u.tenantId from User u where u.accountId = :accountId)")
    List<Tenant> listTenantByAccountId(@Param("accountId") long accountId);

    /**
     * The tenants of the ids by id.
     */
    default Map<Long, Tenant> findTenantMapByTenantIds(Collection<Long> tenantIds) {
        // Null or empty input gives the immutable empty map without a query.
        if (tenantIds == null || tenantIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Ids that are not found are missing from the map. On a duplicate key, the first tenant is
        // kept.
        return this.findAllById(tenantIds).stream()
                .collect(Collectors.toMap(Tenant::getTenantId, Function.identity(), (oldKey, newKey) -> oldKey));
    }
}
