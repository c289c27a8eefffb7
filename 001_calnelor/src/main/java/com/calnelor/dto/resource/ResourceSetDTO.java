package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource set row of a resource set query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceSetDTO {
    private Long resourceSetId;
    private Long appId;
    private String resourceSetCode;
    private String resourceSetName;
    private Integer status;
}
