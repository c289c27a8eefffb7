package com.calnelor.event.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The relation type of a user on an org changed, so the user may have become or stopped being the root org's admin.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class RootOrgAdminChanged {
    private Long orgId;
    private Long userId;
    private Integer preRelType;
    private Integer postRelType;
}
