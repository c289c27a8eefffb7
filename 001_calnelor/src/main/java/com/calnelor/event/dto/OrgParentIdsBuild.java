package com.calnelor.event.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An org about to be saved: its parentIds path is built from its parent's and set here.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class OrgParentIdsBuild {
    private Long orgId;
    private Long parentId;
    private String orgType;
    private String parentIds;
}
