/*
 * Each row holds one resource and one service API, so several bindings need several rows; the
 * Lombok all-args constructor takes the fields in declaration order.
 */
package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service API bound to a resource.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceServiceApiDTO {
    private Long resourceId;
    private String resourceCode;
    private Long serviceApiId;
    private Long appId;
    private Long routeId;
    private String serviceApiName;
    private String serviceApiPath;
    private String serviceApiUrl;
    private String requestMethod;
}
