/*
 * Holds the working state of one user save: the incoming request, the loaded user, account and
 * root org, the user's existing org and role relations, and the sets that record what to bind,
 * unbind, insert, delete and save. Callers fill the id sets and relation sets through the adder
 * methods. Each adder creates its set on first use, so a set that was never touched stays null.
 * filterTenantAdmin then removes role id 1 and, when rootOrg is set, root-org relations of relType
 * 2 from the pending relation sets. clear nulls the relation-related state and keeps the loaded
 * user, account, org and request.
 */
package com.calnelor.business.user.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.api.model.UserModel;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Lombok generates accessors, both constructors and a builder. The builder is entered through
 * PersistenceUserContext.of() rather than builder(), and it extends the parent's builder, so
 * inherited flags can be set in the same chain.
 */
@Getter
@Setter
@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@AllArgsConstructor
public class PersistenceUserContext extends AbstractPersistenceUserContext implements UserBindOrgs, UserBindRoles {

    /**
     * Among the fields declared here, only cancelAdminList lacks JsonIgnore, so it is the only one
     * of them that Jackson writes when the context is serialized.
     */
    @JsonIgnore
    private UserModel.Request.Save userRequest;
    @JsonIgnore
    private Long userId;
    @JsonIgnore
    private User user;
    @JsonIgnore
    private Long accountId;
    @JsonIgnore
    private Account account;
    @JsonIgnore
    private OrgStruct rootOrg;
    @JsonIgnore
    private List<OrgUserRel> existOrgRels;
    @JsonIgnore
    private List<RoleUserRel> existRoleRels;
    /**
     * Id sets start null. The single-id adders create them even when the id is rejected, while the
     * collection adders create them only when at least one non-null id arrives.
     */
    @JsonIgnore
    private Set<Long> bindingRoleIds;
    @JsonIgnore
    private Set<Long> unbindingRoleIds;
    @JsonIgnore
    private Set<Long> bindingOrgIds;
    @JsonIgnore
    private Set<Long> unbindingOrgIds;
    @JsonIgnore
    private Set<Long> bindingAdminOrgIds;
    @JsonIgnore
    private Set<Long> unbindingAdminOrgIds;
    /**
     * 最终绑定orgId与relType映射
     */
    @JsonIgnore
    private Map<Long, Integer> finalBoundOrgIdAndRelTypes;
    /**
     * Pending relation sets are HashSets, so duplicates collapse by the entities' equals and
     * hashCode. filterTenantAdmin may replace these sets with new set instances, so references
     * taken earlier can go stale.
     */
    @JsonIgnore
    private Set<RoleUserRel> insertingRoleRels;
    @JsonIgnore
    private Set<RoleUserRel> deletingRoleRels;
    @JsonIgnore
    private Set<OrgUserRel> savingOrgRels;
    @JsonIgnore
    private Set<OrgUserRel> deletingOrgRels;
    @JsonIgnore
    private Set<UserTag> savingUserTags;
    private List<OrgUserRel> cancelAdminList;
    /**
     * Builder.Default makes the builder apply this initializer instead of ignoring it;
     * Boolean.FALSE unboxes to the primitive false.
     */
    @Builder.Default
    @JsonIgnore
    private boolean returnNow = Boolean.FALSE;

