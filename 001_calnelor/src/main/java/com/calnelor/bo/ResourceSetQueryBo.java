package com.calnelor.bo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Conditions of a resource set query (copied from the resource set query model).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceSetQueryBo {
    private Long appId;
    private Long[] resourceSetIds;
    private String resourcesetCode;
    private String resourcesetName;
    private Integer status;
    private String[] sheets;
}
