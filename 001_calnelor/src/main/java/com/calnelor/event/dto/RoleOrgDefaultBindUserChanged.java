package com.calnelor.event.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The default-bind-user flag of a role on an org changed: the org's users are bound to the role or all its users unbound.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class RoleOrgDefaultBindUserChanged {
    private Long orgId;
    private Long roleId;
    private boolean defaultBindUser;
}
