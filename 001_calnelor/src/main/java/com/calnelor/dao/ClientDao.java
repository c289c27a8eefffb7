/*
 * A repository of Client entities by Long id, read, counted and deleted by the string clientId
 * rather than by the key.
 */
package com.calnelor.dao;

import com.calnelor.entity.Client;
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
public interface ClientDao extends EntityGraphJpaRepository<Client, Long> {

    /**
     * A list, because several rows may carry the same clientId.
     */
    List<Client> findByClientId(String clientId);

    /**
     * Above 0 when some row has both this clientId and this secret.
     */
    long countByClientIdAndSecret(String clientId, String secret);

    /**
     * A bulk JPQL delete that rolls back on any exception, checked ones included. It returns the
     * number of rows removed and bypasses entity callbacks and the persistence context.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from Client c where c.clientId = :clientId")
    int deleteByClientId(@Param("clientId") String clientId);
}
