/*
 * Holds the list of tenant policy keys treated as normal policies.
 */
package com.calnelor.constants;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface TenantPolicyConstants {

    /**
     * Built once when the interface loads; it is a field, so every caller shares this one list.
     */
    List<String> NORMAL = Stream.of(
            "bindAuth","tenantGradingMgrEnabled","createCompanyAudit","changePassword","EnableDomainAccountStrategy"
    ).collect(Collectors.toList());
}
