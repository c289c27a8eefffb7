package com.calnelor.bo;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Conditions of a resource query (copied from the resource query model).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceQueryBo {
    private Long appId;
    private Long resourceId;
    private Set<Long> resourceIds;
    private Set<Long> resourceSetIds;
    private String resourceCode;
    private String resourceName;
    private Long resourcesetId;
    private Integer status;
    private String[] sheets;
}
