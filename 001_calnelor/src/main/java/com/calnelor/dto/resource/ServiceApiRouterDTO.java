package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A gateway route: id and path.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceApiRouterDTO {
    private Long routeId;
    private String path;
}
