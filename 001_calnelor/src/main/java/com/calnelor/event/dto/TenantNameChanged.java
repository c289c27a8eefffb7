/*
 * Carries a renamed tenant's id together with the name it now has to whoever handles the rename.
 */
package com.calnelor.event.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A tenant renamed.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class TenantNameChanged {
    private Long tenantId;
    private String tenantName;
}