    /**
     * 过滤租户管理员
     * 1.所有超管角色关系不修改
     * 2.若rootOrg非空则只添加删除非根组织管理员关系
     */
    public void filterTenantAdmin() {
        // Drops every pending insert whose roleId equals 1. Objects.equals tolerates a null
        // roleId, and such relations are kept. Relations added after this method runs are not
        // filtered.
        if (CollectionUtils.isNotEmpty(insertingRoleRels)) {
            insertingRoleRels = insertingRoleRels.stream()
                    .filter(v -> !Objects.equals(v.getRoleId(), Long.valueOf(1L)))
                    .collect(Collectors.toSet());
        }
        // The same role id 1 exclusion is applied to pending deletes, so such relations are
        // neither added nor removed.
        if (CollectionUtils.isNotEmpty(deletingRoleRels)) {
            deletingRoleRels = deletingRoleRels.stream()
                    .filter(v -> !Objects.equals(v.getRoleId(), Long.valueOf(1L)))
                    .collect(Collectors.toSet());
        }
        // Without a rootOrg, both org relation sets pass through untouched.
        if (Objects.nonNull(rootOrg)) {
            if (CollectionUtils.isNotEmpty(savingOrgRels)) {
                // A relation is removed only when its relType is 2 and its orgStructId also equals
                // the root org's id. With root org 10, (org 10, type 2) is dropped, while (org 10,
                // type 1) and (org 11, type 2) are kept.
                savingOrgRels = savingOrgRels.stream()
                        .filter(v -> !Objects.equals(Integer.valueOf(2), v.getRelType()) || !Objects.equals(v.getOrgStructId(), rootOrg.getOrgId()))
                        .collect(Collectors.toSet());
            }
            // Deletes get the same rule, so relType 2 relations on the root org are left as
            // stored.
            if (CollectionUtils.isNotEmpty(deletingOrgRels)) {
                deletingOrgRels = deletingOrgRels.stream()
                        .filter(v -> !Objects.equals(Integer.valueOf(2), v.getRelType()) || !Objects.equals(v.getOrgStructId(), rootOrg.getOrgId()))
                        .collect(Collectors.toSet());
            }
        }
    }

    @Override
    public void addBindingRoleId(final long roleId) {
        // The set is created before the id check, so addBindingRoleId(0) leaves an empty, non-null
        // set. Ids of zero or below are never stored.
        if (Objects.isNull(this.bindingRoleIds)) {
            this.bindingRoleIds = new HashSet<>();
        }
        if (roleId > 0) {
            this.bindingRoleIds.add(roleId);
        }
    }

    @Override
    public void addBindingRoleIds(Collection<Long> toAddRoleIds) {
        if (Objects.isNull(toAddRoleIds)) {
            return;
        }
        // Nulls are removed into a new set, and the caller's collection is not modified. An empty
        // or all-null input returns before the field is created, so the field stays null.
        toAddRoleIds = toAddRoleIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (toAddRoleIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(bindingRoleIds)) {
            // The first non-empty call copies the filtered ids. Later calls merge into the
            // existing set in place, so anyone holding that set sees the additions.
            bindingRoleIds = new HashSet<>(toAddRoleIds);
        } else {
            CollectionUtils.addAll(bindingRoleIds, toAddRoleIds);
        }
    }

    /**
     * This uses the same lazy-create and positive-id rule as addBindingRoleId, applied to the
     * unbind set.
     */
    @Override
    public void addUnbindingRoleId(final long roleId) {
        if (Objects.isNull(this.unbindingRoleIds)) {
            this.unbindingRoleIds = new HashSet<>();
        }
        if (roleId > 0) {
            this.unbindingRoleIds.add(roleId);
        }
    }

    @Override
    public void addUnbindingRoleIds(Collection<Long> toAddRoleIds) {
        if (Objects.isNull(toAddRoleIds)) {
            return;
        }
        // This uses the same null filtering and empty-input early return as addBindingRoleIds.
        toAddRoleIds = toAddRoleIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (toAddRoleIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(unbindingRoleIds)) {
            unbindingRoleIds = new HashSet<>(toAddRoleIds);
        } else {
            CollectionUtils.addAll(unbindingRoleIds, toAddRoleIds);
        }
    }

