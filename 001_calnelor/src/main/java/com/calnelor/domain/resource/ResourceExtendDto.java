package com.calnelor.domain.resource;

import lombok.Getter;
import lombok.Setter;

/**
 * A resource row of the Excel import/export: parentResourceIndex is the 1-based row of the parent,
 * relSetIndex the 1-based row of the resourceset it belongs to, reason why the row was not saved.
 */
@Getter
@Setter
public class ResourceExtendDto extends ResourceDto {

    private Integer parentResourceIndex;

    private Integer relSetIndex;

    private String reason;
}
