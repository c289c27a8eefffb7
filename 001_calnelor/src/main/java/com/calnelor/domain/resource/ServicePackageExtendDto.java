package com.calnelor.domain.resource;

import lombok.Getter;
import lombok.Setter;

/**
 * A service package row of the Excel import/export; reason tells why the row was not saved.
 */
@Getter
@Setter
public class ServicePackageExtendDto extends ServicePackageDto {

    private String reason;
}
