/*
 * Bean that holds a list of resource DTOs and a list of service API DTOs, plus a skipReason flag
 * that starts true. Lombok generates the accessors, toString and field-name constants.
 */
package com.calnelor.utils.excel;

import com.calnelor.domain.resource.ResourceExtendDto;
import com.calnelor.domain.resource.ServiceApiExtendDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@ToString
@FieldNameConstants
public class ResourceWrapper {

    private List<ResourceExtendDto> resources;

    private List<ServiceApiExtendDto> serviceApis;

    private boolean skipReason = true;
}
