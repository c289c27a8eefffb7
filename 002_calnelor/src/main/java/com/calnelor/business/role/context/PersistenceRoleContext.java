/*
 * Collects what a role save will change: the role being saved, the ids to bind and unbind for
 * users, orgs, packages, resourcesets and resources, and the relation entities to insert or
 * delete. The context is mutable and is filled step by step through the adder methods. Every
 * collection starts null and is created on its first add call, so callers reading through the
 * Lombok getters must handle null. Id sets remove duplicates through HashSet, and relation sets
 * remove them through the entities' equals and hashCode. filterTenantAdmin only prunes the user
 * relations already present, so it has to run after those sets are filled.
 */
package com.calnelor.business.role.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.api.model.RoleModel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.entity.RoleUserRel;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@ToString
@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@AllArgsConstructor
public class PersistenceRoleContext extends AbstractPersistenceRoleContext implements RoleBindUsers, RoleBindOrgs
        , RoleBindPackages, RoleBindResourcesets, RoleBindResources, RoleContext {

    @JsonIgnore
    private RoleModel.Request.Save roleRequest;
    @JsonIgnore
    private Long roleId;
    @JsonIgnore
    private String roleCode;
    @JsonIgnore
    private Role role;
    @JsonIgnore
    private Integer roleType;
    @JsonIgnore
    private Resourceset customizedResourceset;
    @JsonIgnore
    private Long customizedResourcesetId;
    @JsonIgnore
    private List<RoleUserRel> existUserRels;
    @JsonIgnore
    private List<RoleOrgRel> existOrgRels;
    @JsonIgnore
    private List<RoleResourcesetRel> existResourcesetRels;
    @JsonIgnore
    private List<RoleServicePackage> existRolePackages;
    /**
     * These id sets stay null until the first add call or a builder or setter assignment. A setter
     * stores the caller's set itself, so later adds write into that set and would throw
     * UnsupportedOperationException if it is immutable.
     */
    @JsonIgnore
    private Set<Long> bindingUserIds;
    @JsonIgnore
    private Set<Long> unbindingUserIds;
    @JsonIgnore
    private Set<Long> bindingOrgIds;
    @JsonIgnore
    private Set<Long> unbindingOrgIds;
    @JsonIgnore
    private Set<Long> bindingPackageIds;
    @JsonIgnore
    private Set<Long> unbindingPackageIds;
    @JsonIgnore
    private Set<Long> bindingResourcesetIds;
    @JsonIgnore
    private Set<Long> unbindingResourcesetIds;
    @JsonIgnore
    private Set<Long> bindingResourceIds;
    /**
     * Relation entity sets gather the rows to insert or delete; two entities count as one when
     * their equals and hashCode say so.
     */
    @JsonIgnore
    private Set<RoleOrgRel> insertingOrgRels;
    @JsonIgnore
    private Set<RoleOrgRel> deletingOrgRels;
    @JsonIgnore
    private Set<RoleUserRel> insertingUserRels;
    @JsonIgnore
    private Set<RoleUserRel> deletingUserRels;
    @JsonIgnore
    private Set<RoleResourcesetRel> insertingResourcesetRels;
    @JsonIgnore
    private Set<RoleResourcesetRel> deletingResourcesetRels;
    @JsonIgnore
    private Set<RoleServicePackage> insertingPackageRels;
    @JsonIgnore
    private Set<RoleServicePackage> deletingPackageRels;

    @Override
    public void addBindingUserId(final long userId) {
        // The set is created before the id check, so a call with 0 or a negative id still leaves
        // an empty, non-null set behind.
        if (Objects.isNull(this.bindingUserIds)) {
            this.bindingUserIds = new HashSet<>();
        }
        // Only positive ids are kept: addBindingUserId(0) adds nothing, while addBindingUserId(7)
        // adds 7.
        if (userId > 0) {
            this.bindingUserIds.add(userId);
        }
    }

    @Override
    public void addBindingUserIds(Collection<Long> userIds) {
        if (Objects.isNull(userIds)) {
            return;
        }
        // Collecting into a fresh Set drops null elements and duplicates and no longer refers to
        // the caller's collection; non-positive values pass through here, unlike in the single-id
        // variant.
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        // An input holding only nulls, such as [null, null], ends here and leaves the field
        // unchanged, possibly still null.
        if (userIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.bindingUserIds)) {
            // The first bulk call stores a HashSet copy, and later calls merge into the existing
            // set.
            this.bindingUserIds = new HashSet<>(userIds);
        } else {
            CollectionUtils.addAll(this.bindingUserIds, userIds);
        }
    }

    @Override
    public void addUnbindingUserId(final long userId) {
        // Same pattern as the single-id binding adder: the set is created first, and ids of zero
        // or less are ignored.
        if (Objects.isNull(this.unbindingUserIds)) {
            this.unbindingUserIds = new HashSet<>();
        }
        if (userId > 0) {
            this.unbindingUserIds.add(userId);
        }
    }

    @Override
    public void addUnbindingUserIds(final Collection<Long> userIds) {
        // Null or empty input returns without creating the set; otherwise every element is added
        // as passed.
        if (Objects.isNull(userIds) || userIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.unbindingUserIds)) {
            this.unbindingUserIds = new HashSet<>();
        }
        this.unbindingUserIds.addAll(userIds);
    }

    /**
     * The org, package, resourceset and resource adders below repeat the user patterns. Single ids
     * create the set and keep only positive values; bulk calls filter out nulls and copy the input
     * on first use.
     */
    @Override
    public void addBindingOrgId(final long orgId) {
        if (Objects.isNull(this.bindingOrgIds)) {
            this.bindingOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            this.bindingOrgIds.add(orgId);
        }
    }

    @Override
    public void addBindingOrgIds(Collection<Long> orgIds) {
        if (Objects.isNull(orgIds)) {
            return;
        }
        orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.bindingOrgIds)) {
            this.bindingOrgIds = new HashSet<>(orgIds);
        } else {
            CollectionUtils.addAll(this.bindingOrgIds, orgIds);
        }
    }

    @Override
    public void addUnbindingOrgId(final long orgId) {
        if (Objects.isNull(this.unbindingOrgIds)) {
            this.unbindingOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            this.unbindingOrgIds.add(orgId);
        }
    }

    @Override
    public void addUnbindingOrgIds(Collection<Long> orgIds) {
        // Null input returns early without creating the set.
        if (Objects.isNull(orgIds)) {
            return;
        }
        orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.unbindingOrgIds)) {
            this.unbindingOrgIds = new HashSet<>(orgIds);
        } else {
            CollectionUtils.addAll(this.unbindingOrgIds, orgIds);
        }
    }

    @Override
    public void addBindingPackageId(final long packageId) {
        if (Objects.isNull(this.bindingPackageIds)) {
            this.bindingPackageIds = new HashSet<>();
        }
        if (packageId > 0) {
            this.bindingPackageIds.add(packageId);
        }
    }

    @Override
    public void addBindingPackageIds(Collection<Long> packageIds) {
        // Null input returns early; after null filtering, the first call copies the ids into a new
        // HashSet.
        if (Objects.isNull(packageIds)) {
            return;
        }
        packageIds = packageIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (packageIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(bindingPackageIds)) {
            bindingPackageIds = new HashSet<>(packageIds);
        } else {
            CollectionUtils.addAll(this.bindingPackageIds, packageIds);
        }
    }

    @Override
    public void addUnbindingPackageId(final long packageId) {
        if (Objects.isNull(unbindingPackageIds)) {
            this.unbindingPackageIds = new HashSet<>();
        }
        if (packageId > 0) {
            this.unbindingPackageIds.add(packageId);
        }
    }

    @Override
    public void addUnbindingPackageIds(Collection<Long> packageIds) {
        if (Objects.isNull(packageIds)) {
            return;
        }
        packageIds = packageIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (packageIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(unbindingPackageIds)) {
            this.unbindingPackageIds = new HashSet<>(packageIds);
        } else {
            CollectionUtils.addAll(this.unbindingPackageIds, packageIds);
        }
    }

    @Override
    public void addBindingResourcesetId(final long resourcesetId) {
        if (Objects.isNull(this.bindingResourcesetIds)) {
            this.bindingResourcesetIds = new HashSet<>();
        }
        if (resourcesetId > 0) {
            this.bindingResourcesetIds.add(resourcesetId);
        }
    }

    @Override
    public void addBindingResourcesetIds(Collection<Long> resourcesetIds) {
        if (Objects.isNull(resourcesetIds)) {
            return;
        }
        resourcesetIds = resourcesetIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (resourcesetIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.bindingResourcesetIds)) {
            this.bindingResourcesetIds = new HashSet<>(resourcesetIds);
        } else {
            CollectionUtils.addAll(this.bindingResourcesetIds, resourcesetIds);
        }
    }

    @Override
    public void addUnbindingResourcesetId(final long resourcesetId) {
        if (Objects.isNull(this.unbindingResourcesetIds)) {
            this.unbindingResourcesetIds = new HashSet<>();
        }
        if (resourcesetId > 0) {
            this.unbindingResourcesetIds.add(resourcesetId);
        }
    }

    @Override
    public void addUnbindingResourcesetIds(Collection<Long> resourcesetIds) {
        if (Objects.isNull(resourcesetIds)) {
            return;
        }
        resourcesetIds = resourcesetIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (resourcesetIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.unbindingResourcesetIds)) {
            this.unbindingResourcesetIds = new HashSet<>(resourcesetIds);
        } else {
            CollectionUtils.addAll(this.unbindingResourcesetIds, resourcesetIds);
        }
    }

    /**
     * Resource ids are only tracked for binding; this class has no unbinding set for them.
     */
    @Override
    public void addBindingResourceId(final long resourceId) {
        if (Objects.isNull(this.bindingResourceIds)) {
            this.bindingResourceIds = new HashSet<>();
        }
        if (resourceId > 0) {
            this.bindingResourceIds.add(resourceId);
        }
    }

    @Override
    public void addBindingResourceIds(Collection<Long> resourceIds) {
        if (Objects.isNull(resourceIds)) {
            return;
        }
        resourceIds = resourceIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (resourceIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.bindingResourceIds)) {
            this.bindingResourceIds = new HashSet<>(resourceIds);
        } else {
            CollectionUtils.addAll(this.bindingResourceIds, resourceIds);
        }
    }

    /**
     * Null or empty batches return before the target set is created, so a null field afterwards
     * means nothing was ever added, not that an empty batch arrived.
     */
    @Override
    public void addInsertingUserRels(final Collection<RoleUserRel> rels) {
        if (Objects.isNull(rels) || rels.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.insertingUserRels)) {
            this.insertingUserRels = new HashSet<>();
        }
        this.insertingUserRels.addAll(rels);
    }

    @Override
    public void addDeletingUserRels(final Collection<RoleUserRel> rels) {
        if (Objects.isNull(rels) || rels.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.deletingUserRels)) {
            this.deletingUserRels = new HashSet<>();
        }
        this.deletingUserRels.addAll(rels);
    }

    /**
     * Org relations are handled the same way, accumulating across calls.
     */
    @Override
    public void addInsertingOrgRels(final Collection<RoleOrgRel> rels) {
        if (Objects.isNull(rels) || rels.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.insertingOrgRels)) {
            this.insertingOrgRels = new HashSet<>();
        }
        this.insertingOrgRels.addAll(rels);
    }

    @Override
    public void addDeletingOrgRels(final Collection<RoleOrgRel> rels) {
        if (Objects.isNull(rels) || rels.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.deletingOrgRels)) {
            this.deletingOrgRels = new HashSet<>();
        }
        this.deletingOrgRels.addAll(rels);
    }

    /**
     * Package relations use the same lazy creation and merge.
     */
    @Override
    public void addInsertingPackageRels(final Collection<RoleServicePackage> rels) {
        if (Objects.isNull(rels) || rels.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.insertingPackageRels)) {
            this.insertingPackageRels = new HashSet<>();
        }
        this.insertingPackageRels.addAll(rels);
    }

    @Override
    public void addDeletingPackageRels(final Collection<RoleServicePackage> rels) {
        if (Objects.isNull(rels) || rels.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.deletingPackageRels)) {
            this.deletingPackageRels = new HashSet<>();
        }
        this.deletingPackageRels.addAll(rels);
    }

    /**
     * Resourceset relations follow the same rule; duplicates collapse by entity equality.
     */
    @Override
    public void addInsertingResourcesetRels(final Collection<RoleResourcesetRel> rels) {
        if (Objects.isNull(rels) || rels.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.insertingResourcesetRels)) {
            this.insertingResourcesetRels = new HashSet<>();
        }
        this.insertingResourcesetRels.addAll(rels);
    }

    @Override
    public void addDeletingResourcesetRels(final Collection<RoleResourcesetRel> rels) {
        if (Objects.isNull(rels) || rels.isEmpty()) {
            return;
        }
        if (Objects.isNull(this.deletingResourcesetRels)) {
            this.deletingResourcesetRels = new HashSet<>();
        }
        this.deletingResourcesetRels.addAll(rels);
    }

    /**
     * Drops user relations that point at role id 1 (the tenant admin role).
     */
    public void filterTenantAdmin() {
        // CollectionUtils.isNotEmpty treats null as empty, so a null field stays null instead of
        // becoming an empty set.
        if (CollectionUtils.isNotEmpty(this.insertingUserRels)) {
            // The field is replaced by a new set rather than pruned in place, so a set obtained
            // earlier through the getter keeps its unfiltered contents. For example, relations
            // with role ids {1, 3} become {3}, and a relation whose role id is null is kept
            // because null never equals 1L.
            this.insertingUserRels =
                    this.insertingUserRels.stream().filter(rel -> !Objects.equals(rel.getRoleId(), 1L))
                            .collect(Collectors.toSet());
        }
        // Deletions are pruned the same way. Relations added after this call are not filtered, so
        // it must run again if more are added.
        if (CollectionUtils.isNotEmpty(this.deletingUserRels)) {
            this.deletingUserRels =
                    this.deletingUserRels.stream().filter(rel -> !Objects.equals(rel.getRoleId(), 1L)).collect(Collectors.toSet());
        }
    }
}
