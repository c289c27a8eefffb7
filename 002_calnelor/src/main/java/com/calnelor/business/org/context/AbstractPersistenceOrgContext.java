/*
 * Carries organization-scoped options for persistence work: tenant and parent references, the list
 * of orgs in scope, a set of on/off switches and an admin limit. Lombok supplies accessors,
 * constructors and a builder, and the builder fills each Builder.Default field from the matching
 * private static method below. Among these fields only modules, withApplication,
 * allowUseExistCompany and allowChangeTenant lack JsonIgnore, so only they reach JSON output.
 */
package com.calnelor.business.org.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.context.AbstractPersistenceContext;
import com.calnelor.context.OrgScopeContext;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Getter
@Setter
@ToString
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractPersistenceOrgContext extends AbstractPersistenceContext implements OrgScopeContext {

    @JsonIgnore
    protected Long tenantId;

    @JsonIgnore
    protected Tenant tenant;

    @JsonIgnore
    protected Long parentId;

    protected String modules;

    @JsonIgnore
    protected List<OrgStruct> orgScope;

    /**
     * Boxed Boolean, unlike the primitive switches, so a setter or the all-args constructor can
     * leave it null.
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean isRoleOverwrite = defaultIsRoleOverwrite();

    @JsonIgnore
    @Builder.Default
    protected Boolean isUserOverwrite = defaultIsUserOverwrite();

    @JsonIgnore
    @Builder.Default
    protected boolean isMergeCompany = defaultIsMergeCompany();

    @JsonIgnore
    @Builder.Default
    protected boolean isOrgCascade = defaultIsOrgCascade();

    @Builder.Default
    protected Boolean withApplication = defaultWithApplication();

    @Builder.Default
    protected boolean allowUseExistCompany = defaultAllowUseExistCompany();

    @Builder.Default
    protected boolean allowChangeTenant = defaultAllowChangeTenant();

    @JsonIgnore
    @Builder.Default
    protected boolean uniqueCompany = defaultUniqueCompany();

    @JsonIgnore
    @Builder.Default
    protected boolean autoBindParentOrgUsers = defaultAutoBindParentOrgUsers();

    @JsonIgnore
    @Builder.Default
    protected boolean isTenantAdminOverwrite = defaultIsTenantAdminOverwrite();

    @JsonIgnore
    @Builder.Default
    protected Boolean isOrgAdminOverwrite = defaultIsOrgAdminOverwrite();

    /**
     * Defaults to 1.
     */
    @JsonIgnore
    @Builder.Default
    protected int orgAdminLimit = defaultOrgAdminLimit();


    @JsonIgnore
    protected Set<String> updateIgnoreProperties;

    // ------------ methods
    // adds the org to the scope, dropping duplicates
    public void addOrgIntoOrgScope(OrgStruct org) {
        // The list is created on the first add, so callers must not assume orgScope is non-null
        // before then.
        if (orgScope == null) {
            orgScope = Stream.of(org).collect(Collectors.toList());
        } else {
            // Appends, then rebuilds a de-duplicated list that keeps first-occurrence order.
            // Equality comes from OrgStruct.equals. For example, scope [A, B] plus A becomes [A,
            // B, A], then [A, B]. The field then points at the new list, while a list obtained
            // earlier through the getter still holds the appended duplicate.
            orgScope.add(org);
            orgScope = orgScope.stream().distinct().collect(Collectors.toList());
        }
    }

    // default values
    private static Boolean defaultIsRoleOverwrite() {
        return Boolean.FALSE;
    }

    private static Boolean defaultIsUserOverwrite() {
        return Boolean.FALSE;
    }

    /**
     * Boolean.FALSE is unboxed to false for the primitive return type.
     */
    private static boolean defaultIsMergeCompany() {
        return Boolean.FALSE;
    }

    private static boolean defaultIsOrgCascade() {
        return Boolean.FALSE;
    }

    private static Boolean defaultWithApplication() {
        return Boolean.FALSE;
    }

    private static boolean defaultAllowUseExistCompany() {
        return Boolean.FALSE;
    }

    private static boolean defaultAllowChangeTenant() {
        return Boolean.FALSE;
    }

    /**
     * uniqueCompany and autoBindParentOrgUsers are the only switches that default to true.
     */
    private static boolean defaultUniqueCompany() {
        return Boolean.TRUE;
    }

    private static boolean defaultAutoBindParentOrgUsers() {
        return Boolean.TRUE;
    }

    private static boolean defaultIsTenantAdminOverwrite() {
        return Boolean.FALSE;
    }

    private static Boolean defaultIsOrgAdminOverwrite() {
        return Boolean.FALSE;
    }

    private static int defaultOrgAdminLimit() {
        return 1;
    }
}
