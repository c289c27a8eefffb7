/*
 * Holds the mutable state of one organisation save: the request, the organisation and company ids
 * and entities, flags (new organisation by default, not a new company, no early return), the
 * relations already stored, and the role, user and admin ids to bind or unbind, together with the
 * relation entities to insert or delete. Callers fill the collections through the adders below and
 * read them back through the Lombok getters. Each adder creates its set lazily, so a getter
 * returns null until something has been added. Every field is marked JsonIgnore, so Jackson
 * serialization skips them.
 */
package com.calnelor.business.org.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.api.model.OrgModel;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleOrgRel;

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
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.apache.commons.collections4.CollectionUtils;

/**
 *  持久化组织上下文.
 *
 */
@Getter
@Setter
@ToString
@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@AllArgsConstructor
public class PersistenceOrgContext extends AbstractPersistenceOrgContext implements OrgBindUsers, OrgBindRoles, OrgContext {

    /**
     * 是否新增组织.
     */
    @JsonIgnore
    @Builder.Default
    private boolean isNewOrg = true;

    /**
     * 是否是新增公司. 默认为否
     */
    @JsonIgnore
    @Builder.Default
    private boolean isNewCompany = false;

    /**
     * 是否覆盖入库子公司
     */
    @JsonIgnore
    protected boolean isOverwriteSecondaryCompany;

    /**
     * 保存组织请求.
     */
    @JsonIgnore
    private OrgModel.Request.Save orgRequest;

    /**
     * 组织id.
     */
    @JsonIgnore
    private Long orgId;

    /**
     * 组织实体.
     */
    @JsonIgnore
    private OrgStruct org;

    /**
     * 公司id.
     */
    @JsonIgnore
    private Long companyId;

    /**
     * 公司.
     */
    @JsonIgnore
    private Company company;

    /**
     * 组织类型
     */
    @JsonIgnore
    private String orgTypeStr;

    /**
     * 是否直接返回.
     */
    @JsonIgnore
    @Builder.Default
    private boolean returnNow = false;

    /**
     * 当前组织已有的用户和组织关系实体.
     */
    @JsonIgnore
    private List<OrgUserRel> existUserRels;

    /**
     * 当前组织已有的角色和组织关系实体.
     */
    @JsonIgnore
    private List<RoleOrgRel> existRoleRels;

    /**
     * 绑定的角色id集合.
     */
    @JsonIgnore
    private Set<Long> bindingRoleIds;

    /**
     * 解绑的角色id集合.
     */
    @JsonIgnore
    private Set<Long> unbindingRoleIds;

    /**
     * 绑定的用户id集合.
     */
    @JsonIgnore
    private Set<Long> bindingUserIds;

    /**
     * 解绑的用户id集合.
     */
    @JsonIgnore
    private Set<Long> unbindingUserIds;

    /**
     * 绑定的管理员id集合.
     */
    @JsonIgnore
    private Set<Long> bindingAdminIds;

    /**
     * 解绑的管理员id集合.
     */
    @JsonIgnore
    private Set<Long> unbindingAdminIds;

    /**
     * 最终用户与组织绑定的关系类型集合.
     */
    @JsonIgnore
    private Map<Long, Map<Long, Integer>> finalBoundUserIdAndRelTypes;

    /**
     * 保存绑定的用户和组织关系.
     */
    @JsonIgnore
    @Getter
    private Set<OrgUserRel> savingUserRels;

    /**
     * 删除的用户和组织关系.
     */
    @JsonIgnore
    @Getter
    private Set<OrgUserRel> deletingUserRels;

    /**
     * 当前组织已有的管理员绑定关系
     */
    @JsonIgnore
    @Getter
    private Set<OrgUserRel> existAdminRels;

    /**
     * 将要保存的角色和组织关系 集合.
     */
    @JsonIgnore
    @Getter
    private Set<RoleOrgRel> insertingRoleRels;

    /**
     * 将要删除的角色和组织关系 集合.
     */
    @JsonIgnore
    @Getter
    private Set<RoleOrgRel> deletingRoleRels;

    /**
     * The set is created before the id is checked, so a call with 0 or a negative id still leaves
     * an empty, non-null set in place while adding nothing.
     */
    @Override
    public void addBindingRoleId(long roleId) {
        if (bindingRoleIds == null) bindingRoleIds = new HashSet<>();
        // Only positive ids are kept; duplicates collapse because the target is a set.
        if (roleId > 0 ) bindingRoleIds.add(roleId);
    }

    /**
     * Collection form of the role binding adder; unlike the single-id form, it drops only null
     * elements, so zero or negative ids are added.
     */
    @Override
    public void addBindingRoleIds(Collection<Long> roleIds) {
        if (roleIds == null) return;
        // Copying into a new set removes nulls and duplicates without changing the caller's
        // collection, e.g. [3, null, 3] becomes {3}.
        roleIds = roleIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        // An input that is empty after filtering returns before the field is touched, so a null
        // field stays null.
        if (roleIds.isEmpty()) return;
        // On first use the filtered ids are copied into a HashSet that this context owns; later
        // calls merge into it with CollectionUtils.addAll.
        if (bindingRoleIds == null) bindingRoleIds = new HashSet<>(roleIds);
        else CollectionUtils.addAll(bindingRoleIds, roleIds);
    }

    /**
     * Same pattern as addBindingRoleId: the set is created even when the id is rejected.
     */
    @Override
    public void addUnbindingRoleId(long roleId) {
        if (unbindingRoleIds == null) unbindingRoleIds = new HashSet<>();
        if (roleId > 0 ) unbindingRoleIds.add(roleId);
    }

