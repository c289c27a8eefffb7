/*
 * Collects the request and response shapes of the user routes: the top-level bean of user fields,
 * Request bodies for saving, batch import and sync, org and role binding, privilege copying and
 * querying, and Response results for batch and binding jobs. Query is the only class with logic:
 * its add-methods record an already loaded entity in loadedEntityMap and copy that entity's id
 * into the matching filter field. Flags come in two styles: primitive booleans that default to
 * false, and Boolean wrappers that can be null.
 */
package com.calnelor.api.model;

import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the user jobs.
 */
@Data
public class UserModel {
    private Long createUserId;
    private Date createTime;
    private Long updateUserId;
    private Date updateTime;
    private Long externalId;
    private Long userId;
    private String userName;
    private String email;
    private String gender;
    private String idNumber;
    private String mobilePhone;
    private Integer status;

    @Data
    public static class BatchSave {
        private String userNumber;
        private String password;
        private String userEmailAddr;
        private Long tenantId;
        private String userCode;
        private Long accountId;
    }

    @Data
    public static class Export {
        private List<Long> userIds;
    }

    public static class Request {

        /**
         * The primitive flags read false when omitted, but isStrict is a Boolean and stays null,
         * so readers must handle null separately; accountUpdateIgnoreProperties is a Set, so a
         * name listed twice counts once.
         */
        @Data
        public static class BatchImport {
            private boolean roleOverwrite;
            private boolean orgOverwrite;
            private boolean tagOverwrite;
            private boolean appOverwrite;
            private boolean overwrite;
            private boolean mergeAccount;
            private Boolean isStrict;
            private List<Save> models;
            private Set<String> accountUpdateIgnoreProperties;
        }

        /**
         * The all-args constructor takes userId, success, message and userNumber in field order,
         * so reordering the fields changes that constructor for every caller.
         */
        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class BatchSaveVo {
            private Long userId;
            private boolean success;
            private String message;
            private String userNumber;
        }

        @Data
        public static class BatchSync {
            private List<StandardCreate> users;
            private boolean enableSendMsg;
            private boolean changePasswordFlag;
            private boolean mergeAccount;
            private boolean randomPassword;
            private boolean orgOverwrite;
            private boolean roleOverwrite;
            private boolean strict;
            private boolean tagOverwrite;
            private List<String> accountUpdateIgnoreProperties;
            private AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo;
            @NotNull(message = "租户ID不能为空")
            private Long tenantId;
        }

        /**
         * Mixes key fields (account, tenantId, orgCode) with result and msg in one bean; result is
         * a Boolean, so it reads null until assigned, not false.
         */
        @Data
        public static class BindOrg {
            private String account;
            private Boolean result;
            private String msg;
            private Long tenantId;
            private String orgCode;
        }

        @Data
        public static class BindOrgs {
            @NotNull(message = "组织ID不能为空")
            private Set<Long> orgIds;
            private String modules;
            private boolean overwrite;
        }

        /**
         * Same layout as BindOrg, with roleCode in place of orgCode.
         */
        @Data
        public static class BindRole {
            private String account;
            private Boolean result;
            private String msg;
            private Long tenantId;
            private String roleCode;
        }

        @Data
        public static class BindRoles {
            @NotNull(message = "角色ID不能为空")
            private Set<Long> roleIds;
            private boolean overwrite;
        }

        @Data
        public static class CancelOrgAdmin {
            private List<Long> userIdList;
        }

        /**
         * toUserIds must be non-null but may be empty or repeat an id, since it is a List;
         * fromUserId has no constraint, and each primitive flag reads false unless sent as true.
         */
        @Data
        public static class CopyPrivilege {
            private Long fromUserId;
            @NotNull(message = "受让人ID不能为空")
            private List<Long> toUserIds;
            private boolean withRole;
            private boolean withOrg;
            private boolean withBusiness;
            private boolean disableFromUser;
        }