    /**
     * Org and admin-org ids follow the role id rules: the set is created on first call, and only
     * ids above zero are stored.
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
    public void addBindingOrgIds(Collection<Long> toAddOrgIds) {
        if (Objects.isNull(toAddOrgIds)) {
            return;
        }
        toAddOrgIds = toAddOrgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (toAddOrgIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(bindingOrgIds)) {
            bindingOrgIds = new HashSet<>(toAddOrgIds);
        } else {
            CollectionUtils.addAll(bindingOrgIds, toAddOrgIds);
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
    public void addUnbindingOrgIds(Collection<Long> toAddOrgIds) {
        if (Objects.isNull(toAddOrgIds)) {
            return;
        }
        toAddOrgIds = toAddOrgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (toAddOrgIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(unbindingOrgIds)) {
            unbindingOrgIds = new HashSet<>(toAddOrgIds);
        } else {
            CollectionUtils.addAll(unbindingOrgIds, toAddOrgIds);
        }
    }

    @Override
    public void addBindingAdminOrgId(final long orgId) {
        if (Objects.isNull(this.bindingAdminOrgIds)) {
            this.bindingAdminOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            this.bindingAdminOrgIds.add(orgId);
        }
    }

    @Override
    public void addBindingAdminOrgIds(Collection<Long> toAddOrgIds) {
        if (Objects.isNull(toAddOrgIds)) {
            return;
        }
        toAddOrgIds = toAddOrgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (toAddOrgIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(bindingAdminOrgIds)) {
            bindingAdminOrgIds = new HashSet<>(toAddOrgIds);
        } else {
            CollectionUtils.addAll(bindingAdminOrgIds, toAddOrgIds);
        }
    }

    @Override
    public void addUnbindingAdminOrgId(final long orgId) {
        if (Objects.isNull(this.unbindingAdminOrgIds)) {
            this.unbindingAdminOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            this.unbindingAdminOrgIds.add(orgId);
        }
    }

    @Override
    public void addUnbindingAdminOrgIds(Collection<Long> toAddOrgIds) {
        if (Objects.isNull(toAddOrgIds)) {
            return;
        }
        toAddOrgIds = toAddOrgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (toAddOrgIds.isEmpty()) {
            return;
        }
        if (Objects.isNull(unbindingAdminOrgIds)) {
            unbindingAdminOrgIds = new HashSet<>(toAddOrgIds);
        } else {
            CollectionUtils.addAll(unbindingAdminOrgIds, toAddOrgIds);
        }
    }

    @Override
    public void addInsertingRoleRels(Collection<RoleUserRel> toAddRoleRels) {
        // Unlike the id adders, null elements are not filtered out. A null or empty argument
        // returns before anything is created, leaving the field as it was.
        if (Objects.isNull(toAddRoleRels) || toAddRoleRels.isEmpty()) {
            return;
        }
        if (Objects.isNull(insertingRoleRels)) {
            // The first call copies the argument, so later changes to the caller's collection do
            // not reach the pending set.
            insertingRoleRels = new HashSet<>(toAddRoleRels);
        } else {
            CollectionUtils.addAll(insertingRoleRels, toAddRoleRels);
        }

    }

    @Override
    public void addDeletingRoleRels(Collection<RoleUserRel> toAddRoleRels) {
        if (Objects.isNull(toAddRoleRels) || toAddRoleRels.isEmpty()) {
            return;
        }
        if (Objects.isNull(deletingRoleRels)) {
            deletingRoleRels = new HashSet<>(toAddRoleRels);
        } else {
            CollectionUtils.addAll(deletingRoleRels, toAddRoleRels);
        }
    }

    @Override
    public void addSavingOrgRels(Collection<OrgUserRel> toAddOrgRels) {
        if (Objects.isNull(toAddOrgRels) || toAddOrgRels.isEmpty()) {
            return;
        }
        if (Objects.isNull(savingOrgRels)) {
            savingOrgRels = new HashSet<>(toAddOrgRels);
        } else {
            CollectionUtils.addAll(savingOrgRels, toAddOrgRels);
        }
    }

    @Override
    public void addDeletingOrgRels(Collection<OrgUserRel> toAddOrgRels) {
        if (Objects.isNull(toAddOrgRels) || toAddOrgRels.isEmpty()) {
            return;
        }
        if (Objects.isNull(deletingOrgRels)) {
            deletingOrgRels = new HashSet<>(toAddOrgRels);
        } else {
            CollectionUtils.addAll(deletingOrgRels, toAddOrgRels);
        }
    }

    public void addUserTag(final UserTag userTag) {
        // Null tags are ignored. The set is built on the first non-null tag, and each later tag is
        // added to it.
        if (Objects.isNull(userTag)) {
            return;
        }
        if (Objects.isNull(savingUserTags)) {
            savingUserTags = Stream.of(userTag).collect(Collectors.toSet());
        } else {
            savingUserTags.add(userTag);
        }
    }

    public void addUserTags(Collection<UserTag> userTags) {
        if (Objects.isNull(userTags) || userTags.isEmpty()) {
            return;
        }
        if (Objects.isNull(savingUserTags)) {
            savingUserTags = new HashSet<>(userTags);
        } else {
            CollectionUtils.addAll(savingUserTags, userTags);
        }
    }

    /**
     * Despite the name, this writes nothing to savingUserTags. It copies the four values onto
     * userRequest, creating an empty Save request first when none is set. Any earlier values are
     * overwritten, including with null.
     */
    public void addUserTags(String invoiceType, String printingEquipment, String ticketOpeningTerminal, Object businessExtensionAttribute) {
        if (Objects.isNull(userRequest)) {
            userRequest = new UserModel.Request.Save();
        }
        userRequest.setInvoiceType(invoiceType);
        userRequest.setPrintingEquipment(printingEquipment);
        userRequest.setTicketOpeningTerminal(ticketOpeningTerminal);
        userRequest.setBusinessExtensionAttribute(businessExtensionAttribute);
    }