    /**
     * Same null filtering, deduplication and lazy creation as addBindingRoleIds, applied to role
     * ids to unbind.
     */
    @Override
    public void addUnbindingRoleIds(Collection<Long> roleIds) {
        if (roleIds == null) return;
        roleIds = roleIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (roleIds.isEmpty()) return;
        if (unbindingRoleIds == null) unbindingRoleIds = new HashSet<>(roleIds);
        else CollectionUtils.addAll(unbindingRoleIds, roleIds);
    }

    /**
     * Records one user to bind; ids of 0 or below are ignored, but the set is still created.
     */
    @Override
    public void addBindingUserId(long userId) {
        if (bindingUserIds == null) bindingUserIds = new HashSet<>();
        if (userId > 0 ) bindingUserIds.add(userId);
    }

    /**
     * Filters nulls and duplicates, then merges the user ids into the binding set, creating it on
     * first non-empty input.
     */
    @Override
    public void addBindingUserIds(Collection<Long> userIds) {
        if (userIds == null) return;
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (userIds.isEmpty()) return;
        if (bindingUserIds == null) bindingUserIds = new HashSet<>(userIds);
        else CollectionUtils.addAll(bindingUserIds, userIds);
    }

    /**
     * Records one user to unbind; only positive ids are added.
     */
    @Override
    public void addUnbindingUserId(long userId) {
        if (unbindingUserIds == null) unbindingUserIds = new HashSet<>();
        if (userId > 0 ) unbindingUserIds.add(userId);
    }

    /**
     * Null input or input holding only nulls leaves unbindingUserIds unchanged.
     */
    @Override
    public void addUnbindingUserIds(Collection<Long> userIds) {
        if (userIds == null) return;
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (userIds.isEmpty()) return;
        if (unbindingUserIds == null) unbindingUserIds = new HashSet<>(userIds);
        else CollectionUtils.addAll(unbindingUserIds, userIds);
    }

    /**
     * Records one administrator to bind; only positive ids are added.
     */
    @Override
    public void addBindingAdminId(long adminId) {
        if (bindingAdminIds == null) bindingAdminIds = new HashSet<>();
        if (adminId > 0 ) bindingAdminIds.add(adminId);
    }

    /**
     * Administrator variant of the collection adder; null elements are dropped and repeated ids
     * collapse.
     */
    @Override
    public void addBindingAdmins(Collection<Long> adminIds) {
        if (adminIds == null) return;
        adminIds = adminIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (adminIds.isEmpty()) return;
        if (bindingAdminIds == null) bindingAdminIds = new HashSet<>(adminIds);
        else CollectionUtils.addAll(bindingAdminIds, adminIds);
    }

    /**
     * Records one administrator to unbind; the set exists after this call even if the id is
     * rejected.
     */
    @Override
    public void addUnbindingAdminId(long adminId) {
        if (unbindingAdminIds == null) unbindingAdminIds = new HashSet<>();
        if (adminId > 0 ) unbindingAdminIds.add(adminId);
    }

    /**
     * Merges administrator ids to unbind, skipping null input and nulls inside it.
     */
    @Override
    public void addUnbindingAdminIds(Collection<Long> adminIds) {
        if (adminIds == null) return;
        adminIds = adminIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (adminIds.isEmpty()) return;
        if (unbindingAdminIds == null) unbindingAdminIds = new HashSet<>(adminIds);
        else CollectionUtils.addAll(unbindingAdminIds, adminIds);
    }

    /**
     * Relation entities are not filtered; duplicates collapse according to the entity's equals and
     * hashCode because the target is a HashSet.
     */
    @Override
    public void addInsertingRoleRels(Collection<RoleOrgRel> rels) {
        // A null or empty argument returns early, so the field stays null if nothing has been
        // added.
        if (rels == null || rels.isEmpty()) return;
        if (insertingRoleRels == null) insertingRoleRels = new HashSet<>();
        insertingRoleRels.addAll(rels);
    }

    /**
     * Collects role relations to delete, with the same lazy creation and early return as the
     * inserting adder.
     */
    @Override
    public void addDeletingRoleRels(Collection<RoleOrgRel> rels) {
        if (rels == null || rels.isEmpty()) return;
        if (deletingRoleRels == null) deletingRoleRels = new HashSet<>();
        deletingRoleRels.addAll(rels);
    }

    /**
     * Collects user relations to save; the set is created only when there is at least one
     * relation.
     */
    @Override
    public void addSavingUserRels(Collection<OrgUserRel> rels) {
        if (rels == null || rels.isEmpty()) return;
        if (savingUserRels == null) savingUserRels = new HashSet<>();
        savingUserRels.addAll(rels);
    }

    /**
     * Single-relation form; a null relation is ignored, and the first relation starts a new set
     * holding only that element.
     */
    public void addSavingUserRel(OrgUserRel rel) {
        if (rel == null) return;
        if (savingUserRels == null) savingUserRels = Stream.of(rel).collect(Collectors.toSet());
        else savingUserRels.add(rel);
    }

    /**
     * Collects user relations to delete; null or empty input leaves the field unchanged.
     */
    @Override
    public void addDeletingUserRels(Collection<OrgUserRel> rels) {
        if (rels == null || rels.isEmpty()) return;
        if (deletingUserRels == null) deletingUserRels = new HashSet<>();
        deletingUserRels.addAll(rels);
    }

}
