/*
 * Collects the state of one role save: the request, the role's identity and entity, its existing
 * relation rows, and pending changes for users, orgs, service packages, resourcesets and
 * resources. Callers feed pending changes through the add methods in two layers: sets of ids to
 * bind or unbind, and sets of relation entities to insert or delete. Every pending set starts as
 * null and is created by the first add call that needs it. filterTenantAdmin can run afterwards to
 * strip role-1 user relations from both user relation sets.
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

/**
 * Instances come from the Lombok builder, reached through of(), or from the no-arg or all-args
 * constructors. Any collection field left unset there stays null until an add method creates it,
 * so readers of the getters must handle null.
 */
@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Getter
@Setter
public class PersistenceRoleContext extends AbstractPersistenceRoleContext implements RoleBindUsers, RoleBindOrgs, RoleBindPackages, RoleBindResourcesets, RoleBindResources, RoleContext {

    /**
     * Every field here is marked JsonIgnore, so Jackson leaves all of them out when this context
     * is serialized, while the Lombok toString still prints them.
     */
    @JsonIgnore
    private RoleModel.Request.Save roleRequest;

    @JsonIgnore
    private Long roleId;

    @JsonIgnore
    private String roleCode;

    @JsonIgnore
    private Role role;

    @Setter
    @JsonIgnore
    private Integer roleType;

    @JsonIgnore
    private Resourceset customizedResourceset;

    @JsonIgnore
    private Long customizedResourcesetId;

    /**
     * Relations already stored for the role are held as lists, so unlike the pending sets below
     * they keep duplicates and order.
     */
    @JsonIgnore
    private List<RoleUserRel> existUserRels;

    @JsonIgnore
    private List<RoleOrgRel> existOrgRels;

    @JsonIgnore
    private List<RoleResourcesetRel> existResourcesetRels;

    @JsonIgnore
    private List<RoleServicePackage> existRolePackages;

    /**
     * Each pending id set is a HashSet once created, so adding the same id twice records it once.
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

    @Getter
    @JsonIgnore
    private Set<Long> bindingResourcesetIds;

    @Getter
    @JsonIgnore
    private Set<Long> unbindingResourcesetIds;

    /**
     * Resources have only a binding set; there is no matching unbinding set or relation sets for
     * them in this context.
     */
    @JsonIgnore
    private Set<Long> bindingResourceIds;

    /**
     * Relation entities waiting to be written; duplicates are collapsed according to the entity's
     * equals and hashCode.
     */
    @Setter
    @Getter
    @JsonIgnore
    private Set<RoleOrgRel> insertingOrgRels;

    @Setter
    @Getter
    @JsonIgnore
    private Set<RoleOrgRel> deletingOrgRels;

    @Setter
    @Getter
    @JsonIgnore
    private Set<RoleUserRel> insertingUserRels;

    @Setter
    @Getter
    @JsonIgnore
    private Set<RoleUserRel> deletingUserRels;

    @Setter
    @Getter
    @JsonIgnore
    private Set<RoleResourcesetRel> insertingResourcesetRels;

    @Setter
    @Getter
    @JsonIgnore
    private Set<RoleResourcesetRel> deletingResourcesetRels;

    @Setter
    @Getter
    @JsonIgnore
    private Set<RoleServicePackage> insertingPackageRels;

    @Setter
    @Getter
    @JsonIgnore
    private Set<RoleServicePackage> deletingPackageRels;

    @Override
    public void addBindingUserId(long userId) {
        // The set is created before the id is checked, so a call with 0 or a negative id still
        // leaves bindingUserIds non-null but empty.
        if (null == bindingUserIds) {
            bindingUserIds = new HashSet<>();
        }
        if (userId > 0) {
            bindingUserIds.add(userId);
        }
    }

    @Override
    public void addBindingUserIds(Collection<Long> userIds) {
        if (null == userIds) {
            return;
        }
        // Nulls are dropped and the rest are gathered into a fresh set, so [3, null, 3, 0] becomes
        // {3, 0}; this path makes no positive-id check, so 0 is kept, unlike in addBindingUserId.
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (userIds.isEmpty()) {
            return;
        }
        // When nothing was added before, the filtered ids seed the set; a null or all-null input
        // returns earlier and leaves the field null.
        if (null == bindingUserIds) {
            bindingUserIds = new HashSet<>(userIds);
        } else {
            // CollectionUtils.addAll puts each element into the existing set in place, so a
            // reference obtained earlier through the getter sees the new ids.
            CollectionUtils.addAll(bindingUserIds, userIds);
        }
    }

    @Override
    public void addUnbindingUserId(long userId) {
        if (null == unbindingUserIds) {
            unbindingUserIds = new HashSet<>();
        }
        if (userId > 0) {
            unbindingUserIds.add(userId);
        }
    }

