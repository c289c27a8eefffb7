/*
 * Holds the role-persistence state that the concrete role contexts share: tenant, role type,
 * overwrite flags for each kind of binding, ignored update properties, resource and resourceset id
 * scopes, and the organisation scope. Lombok generates its getters, setters, toString and a
 * builder that subclasses extend.
 */
package com.calnelor.business.role.context;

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

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public abstract class AbstractPersistenceRoleContext extends AbstractPersistenceContext
        implements OrgScopeContext {
    @JsonIgnore
    protected Long tenantId;
    @JsonIgnore
    protected Tenant tenant;
    @JsonIgnore
    protected Integer roleType;
    /**
     * The overwrite flags default to false only when a builder leaves them unset. They are boxed
     * Booleans, so all-args construction or a setter can still make them null.
     */
    @Builder.Default
    @JsonIgnore
    protected Boolean isOrgOverwrite = false;
    @Builder.Default
    @JsonIgnore
    protected Boolean isUserOverwrite = false;
    @Builder.Default
    @JsonIgnore
    protected Boolean isResourcesetOverwrite = false;
    @Builder.Default
    @JsonIgnore
    protected Boolean isResourceOverwrite = false;
    @Builder.Default
    @JsonIgnore
    protected Boolean isPackageOverwrite = false;
    @Builder.Default
    @JsonIgnore
    protected Boolean isTenantAdminOverwrite = false;
    @JsonIgnore
    protected Set<String> updateIgnoreProperties;
    @JsonIgnore
    protected Set<Long> resourceIdsScope;
    @JsonIgnore
    protected Set<Long> resourcesetIdsScope;
    protected String modules;
    @JsonIgnore
    protected List<OrgStruct> orgScope;
    /**
     * Unlike the boxed flags above, this is a primitive boolean and can never be null.
     */
    @Builder.Default
    @JsonIgnore
    protected boolean filterScopeByAuthorizedUser = false;
}
