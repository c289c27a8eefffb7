/*
 * Gathers the state of one org save as it moves between processing steps: the save request, the
 * org and company entities with their ids, flags telling whether each is new, the role, user and
 * admin ids waiting to be bound or unbound, and the relation rows to insert, save or delete. Steps
 * share one instance and fill it through the add methods, which create each set on first use and
 * merge later calls into it. Every own field carries JsonIgnore, so Jackson leaves them all out,
 * and toString prints only the scalar flags and ids.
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
import lombok.experimental.SuperBuilder;
import org.apache.commons.collections4.CollectionUtils;

/**
 * The builder is reached through PersistenceOrgContext.of() rather than builder(), and as a
 * SuperBuilder it also sets the fields inherited from AbstractPersistenceOrgContext; fields marked
 * Builder.Default take their initializer when a builder call leaves them unset.
 */
@Getter
@SuperBuilder(builderMethodName = "of")
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PersistenceOrgContext extends AbstractPersistenceOrgContext implements OrgBindUsers, OrgBindRoles, OrgContext {

    /**
     * 是否新增
     */
    @JsonIgnore
    @Builder.Default
    private boolean isNewOrg = true;

    /**
     * 公司是否新增
     */
    @Builder.Default
    @JsonIgnore
    private boolean isNewCompany = false;

    /**
     * Unlike its neighbours this flag is protected, so subclasses and classes in the same package
     * can read it directly; the builder default is true.
     */
    @Builder.Default
    @JsonIgnore
    protected boolean isOverwriteSecondaryCompany = true;

    @JsonIgnore
    private OrgModel.Request.Save orgRequest;

    /**
     * orgId and org, like companyId and company, are stored side by side, and nothing here keeps
     * them in step, so setting one does not update the other.
     */
    @JsonIgnore
    private Long orgId;

    @JsonIgnore
    private OrgStruct org;

    @JsonIgnore
    private Long companyId;

    @JsonIgnore
    private Company company;

    @JsonIgnore
    private String orgTypeStr;

    @Builder.Default
    @JsonIgnore
    private boolean returnNow = false;

    /**
     * Relations that already exist are held as lists, so duplicates can appear here, while the
     * pending relations further down are sets and keep each equal element once.
     */
    @JsonIgnore
    private List<OrgUserRel> existUserRels;

    @JsonIgnore
    private List<RoleOrgRel> existRoleRels;

    /**
     * Binding and unbinding sets are filled independently; adding an id to one never removes it
     * from the other, so the same id can end up in both.
     */
    @JsonIgnore
    private Set<Long> bindingRoleIds;

    @JsonIgnore
    private Set<Long> unbindingRoleIds;

    @JsonIgnore
    private Set<Long> bindingUserIds;

    @JsonIgnore
    private Set<Long> unbindingUserIds;

    @JsonIgnore
    private Set<Long> bindingAdminIds;

    @JsonIgnore
    private Set<Long> unbindingAdminIds;

    /**
     * Only the generated getter and setter touch this nested map here; nothing in this class fills
     * or reads it, so its keys and values are defined by the steps that set it.
     */
    @JsonIgnore
    private Map<Long, Map<Long, Integer>> finalBoundUserIdAndRelTypes;

    @JsonIgnore
    private Set<OrgUserRel> savingUserRels;

    @JsonIgnore
    private Set<OrgUserRel> deletingUserRels;

    @JsonIgnore
    private Set<OrgUserRel> existAdminRels;

    @JsonIgnore
    private Set<RoleOrgRel> insertingRoleRels;

    @JsonIgnore
    private Set<RoleOrgRel> deletingRoleRels;

    /**
     * The set is created before the id is checked, so after any call bindingRoleIds is non-null;
     * ids of zero or below are dropped, e.g. addBindingRoleId(0) leaves an empty set and
     * addBindingRoleId(7) adds 7.
     */
    @Override
    public void addBindingRoleId(long roleId) {
        if (this.bindingRoleIds == null) {
            this.bindingRoleIds = new HashSet<>();
        }
        if (roleId > 0) {
            this.bindingRoleIds.add(roleId);
        }
    }

    @Override
    public void addBindingRoleIds(Collection<Long> roleIds) {
        if (roleIds == null) {
            return;
        }
        // Collecting into a new set drops nulls and duplicates and leaves the caller's collection
        // unchanged; unlike the single-id method, no positive check is made, so 0 or -1 would
        // pass. Example: [4, null, 4] becomes {4}.
        roleIds = roleIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        // Returning before the field is touched keeps a null set null when every element was null,
        // e.g. [null].
        if (roleIds.isEmpty()) {
            return;
        }
        // The filtered set is copied rather than stored, because Collectors.toSet gives no
        // guarantee that the set it returns can be modified.
        if (this.bindingRoleIds == null) {
            this.bindingRoleIds = new HashSet<>(roleIds);
        } else {
            CollectionUtils.addAll(this.bindingRoleIds, roleIds);
        }
    }

    /**
     * Same rules as addBindingRoleId, applied to roles to unbind: the set is created first, then
     * only positive ids are added.
     */
    @Override
    public void addUnbindingRoleId(long roleId) {
        if (this.unbindingRoleIds == null) {
            this.unbindingRoleIds = new HashSet<>();
        }
        if (roleId > 0) {
            this.unbindingRoleIds.add(roleId);
        }
    }

    /**
     * Same null and duplicate filtering as addBindingRoleIds, with no positive-id check.
     */
    @Override
    public void addUnbindingRoleIds(Collection<Long> roleIds) {
        if (roleIds == null) {
            return;
        }
        roleIds = roleIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (roleIds.isEmpty()) {
            return;
        }
        if (this.unbindingRoleIds == null) {
            this.unbindingRoleIds = new HashSet<>(roleIds);
        } else {
            CollectionUtils.addAll(this.unbindingRoleIds, roleIds);
        }
    }

    /**
     * The user variant keeps the role rules: lazy set, positive ids only.
     */
    @Override
    public void addBindingUserId(long userId) {
        if (this.bindingUserIds == null) {
            this.bindingUserIds = new HashSet<>();
        }
        if (userId > 0) {
            this.bindingUserIds.add(userId);
        }
    }

    @Override
    public void addBindingUserIds(Collection<Long> userIds) {
        if (userIds == null) {
            return;
        }
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (userIds.isEmpty()) {
            return;
        }
        if (this.bindingUserIds == null) {
            this.bindingUserIds = new HashSet<>(userIds);
        } else {
            CollectionUtils.addAll(this.bindingUserIds, userIds);
        }
    }

    /**
     * Users to unbind follow the same lazy creation and positive-id check.
     */
    @Override
    public void addUnbindingUserId(long userId) {
        if (this.unbindingUserIds == null) {
            this.unbindingUserIds = new HashSet<>();
        }
        if (userId > 0) {
            this.unbindingUserIds.add(userId);
        }
    }

    @Override
    public void addUnbindingUserIds(Collection<Long> userIds) {
        if (userIds == null) {
            return;
        }
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (userIds.isEmpty()) {
            return;
        }
        if (this.unbindingUserIds == null) {
            this.unbindingUserIds = new HashSet<>(userIds);
        } else {
            CollectionUtils.addAll(this.unbindingUserIds, userIds);
        }
    }

    /**
     * Admin ids use the same rules; an id already present is stored once.
     */
    @Override
    public void addBindingAdminId(long adminId) {
        if (this.bindingAdminIds == null) {
            this.bindingAdminIds = new HashSet<>();
        }
        if (adminId > 0) {
            this.bindingAdminIds.add(adminId);
        }
    }

    /**
     * Same filtering as the other collection adders: a null collection is ignored, nulls inside
     * are dropped, and an empty result leaves the field as it was.
     */
    @Override
    public void addBindingAdmins(Collection<Long> adminIds) {
        if (adminIds == null) {
            return;
        }
        adminIds = adminIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (adminIds.isEmpty()) {
            return;
        }
        if (this.bindingAdminIds == null) {
            this.bindingAdminIds = new HashSet<>(adminIds);
        } else {
            CollectionUtils.addAll(this.bindingAdminIds, adminIds);
        }
    }

    /**
     * Admins to unbind follow the same lazy creation and positive-id check.
     */
    @Override
    public void addUnbindingAdminId(long adminId) {
        if (this.unbindingAdminIds == null) {
            this.unbindingAdminIds = new HashSet<>();
        }
        if (adminId > 0) {
            this.unbindingAdminIds.add(adminId);
        }
    }

    @Override
    public void addUnbindingAdminIds(Collection<Long> adminIds) {
        if (adminIds == null) {
            return;
        }
        adminIds = adminIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (adminIds.isEmpty()) {
            return;
        }
        if (this.unbindingAdminIds == null) {
            this.unbindingAdminIds = new HashSet<>(adminIds);
        } else {
            CollectionUtils.addAll(this.unbindingAdminIds, adminIds);
        }
    }

    /**
     * Relation collections are added as given: null elements inside a non-empty collection are
     * kept, and duplicates are found through RoleOrgRel equals and hashCode, so two equal rel
     * objects are stored once. Null or empty input returns without creating the set.
     */
    @Override
    public void addInsertingRoleRels(Collection<RoleOrgRel> rels) {
        if (rels == null || rels.isEmpty()) {
            return;
        }

        if (this.insertingRoleRels == null) {
            this.insertingRoleRels = new HashSet<>();
        }
        this.insertingRoleRels.addAll(rels);
    }

    /**
     * Same rules as addInsertingRoleRels, for role relations to delete.
     */
    @Override
    public void addDeletingRoleRels(Collection<RoleOrgRel> rels) {
        if (rels == null || rels.isEmpty()) {
            return;
        }

        if (this.deletingRoleRels == null) {
            this.deletingRoleRels = new HashSet<>();
        }
        this.deletingRoleRels.addAll(rels);
    }

    /**
     * Same rules as the role relation adders, with duplicates decided by OrgUserRel equals and
     * hashCode.
     */
    @Override
    public void addSavingUserRels(Collection<OrgUserRel> rels) {
        if (rels == null || rels.isEmpty()) {
            return;
        }

        if (this.savingUserRels == null) {
            this.savingUserRels = new HashSet<>();
        }
        this.savingUserRels.addAll(rels);
    }

    /**
     * Single-rel counterpart of addSavingUserRels with no Override, so it is reachable only
     * through this class; a null rel is ignored and the first rel creates the set.
     */
    public void addSavingUserRel(OrgUserRel rel) {
        if (rel == null) {
            return;
        }
        if (this.savingUserRels == null) {
            this.savingUserRels = Stream.of(rel).collect(Collectors.toSet());
        } else {
            this.savingUserRels.add(rel);
        }
    }

    /**
     * Same rules as addSavingUserRels, for user relations to delete.
     */
    @Override
    public void addDeletingUserRels(Collection<OrgUserRel> rels) {
        if (rels == null || rels.isEmpty()) {
            return;
        }

        if (this.deletingUserRels == null) {
            this.deletingUserRels = new HashSet<>();
        }
        this.deletingUserRels.addAll(rels);
    }

    /**
     * Prints own and inherited flags and ids only; the request, the entities and every collection
     * and map are left out, so the output stays short and no entity's toString is called.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PersistenceOrgContext{");
        sb.append("isNewOrg=").append(isNewOrg);
        sb.append(", isNewCompany=").append(isNewCompany);
        sb.append(", isOverwriteSecondaryCompany=").append(isOverwriteSecondaryCompany);
        sb.append(", orgId=").append(orgId);
        sb.append(", companyId=").append(companyId);
        sb.append(", orgTypeStr=").append(orgTypeStr);
        sb.append(", returnNow=").append(returnNow);
        // tenantId through isOverwrite come from AbstractPersistenceOrgContext and are read as
        // fields, so they must stay accessible to this class there.
        sb.append(", tenantId=").append(tenantId);
        sb.append(", parentId=").append(parentId);
        sb.append(", modules=").append(modules);
        sb.append(", isRoleOverwrite=").append(isRoleOverwrite);
        sb.append(", isUserOverwrite=").append(isUserOverwrite);
        sb.append(", isMergeCompany=").append(isMergeCompany);
        sb.append(", isOrgCascade=").append(isOrgCascade);
        sb.append(", withApplication=").append(withApplication);
        sb.append(", allowUseExistCompany=").append(allowUseExistCompany);
        sb.append(", allowChangeTenant=").append(allowChangeTenant);
        sb.append(", uniqueCompany=").append(uniqueCompany);
        sb.append(", isTenantAdminOverwrite=").append(isTenantAdminOverwrite);
        sb.append(", isOrgAdminOverwrite=").append(isOrgAdminOverwrite);
        sb.append(", orgAdminLimit=").append(orgAdminLimit);
        sb.append(", transactionCommitted=").append(transactionCommitted);
        sb.append(", preProcessed=").append(preProcessed);
        sb.append(", strict=").append(strict);
        sb.append(", isOverwrite=").append(isOverwrite);
        sb.append('}');
        return sb.toString();
    }

    /**
     * String constants naming each own field of this class, for code that refers to properties by
     * name; each value equals its field name, so renaming a field means changing its constant too.
     * Inherited fields have no constant here.
     */
    public static final class Fields {
        public static final String isNewOrg = "isNewOrg";
        public static final String isNewCompany = "isNewCompany";
        public static final String isOverwriteSecondaryCompany = "isOverwriteSecondaryCompany";
        public static final String orgRequest = "orgRequest";
        public static final String orgId = "orgId";
        public static final String org = "org";
        public static final String companyId = "companyId";
        public static final String company = "company";
        public static final String orgTypeStr = "orgTypeStr";
        public static final String returnNow = "returnNow";

        public static final String existUserRels = "existUserRels";
        public static final String existRoleRels = "existRoleRels";

        public static final String bindingRoleIds = "bindingRoleIds";

        public static final String unbindingRoleIds = "unbindingRoleIds";

        public static final String bindingUserIds = "bindingUserIds";

        public static final String unbindingUserIds = "unbindingUserIds";

        public static final String bindingAdminIds = "bindingAdminIds";

        public static final String unbindingAdminIds = "unbindingAdminIds";

        public static final String finalBoundUserIdAndRelTypes = "finalBoundUserIdAndRelTypes";

        public static final String savingUserRels = "savingUserRels";

        public static final String deletingUserRels = "deletingUserRels";

        public static final String existAdminRels = "existAdminRels";

        public static final String insertingRoleRels = "insertingRoleRels";

        public static final String deletingRoleRels = "deletingRoleRels";

        /**
         * The private constructor keeps this constant holder from being instantiated.
         */
        private Fields() {
        }
    }
}