    @Override
    public void addUnbindingUserIds(Collection<Long> userIds) {
        // This bulk form does not filter its input, so a null element is stored as a null entry in
        // unbindingUserIds, and ids of 0 or below are kept.
        if (null == userIds || userIds.isEmpty()) {
            return;
        }
        if (null == unbindingUserIds) {
            unbindingUserIds = new HashSet<>();
        }
        unbindingUserIds.addAll(userIds);
    }

    @Override
    public void addBindingOrgId(long orgId) {
        // Same lazy creation and positive-id rule as the user form: addBindingOrgId(-5) creates an
        // empty set and adds nothing.
        if (null == bindingOrgIds) {
            bindingOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            bindingOrgIds.add(orgId);
        }
    }

    @Override
    public void addBindingOrgIds(Collection<Long> orgIds) {
        if (null == orgIds) {
            return;
        }
        // Only nulls are removed here; a collection [7, null] adds 7 and leaves the set untouched
        // if it already held 7.
        orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return;
        }
        if (null == bindingOrgIds) {
            bindingOrgIds = new HashSet<>(orgIds);
        } else {
            CollectionUtils.addAll(bindingOrgIds, orgIds);
        }
    }

    @Override
    public void addUnbindingOrgId(long orgId) {
        // An unbinding org set created here can stay empty when the only id given was 0.
        if (null == unbindingOrgIds) {
            unbindingOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            unbindingOrgIds.add(orgId);
        }
    }

    @Override
    public void addUnbindingOrgIds(Collection<Long> orgIds) {
        if (null == orgIds) {
            return;
        }
        // Null entries are filtered before merging into unbindingOrgIds.
        orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return;
        }
        if (null == unbindingOrgIds) {
            unbindingOrgIds = new HashSet<>(orgIds);
        } else {
            CollectionUtils.addAll(unbindingOrgIds, orgIds);
        }
    }

    @Override
    public void addBindingPackageId(long packageId) {
        // Package ids follow the same rule: only ids above zero are recorded, but the set exists
        // after any call.
        if (null == bindingPackageIds) {
            bindingPackageIds = new HashSet<>();
        }
        if (packageId > 0) {
            bindingPackageIds.add(packageId);
        }
    }

    @Override
    public void addBindingPackageIds(Collection<Long> packageIds) {
        if (null == packageIds) {
            return;
        }
        // [null, null] filters down to empty and returns without creating bindingPackageIds.
        packageIds = packageIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (packageIds.isEmpty()) {
            return;
        }
        if (null == bindingPackageIds) {
            bindingPackageIds = new HashSet<>(packageIds);
        } else {
            CollectionUtils.addAll(bindingPackageIds, packageIds);
        }
    }

    @Override
    public void addUnbindingPackageId(long packageId) {
        // Creates unbindingPackageIds on first use even for a rejected id.
        if (null == unbindingPackageIds) {
            unbindingPackageIds = new HashSet<>();
        }
        if (packageId > 0) {
            unbindingPackageIds.add(packageId);
        }
    }

    @Override
    public void addUnbindingPackageIds(Collection<Long> packageIds) {
        if (null == packageIds) {
            return;
        }
        // Nulls are removed, then the result seeds or extends unbindingPackageIds.
        packageIds = packageIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (packageIds.isEmpty()) {
            return;
        }
        if (null == unbindingPackageIds) {
            unbindingPackageIds = new HashSet<>(packageIds);
        } else {
            CollectionUtils.addAll(unbindingPackageIds, packageIds);
        }
    }

    @Override
    public void addBindingResourcesetId(long resourcesetId) {
        // The getter for this set is declared both on the class and on the field; either way it
        // returns the live set built here.
        if (null == bindingResourcesetIds) {
            bindingResourcesetIds = new HashSet<>();
        }
        if (resourcesetId > 0) {
            bindingResourcesetIds.add(resourcesetId);
        }
    }

    @Override
    public void addBindingResourcesetIds(Collection<Long> resourcesetIds) {
        if (null == resourcesetIds) {
            return;
        }
        // Resourceset ids pass the same null filter; zero or negative values are not rejected on
        // this path.
        resourcesetIds = resourcesetIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (resourcesetIds.isEmpty()) {
            return;
        }
        if (null == bindingResourcesetIds) {
            bindingResourcesetIds = new HashSet<>(resourcesetIds);
        } else {
            CollectionUtils.addAll(bindingResourcesetIds, resourcesetIds);
        }
    }

    @Override
    public void addUnbindingResourcesetId(long resourcesetId) {
        // addUnbindingResourcesetId(0) leaves an empty, non-null set.
        if (null == unbindingResourcesetIds) {
            unbindingResourcesetIds = new HashSet<>();
        }
        if (resourcesetId > 0) {
            unbindingResourcesetIds.add(resourcesetId);
        }
    }

    @Override
    public void addUnbindingResourcesetIds(Collection<Long> resourcesetIds) {
        if (null == resourcesetIds) {
            return;
        }
        // Merges the non-null resourceset ids into unbindingResourcesetIds.
        resourcesetIds = resourcesetIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (resourcesetIds.isEmpty()) {
            return;
        }
        if (null == unbindingResourcesetIds) {
            unbindingResourcesetIds = new HashSet<>(resourcesetIds);
        } else {
            CollectionUtils.addAll(unbindingResourcesetIds, resourcesetIds);
        }
    }

    @Override
    public void addBindingResourceId(long resourceId) {
        // Binding a resource id follows the single-id rule: the set is created first, and only ids
        // above zero are added.
        if (null == bindingResourceIds) {
            bindingResourceIds = new HashSet<>();
        }
        if (resourceId > 0) {
            bindingResourceIds.add(resourceId);
        }
    }

    @Override
    public void addBindingResourceIds(Collection<Long> resourceIds) {
        if (null == resourceIds) {
            return;
        }
        // Filtering yields a new set, so the caller's collection is never changed by this method.
        resourceIds = resourceIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (resourceIds.isEmpty()) {
            return;
        }
        if (null == bindingResourceIds) {
            bindingResourceIds = new HashSet<>(resourceIds);
        } else {
            CollectionUtils.addAll(bindingResourceIds, resourceIds);
        }
    }

    @Override
    public void addInsertingUserRels(Collection<RoleUserRel> rels) {
        // A null or empty collection returns before the set is created, so insertingUserRels stays
        // null rather than becoming empty.
        if (null == rels || rels.isEmpty()) {
            return;
        }
        if (null == insertingUserRels) {
            insertingUserRels = new HashSet<>();
        }
        insertingUserRels.addAll(rels);
    }

    @Override
    public void addDeletingUserRels(Collection<RoleUserRel> rels) {
        // Same guard as the inserting form; deleted user relations accumulate across calls.
        if (null == rels || rels.isEmpty()) {
            return;
        }
        if (null == deletingUserRels) {
            deletingUserRels = new HashSet<>();
        }
        deletingUserRels.addAll(rels);
    }

    @Override
    public void addInsertingOrgRels(Collection<RoleOrgRel> rels) {
        // Org relations are added as given, with no check on their contents.
        if (null == rels || rels.isEmpty()) {
            return;
        }
        if (null == insertingOrgRels) {
            insertingOrgRels = new HashSet<>();
        }
        insertingOrgRels.addAll(rels);
    }

    @Override
    public void addDeletingOrgRels(Collection<RoleOrgRel> rels) {
        // Deleting org relations accumulates across calls until the field is replaced through its
        // setter.
        if (null == rels || rels.isEmpty()) {
            return;
        }
        if (null == deletingOrgRels) {
            deletingOrgRels = new HashSet<>();
        }
        deletingOrgRels.addAll(rels);
    }

    @Override
    public void addInsertingPackageRels(Collection<RoleServicePackage> rels) {
        // Package relations follow the same null-or-empty guard.
        if (null == rels || rels.isEmpty()) {
            return;
        }
        if (null == insertingPackageRels) {
            insertingPackageRels = new HashSet<>();
        }
        insertingPackageRels.addAll(rels);
    }

    @Override
    public void addDeletingPackageRels(Collection<RoleServicePackage> rels) {
        // Deleting package relations start as null and are created only by a non-empty add.
        if (null == rels || rels.isEmpty()) {
            return;
        }
        if (null == deletingPackageRels) {
            deletingPackageRels = new HashSet<>();
        }
        deletingPackageRels.addAll(rels);
    }

    @Override
    public void addInsertingResourcesetRels(Collection<RoleResourcesetRel> rels) {
        // Resourceset relations to insert are added without filtering null elements.
        if (null == rels || rels.isEmpty()) {
            return;
        }
        if (null == insertingResourcesetRels) {
            insertingResourcesetRels = new HashSet<>();
        }
        insertingResourcesetRels.addAll(rels);
    }

    @Override
    public void addDeletingResourcesetRels(Collection<RoleResourcesetRel> rels) {
        // Deleting resourceset relations use the same lazy creation as the other relation sets.
        if (null == rels || rels.isEmpty()) {
            return;
        }
        if (null == deletingResourcesetRels) {
            deletingResourcesetRels = new HashSet<>();
        }
        deletingResourcesetRels.addAll(rels);
    }

    /**
     * Removes user relations that belong to the role with id 1 from the pending inserts and deletes.
     */
    public void filterTenantAdmin() {
        // Objects.equals compares against the Long 1L, so a relation whose roleId is null is kept;
        // rels with roleIds {1, 5} leave {5}.
        if (CollectionUtils.isNotEmpty(insertingUserRels)) {
            // The field is replaced with a new set from Collectors.toSet, so a set obtained
            // earlier through the getter still holds the role-1 entries.
            insertingUserRels = insertingUserRels.stream().filter(rel -> !Objects.equals(rel.getRoleId(), 1L)).collect(Collectors.toSet());
        }
        // A null or empty deleting set is left as it is rather than being replaced.
        if (CollectionUtils.isNotEmpty(deletingUserRels)) {
            deletingUserRels = deletingUserRels.stream().filter(rel -> !Objects.equals(rel.getRoleId(), 1L)).collect(Collectors.toSet());
        }
    }

}
