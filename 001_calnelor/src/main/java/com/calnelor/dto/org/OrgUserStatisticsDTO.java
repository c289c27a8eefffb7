package com.calnelor.dto.org;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of users of an org.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgUserStatisticsDTO {
    private Long orgId;
    private Long userTotalNum;
}
