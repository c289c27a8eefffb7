package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource set bound to a service package.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServicePackageResourceSetDTO {
    private Long servicePackageId;
    private String servicePackageCode;
    private Long resourceSetId;
    private String resourceSetCode;
}