    /**
     * Resets the existing relations, every id set, the bound org map and the four pending relation
     * sets to null, so later adders start fresh sets. user, account, rootOrg, userRequest,
     * savingUserTags, cancelAdminList and returnNow are left unchanged.
     */
    public void clear() {
        this.existOrgRels = null;
        this.existRoleRels = null;
        this.bindingRoleIds = null;
        this.unbindingRoleIds = null;
        this.bindingOrgIds = null;
        this.unbindingOrgIds = null;
        this.bindingAdminOrgIds = null;
        this.unbindingAdminOrgIds = null;
        this.finalBoundOrgIdAndRelTypes = null;
        this.insertingRoleRels = null;
        this.deletingRoleRels = null;
        this.savingOrgRels = null;
        this.deletingOrgRels = null;
    }

    @Override
    public String toString() {
        // Prints the ids, the user via its own toString, and the inherited flags, but none of the
        // id sets or relation collections.
        final StringBuilder sb = new StringBuilder("PersistenceUserContext{");
        sb.append("userId=").append(userId);
        sb.append(", user=").append(user);
        sb.append(", accountId=").append(accountId);
        sb.append(", returnNow=").append(returnNow);
        sb.append(", tenantId=").append(tenantId);
        sb.append(", modules=").append(modules);
        sb.append(", isRoleOverwrite=").append(isRoleOverwrite);
        sb.append(", isOrgOverwrite=").append(isOrgOverwrite);
        sb.append(", isTagOverwrite=").append(isTagOverwrite);
        sb.append(", isAppOverwrite=").append(isAppOverwrite);
        sb.append(", isMergeAccount=").append(isMergeAccount);
        sb.append(", isTenantAdminOverwrite=").append(isTenantAdminOverwrite);
        sb.append(", isOrgCascade=").append(isOrgCascade);
        sb.append(", enableSendMsg=").append(enableSendMsg);
        sb.append(", isRandomPassword=").append(isRandomPassword);
        sb.append(", changePasswordFlag=").append(changePasswordFlag);
        sb.append(", allowChangeTenant=").append(allowChangeTenant);
        sb.append(", allowChangeAccount=").append(allowChangeAccount);
        sb.append(", returnNow=").append(returnNow);
        sb.append(", transactionCommitted=").append(transactionCommitted);
        sb.append(", preProcessed=").append(preProcessed);
        sb.append(", strict=").append(strict);
        sb.append(", isOverwrite=").append(isOverwrite);
        sb.append('}');
        return sb.toString();
    }
}
