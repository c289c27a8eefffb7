package com.calnelor.event.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user newly placed in an org: after commit, the org's default-bound roles are given to the user.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AutoBindUserRoleEvent {
    private Long userId;
    private Long orgId;
}
