package com.calnelor.bo.org;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The orgs whose users are counted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgUserStatisticsQueryBo {
    private Collection<Long> orgIds;
}
