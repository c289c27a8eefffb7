/*
 * Repository for settle steps, looked up by tax number within a flow.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleStep;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;
import java.util.Optional;

public interface SettleStepDao extends EntityGraphJpaRepository<SettleStep, Long> {

    /**
     * Both the tax number and the flow id must match.
     */
    List<SettleStep> findByTaxNumAndFlowId(String taxNum, Long flowId);
}
