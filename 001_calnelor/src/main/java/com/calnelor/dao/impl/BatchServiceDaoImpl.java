/*
 * Transactional writes through the EntityManager: saveList persists a list in chunks, and
 * deletePackageRelResourcesetByPackageId removes all resource set links of a package with one bulk
 * JPQL delete; any exception rolls the transaction back.
 */
package com.calnelor.dao.impl;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.List;

/**
 * Batch writes of service package relations through the EntityManager.
 */
@Repository
public class BatchServiceDaoImpl {
    private static final int BATCH_SIZE = 500;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Persists the entities, flushing every {@value #BATCH_SIZE} rows.
     */
    @Transactional(rollbackFor = Exception.class)
    public <T> void saveList(List<T> entities) {
        // Null or empty lists return without touching the EntityManager.
        if (entities == null || entities.isEmpty()) {
            return;
        }
        for (int i = 0; i < entities.size(); i++) {
            entityManager.persist(entities.get(i));
            // Each 500 persists flush and clear the context so it never holds the whole list; 1200
            // entities flush after 500 and 1000, and the final flush writes the last 200.
            if ((i + 1) % BATCH_SIZE == 0) {
                entityManager.flush();
                entityManager.clear();
            }
        }
        entityManager.flush();
        // After the clear every passed entity is detached, so later changes to those objects are
        // not saved.
        entityManager.clear();
    }

    /**
     * Removes every resource set link of a service package.
     */
    @Transactional(rollbackFor = Exception.class)
    public int deletePackageRelResourcesetByPackageId(Long servicePackageId) {
        // Returns the number of rows deleted, zero when the package has no links.
        return entityManager.createQuery("delete from ServiceResourcesetRel r where r.servicePackageId = :servicePackageId")
                .setParameter("servicePackageId", servicePackageId)
                .executeUpdate();
    }
}
