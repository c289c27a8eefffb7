/*
 * Holds the working state for saving one user: the save request, the user and account being
 * written, the root organization, the user's existing role and organization links, and the role
 * and organization ids to bind or unbind. The add methods build up ids and relation entities in
 * sets created on first use, so duplicates collapse and several steps can add to the same set.
 * filterTenantAdmin then trims the pending role and organization relations. clear resets the
 * relation working sets but keeps the user, account, request, tags and flags. Every field except
 * cancelAdminList carries @JsonIgnore, so Jackson skips them.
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

import io.geewit.core.utils.tree.SimpleNodeSign;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder(builderMethodName = "of")
public class PersistenceUserContext extends AbstractPersistenceUserContext implements UserBindOrgs, UserBindRoles {

    /**
     * 保存user接口的请求内容
     */
    @JsonIgnore
    private UserModel.Request.Save userRequest;

    @JsonIgnore
    private Long userId;
    /**
     * 新增或更新用户
     */
    @JsonIgnore
    private User user;

    @JsonIgnore
    private Long accountId;
    /**
     * 新增或更新账户
     */
    @JsonIgnore
    private Account account;

    /**
     * filterTenantAdmin uses this organization's id to decide which relType-2 relations to drop;
     * while it is null, organization relations are not filtered.
     */
    @JsonIgnore
    private OrgStruct rootOrg;

    /**
     * 记录原本用户所拥有的所有组织机构关联
     */
    @JsonIgnore
    private List<OrgUserRel> existOrgRels;

    /**
     * 记录原本用户所拥有的所有角色关联
     */
    @JsonIgnore
    private List<RoleUserRel> existRoleRels;

    /**
     * 绑定的角色id(不包括租户管理员，如果角色id中包含租户管理员则会在保存时被忽略)
     */
    @JsonIgnore
    private Set<Long> bindingRoleIds;

    /**
     * 解绑的角色id
     */
    @JsonIgnore
    private Set<Long> unbindingRoleIds;

    /**
     * 绑定的机构id
     */
    @JsonIgnore
    private Set<Long> bindingOrgIds;

    /**
     * 解绑的机构id
     */
    @JsonIgnore
    private Set<Long> unbindingOrgIds;

    /**
     * 管理员绑定的机构id
     */
    @JsonIgnore
    private Set<Long> bindingAdminOrgIds;

    /**
     * 管理员解绑的机构id
     */
    @JsonIgnore
    private Set<Long> unbindingAdminOrgIds;

    /**
     * Only the Lombok setter or builder sets this, and clear resets it to null.
     */
    @JsonIgnore
    private Set<SimpleNodeSign<Long>> finalBoundOrgIdAndRelTypes;

    /**
     * 新增用户与角色关联关系
     */
    @JsonIgnore
    private Set<RoleUserRel> insertingRoleRels;

    /**
     * 删除用户与角色关联关系
     */
    @JsonIgnore
    private Set<RoleUserRel> deletingRoleRels;

    /**
     * 保存的用户与组织关联关系
     */
    @JsonIgnore
    private Set<OrgUserRel> savingOrgRels;

    /**
     * 删除的用户与组织关联关系
     */
    @JsonIgnore
    private Set<OrgUserRel> deletingOrgRels;

    /**
     * 保存的用户标签
     */
    @JsonIgnore
    private Set<UserTag> savingUserTags;

    private List<OrgUserRel> cancelAdminList;

    /**
     * Builder.Default keeps the false initializer when of() builds an instance without setting it;
     * clear does not reset the flag.
     */
    @JsonIgnore
    @Builder.Default
    private boolean returnNow = false;

    /**
     * 前提：是否本次操作范围不包含租户管理员
     * 修饰：将角色对象、组织机构对象 中有关租户管理员的部分进行过滤筛选
     */
    public void filterTenantAdmin() {
            // 保留“非租户管理员”相关的关联对象（角色id 1，根组织上关联类型 2）
            if (CollectionUtils.isNotEmpty(insertingRoleRels)) {
                // Each filter builds a new set and assigns it to the field, so any earlier
                // reference to the old set keeps the unfiltered contents. For example, relations
                // for roles 1, 5 and 7 leave those for 5 and 7. CollectionUtils.isNotEmpty is
                // false for null, so a null field stays null.
                insertingRoleRels = insertingRoleRels.stream().filter(rel -> !Objects.equals(rel.getRoleId(), Long.valueOf(1L))).collect(Collectors.toSet());
            }
            if (CollectionUtils.isNotEmpty(deletingRoleRels)) {
                deletingRoleRels = deletingRoleRels.stream().filter(rel -> !Objects.equals(rel.getRoleId(), Long.valueOf(1L))).collect(Collectors.toSet());
            }
            if (rootOrg != null) {
                if (CollectionUtils.isNotEmpty(savingOrgRels)) {
                    // A relation is dropped only when both tests match. With a root org id of 10,
                    // (org 10, type 2) is removed, while (org 10, type 1) and (org 20, type 2) are
                    // kept.
                    savingOrgRels = savingOrgRels.stream().filter(rel -> !Objects.equals(Integer.valueOf(2), rel.getRelType()) || !Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())).collect(Collectors.toSet());
                }
                if (CollectionUtils.isNotEmpty(deletingOrgRels)) {
                    deletingOrgRels = deletingOrgRels.stream().filter(rel -> !Objects.equals(Integer.valueOf(2), rel.getRelType()) || !Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())).collect(Collectors.toSet());
                }
            }
    }

    @Override
    public void addBindingRoleId(final long roleId) {
        // The set is created before the id is checked, so a call with 0 or a negative id still
        // leaves a non-null, possibly empty set; only positive ids are stored.
        if (bindingRoleIds == null) {
            bindingRoleIds = new HashSet<>();
        }
        if (roleId > 0) {
            bindingRoleIds.add(roleId);
        }
    }

    @Override
    public void addBindingRoleIds(Collection<Long> roleIds) {
        if (roleIds == null) {
            return;
        }
        // Nulls are dropped into a fresh set, so the caller's collection is never changed. Unlike
        // the single-id adder, zero or negative ids are not rejected here. If nothing remains, the
        // field stays null.
        roleIds = roleIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (roleIds.isEmpty()) {
            return;
        }
        if (bindingRoleIds == null) {
            bindingRoleIds = new HashSet<>(roleIds);
        } else {
            // Merges into the existing set, so an id that is already present is not stored twice.
            CollectionUtils.addAll(bindingRoleIds, roleIds);
        }
    }

    @Override
    public void addUnbindingRoleId(final long roleId) {
        // Same rule as the binding adder: the set always exists after the call, but only positive
        // ids are added.
        if (unbindingRoleIds == null) {
            unbindingRoleIds = new HashSet<>();
        }
        if (roleId > 0) {
            unbindingRoleIds.add(roleId);
        }
    }

    @Override
    public void addUnbindingRoleIds(Collection<Long> roleIds) {
        if (roleIds == null) {
            return;
        }
        // Same null filtering and copy as addBindingRoleIds; an empty result leaves the field
        // untouched.
        roleIds = roleIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (roleIds.isEmpty()) {
            return;
        }
        if (unbindingRoleIds == null) {
            unbindingRoleIds = new HashSet<>(roleIds);
        } else {
            CollectionUtils.addAll(unbindingRoleIds, roleIds);
        }
    }

    @Override
    public void addBindingOrgId(final long orgId) {
        // Lazily creates the set even for a rejected id; zero and negative org ids are skipped.
        if (bindingOrgIds == null) {
            bindingOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            bindingOrgIds.add(orgId);
        }
    }

    @Override
    public void addBindingOrgIds(Collection<Long> orgIds) {
        if (orgIds == null) {
            return;
        }
        // Only nulls are removed, so zero or negative org ids given in bulk are kept.
        orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return;
        }
        if (bindingOrgIds == null) {
            bindingOrgIds = new HashSet<>(orgIds);
        } else {
            CollectionUtils.addAll(bindingOrgIds, orgIds);
        }
    }

    @Override
    public void addUnbindingOrgId(final long orgId) {
        // Same rule as addBindingOrgId: the set always exists afterwards, holding positive ids
        // only.
        if (unbindingOrgIds == null) {
            unbindingOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            unbindingOrgIds.add(orgId);
        }
    }

    @Override
    public void addUnbindingOrgIds(Collection<Long> orgIds) {
        if (orgIds == null) {
            return;
        }
        // Same null filtering and copy as addBindingOrgIds; an empty result leaves the field
        // untouched.
        orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return;
        }
        if (unbindingOrgIds == null) {
            unbindingOrgIds = new HashSet<>(orgIds);
        } else {
            CollectionUtils.addAll(unbindingOrgIds, orgIds);
        }
    }

    @Override
    public void addBindingAdminOrgId(final long orgId) {
        // Admin org ids follow the same rule as the plain org ids: lazy set creation, positive ids
        // only.
        if (bindingAdminOrgIds == null) {
            bindingAdminOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            bindingAdminOrgIds.add(orgId);
        }
    }

    @Override
    public void addBindingAdminOrgIds(Collection<Long> orgIds) {
        if (orgIds == null) {
            return;
        }
        // Only nulls are filtered here; non-positive admin org ids pass through.
        orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return;
        }
        if (bindingAdminOrgIds == null) {
            bindingAdminOrgIds = new HashSet<>(orgIds);
        } else {
            CollectionUtils.addAll(bindingAdminOrgIds, orgIds);
        }
    }

    @Override
    public void addUnbindingAdminOrgId(final long orgId) {
        // Lazily creates the set; only positive ids are added.
        if (unbindingAdminOrgIds == null) {
            unbindingAdminOrgIds = new HashSet<>();
        }
        if (orgId > 0) {
            unbindingAdminOrgIds.add(orgId);
        }
    }

    @Override
    public void addUnbindingAdminOrgIds(Collection<Long> orgIds) {
        if (orgIds == null) {
            return;
        }
        // Same null filtering and copy as addBindingAdminOrgIds; an empty result leaves the field
        // untouched.
        orgIds = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return;
        }
        if (unbindingAdminOrgIds == null) {
            unbindingAdminOrgIds = new HashSet<>(orgIds);
        } else {
            CollectionUtils.addAll(unbindingAdminOrgIds, orgIds);
        }
    }

    @Override
    public void addInsertingRoleRels(Collection<RoleUserRel> rels) {
        // Relations are added as given, without null filtering; duplicates collapse according to
        // the entities' equals and hashCode.
        if (rels == null || rels.isEmpty()) {
            return;
        }
        if (insertingRoleRels == null) {
            insertingRoleRels = new HashSet<>(rels);
        } else {
            CollectionUtils.addAll(insertingRoleRels, rels);
        }
    }

    @Override
    public void addDeletingRoleRels(Collection<RoleUserRel> rels) {
        // A null or empty input leaves the field as it was, possibly null.
        if (rels == null || rels.isEmpty()) {
            return;
        }
        if (deletingRoleRels == null) {
            deletingRoleRels = new HashSet<>(rels);
        } else {
            CollectionUtils.addAll(deletingRoleRels, rels);
        }
    }

    @Override
    public void addSavingOrgRels(Collection<OrgUserRel> rels) {
        // The first non-empty call copies the input into a new HashSet; later calls merge into it.
        if (rels == null || rels.isEmpty()) {
            return;
        }
        if (savingOrgRels == null) {
            savingOrgRels = new HashSet<>(rels);
        } else {
            CollectionUtils.addAll(savingOrgRels, rels);
        }
    }

    @Override
    public void addDeletingOrgRels(Collection<OrgUserRel> rels) {
        // Same lazy copy-then-merge pattern as addSavingOrgRels.
        if (rels == null || rels.isEmpty()) {
            return;
        }
        if (deletingOrgRels == null) {
            deletingOrgRels = new HashSet<>(rels);
        } else {
            CollectionUtils.addAll(deletingOrgRels, rels);
        }
    }

    public void addUserTag(UserTag userTag) {
        if (userTag == null) {
            return;
        }
        if (savingUserTags == null) {
            // Wraps the first tag in a new set; later calls add to that same set.
            savingUserTags = Stream.of(userTag).collect(Collectors.toSet());
        } else {
            savingUserTags.add(userTag);
        }
    }


    public void addUserTags(Collection<UserTag> userTags) {
        // A null or empty input leaves savingUserTags as it was.
        if (userTags == null || userTags.isEmpty()) {
            return;
        }
        if (savingUserTags == null) {
            savingUserTags = new HashSet<>(userTags);
        } else {
            CollectionUtils.addAll(savingUserTags, userTags);
        }
    }

    /**
     * 添加【开票类型】、【打印设备】、【开票终端】、【业务扩展属性】到UserRequest
     */
    public void addUserTags(String invoiceType,String printingEquipment,String ticketOpeningTerminal,Object businessExtensionAttribute){
        // Creates an empty request when none exists, so the setters have a target. All four values
        // are written on every call, so passing null replaces an earlier value with null.
        if(Objects.isNull(userRequest)){
            userRequest = new UserModel.Request.Save();
        }
        userRequest.setInvoiceType(invoiceType);
        userRequest.setPrintingEquipment(printingEquipment);
        userRequest.setTicketOpeningTerminal(ticketOpeningTerminal);
        userRequest.setBusinessExtensionAttribute(businessExtensionAttribute);
    }

    /**
     * Resets the id sets and pending relations to null, so the add methods start fresh.
     * userRequest, user, account, their ids, rootOrg, savingUserTags, cancelAdminList and
     * returnNow are all kept.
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
}
