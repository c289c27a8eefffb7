/*
 * Repository for the rows that attach packages to a settle flow.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleFlowPackage;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;
import java.util.Optional;

public interface SettleFlowPackageDao extends EntityGraphJpaRepository<SettleFlowPackage, Long> {

    /**
     * Every package row of the flow; an unknown flow id gives an empty list.
     */
    List<SettleFlowPackage> findByFlowId(Long flowId);
}
