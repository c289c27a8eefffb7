package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource row of a resource query, with the code of its parent.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceDTO {
    private Long resourceId;
    private Long appId;
    private String resourceCode;
    private String resourceName;
    private Long parentId;
    private String parentCode;
    private Integer status;
}
