/*
 * Repository for system enum entries grouped by group name.
 */
package com.calnelor.dao;

import com.calnelor.entity.SysEnum;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;

import java.util.List;

public interface SysEnumDao extends EntityGraphJpaRepository<SysEnum, Long> {

    /**
     * The group's entries in ascending ordinal order.
     */
    List<SysEnum> findByEnumGroupNameOrderByOrdinalAsc(String enumGroupName);

    /**
     * Greater than 0 when the code exists in the group.
     */
    long countByEnumGroupNameAndEnumCode(String enumGroupName, String enumCode);

    /**
     * Derived delete: Spring Data loads the group's entries and removes each one.
     */
    @Modifying
    void deleteByEnumGroupName(String enumGroupName);
}
