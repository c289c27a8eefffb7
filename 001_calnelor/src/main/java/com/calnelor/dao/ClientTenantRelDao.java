/*
 * A repository of the relation rows that link a client to tenants, keyed by Long id and looked up
 * and removed by the string clientId.
 */
package com.calnelor.dao;

import com.calnelor.entity.ClientTenantRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public interface ClientTenantRelDao extends EntityGraphJpaRepository<ClientTenantRel, Long> {

    /**
     * All tenant relations of one client; the list is empty when the client has none.
     */
    List<ClientTenantRel> findByClientId(String clientId);

    /**
     * Removes every tenant relation of the client in one bulk statement that skips entity
     * callbacks. It rolls back on any exception and returns the row count.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from ClientTenantRel r where r.clientId = :clientId")
    int deleteByClientId(@Param("clientId") String clientId);
}
