package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource bound to a resource set.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceSetResourceDTO {
    private Long resourceSetId;
    private String resourceSetCode;
    private Long resourceId;
    private String resourceCode;
}