        /** A user registered with a new account (AccountController.register). */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Create extends Save {
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long orgId;
            private boolean roleOrgNameLazyLoad;
            private Set<String> attributes;
            private Long tenantId;
            private boolean detail;
            private Boolean isTenantAdmin;
            private Map<String, Object> loadedEntityMap;
            private String tenantCode;
            private Integer status;
            private String tenantName;
            private String userCode;
            private Long userId;
            private String accountName;
            private Boolean findOne;
            private Boolean byTenantCode;
            private Boolean byOrgCode;
            private Boolean includeIndependents;
            private Boolean withSpecificOrgAdmin;
            private List<String> sheets;
            private Long roleId;
            private Boolean byRoleCode;
            /**
             * userIds holds ids as one String and userIdSet as a Set<Long>; they are separate
             * fields, and nothing here keeps them in step.
             */
            private String userIds;
            private Set<Long> userIdSet;
            private Long accountId;
            private Set<Long> tenantIds;
            private Long noneId;
            private Set<Long> accountIds;
            private String userName;
            private String accountEmail;
            private String accountTelPhone;
            private String accountUsername;
            /** Entities already loaded by the caller, by name ("tenant", "company", "account"), so the query does not load them again. */
            public void addTenant(Tenant tenant) {
                // Creating the map lazily lets either add-method be called first; put writes into
                // whatever map the field already holds, so a map passed in through the builder or
                // setter is changed in place and must accept put.
                if (this.loadedEntityMap == null) {
                    this.loadedEntityMap = new java.util.HashMap<>();
                }
                // A null tenant is still stored under "tenant" (HashMap allows null values) while
                // tenantId keeps its old value; a second call replaces the earlier entry.
                this.loadedEntityMap.put("tenant", tenant);
                // the query is then scoped to that tenant (the tenant routes pass their tenant this way)
                if (tenant != null) {
                    this.tenantId = tenant.getTenantId();
                }
            }
            /**
             * Mirrors addTenant under the key "account": an account whose getAccountId() returns 7
             * is stored and sets accountId to 7, while a null account stores a null entry and
             * leaves accountId unchanged.
             */
            public void addAccount(Account account) {
                if (this.loadedEntityMap == null) {
                    this.loadedEntityMap = new java.util.HashMap<>();
                }
                this.loadedEntityMap.put("account", account);
                if (account != null) {
                    this.accountId = account.getAccountId();
                }
            }
        }

        /**
         * Lombok generates getIsStrict()-style getters and setIsStrict-style setters for these
         * Boolean fields; the hand-written isX() methods below are separate methods alongside
         * them, not replacements.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Save {
            private String userCode;
            private String modules;
            private Set<Long> orgIds;
            private AccountModel.Request.Save account;
            private Long userId;
            private Long tenantId;
            private Integer status;
            private String contactAddr;
            private Integer sourceType;
            private Set<String> orgCodes;
            private Boolean isAppOverwrite;
            private Boolean isRoleOverwrite;
            private Boolean isTagOverwrite;
            private Boolean isOrgOverwrite;
            private Boolean isOverwrite;
            private Boolean isMergeAccount;
            private Long accountId;
            private AccountType type;
            private Set<Long> roleIds;
            private Set<String> roleCodes;
            private List<Long> adminOrgIds;
            private Set<String> adminOrgCodes;
            private Map<String, String> tags;
            private String ticketOpeningTerminal;
            private String printingEquipment;
            private String invoiceType;
            /**
             * businessExtensionAttribute is typed Object here but String in StandardCreate, so
             * copying between the two needs a conversion.
             */
            private Object businessExtensionAttribute;
            private Integer userSex;
            private Boolean isStrict;
            private String userEmailAddr;
            private String userIdCard;
            private String userName;
            private String userNumber;
            private String userWorkTel;
            private String userPhone;

