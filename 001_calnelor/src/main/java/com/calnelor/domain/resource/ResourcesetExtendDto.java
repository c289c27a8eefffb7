package com.calnelor.domain.resource;

import lombok.Getter;
import lombok.Setter;

/**
 * A resourceset row of the Excel import/export: relResourceIndex is the 1-based row of its
 * resource, reason why the row was not saved.
 */
@Getter
@Setter
public class ResourcesetExtendDto extends ResourcesetDto {

    private Integer relResourceIndex;

    private String reason;
}