            // one property per flag (JSON "isStrict", ...); the is-readers give false where it is not set
            public boolean isStrict() {
                // Boolean.TRUE.equals avoids unboxing, so a null flag gives false instead of a
                // NullPointerException; TRUE gives true and FALSE gives false.
                return Boolean.TRUE.equals(isStrict);
            }

            public boolean isMergeAccount() {
                return Boolean.TRUE.equals(isMergeAccount);
            }

            public boolean isTagOverwrite() {
                return Boolean.TRUE.equals(isTagOverwrite);
            }

            public boolean isAppOverwrite() {
                return Boolean.TRUE.equals(isAppOverwrite);
            }

            /**
             * isOverwrite is read on its own; setting it true does not change what isAppOverwrite,
             * isRoleOverwrite, isTagOverwrite or isOrgOverwrite return.
             */
            public boolean isOverwrite() {
                return Boolean.TRUE.equals(isOverwrite);
            }

            public boolean isRoleOverwrite() {
                return Boolean.TRUE.equals(isRoleOverwrite);
            }

            public boolean isOrgOverwrite() {
                return Boolean.TRUE.equals(isOrgOverwrite);
            }
        }

        @Data
        public static class SetOrgAdmin {
            private List<Long> userIdList;
        }

        /**
         * A reduced form of Save with no org, role, tag or overwrite fields, though it still nests
         * an AccountModel.Request.Save.
         */
        @Data
        public static class SimpleSave {
            private Long tenantId;
            private String userCode;
            private String userName;
            private String userNumber;
            private String userPhone;
            private Integer userSex;
            private String userEmailAddr;
            private String userIdCard;
            private String userWorkTel;
            private String contactAddr;
            private Integer status;
            private AccountModel.Request.Save account;
        }

        /**
         * The element type of BatchSync.users; it has email and phone where Save has userEmailAddr
         * and userPhone, and accountType where Save has type, so mapping between them goes field
         * by field.
         */
        @Data
        public static class StandardCreate {
            private Long userId;
            private String userCode;
            private Integer status;
            private Set<Long> orgIds;
            private Set<String> orgCodes;
            private Set<Long> roleIds;
            private Set<String> roleCodes;
            private String email;
            private String invoiceType;
            private String contactAddr;
            private String userIdCard;
            private String userName;
            private String userNumber;
            private Integer userSex;
            private String userWorkTel;
            private String phone;
            private String ticketOpeningTerminal;
            private String printingEquipment;
            private String businessExtensionAttribute;
            private AccountType accountType;
            private String password;
        }

        @Data
        public static class UnbindOrgs {
            @NotNull(message = "组织ID不能为空")
            private Set<Long> orgIds;
            private String modules;
        }

        @Data
        public static class UnbindRoles {
            private Set<Long> roleIds;
        }

        @Data
        public static class UserImportExcel {
            private String invoiceType;
            @NotBlank(message = "开票终端不能为空")
            private String ticketOpeningTerminal;
            private String status;
            private String userOrgs;
            private String userPhone;
            @NotBlank(message = "账号不能为空")
            private String accountNum;
            private String password;
            private String changePasswordFlag;
            @NotBlank(message = "性别不能为空")
            private String userSex;
            private String userName;
            private String userCode;
            private String userNumber;
            private String userIdCard;
            private String userWorkTel;
            private String contactAddr;
        }
    }

    public static class Response {

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class BatchCreateResult<U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> {
            private Long tenantId;
            private Map<Long, User> userResultMap;
        }

        /**
         * Generic over userInfo, so one result class serves different user payloads next to its
         * code and message.
         */
        @Data
        public static class BatchSyncResult<T> {
            private String code;
            private String message;
            private T userInfo;
        }

        /**
         * Splits org ids into four sets along the permission/noPermission and bind/unBind axes;
         * nothing here stops an id from appearing in more than one set.
         */
        @Data
        public static class BindOrgsResult {
            private Set<Long> permissionBind;
            private Set<Long> noPermissionBind;
            private Set<Long> permissionUnBind;
            private Set<Long> noPermissionUnBind;
        }
    }
}
