/*
 * Defines the request bodies of the role jobs: creation in plain, graded and org-scoped forms,
 * updates, binding users, orgs and resourcesets, import and export, and a wide query. Create
 * embeds BindResourceSets and ResourcesetModel's BindResources, so one call can create a role and
 * bind it. Save adds an id and service package ids to Create, and both Update and OrgRoleSave
 * extend Save. PreRoleQuery extends Query with a role name. All are Lombok beans, so unset boxed
 * fields are null.
 */
package com.calnelor.api.model;

import com.calnelor.entity.Role;
import java.util.List;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the role jobs.
 */
public class RoleModel {

    public static class Request {

        @Data
        public static class BaseCreate {
            private Integer type;
            private String roleCode;
        }

        @Data
        public static class BindOrgs {
            private Set<Long> orgIds;
        }

        @Data
        public static class BindResourceSet {
            private Long tenantId;
            private String roleCode;
            private String msg;
            private Boolean result;
            private Long resourceSetId;
        }

        @Data
        public static class BindResourceSets {
            private List<Long> resourcesetIds;
            /**
             * Primitive, so a body that leaves overwrite out binds as false.
             */
            private boolean overwrite;
        }

        @Data
        public static class BindUsers {
            private List<Long> userIds;
            private boolean overwrite;
        }

        @Data
        public static class Create {
            private String roleCode;
            private String roleName;
            private Long tenantId;
            private BindResourceSets bindResourceSets;
            /**
             * Typed from ResourcesetModel, so a change there also changes what a role create
             * accepts.
             */
            private ResourcesetModel.Request.BindResources bindResources;
            private Integer type;
            private Integer status;
            private String roleDesc;
        }

        @Data
        public static class Export {
            private String[] sheets;
        }

        @Data
        public static class GradingRoleCreate {
            private Integer type;
            /**
             * Copied onto the role (GradingRoleService.create); a role without resourcesets is
             * created disabled whatever is sent.
             */
            private Integer status;
            private Long tenantId;
            private String roleCode;
            private String roleName;
            private String roleDesc;
            /**
             * Both id fields are sets, so duplicate ids sent in the body collapse to one entry.
             */
            private Set<Long> resourcesetIds;
            private Set<Long> orgIds;
        }

        @Data
        public static class OrgRoleCreate {
            private Long tenantId;
            private Integer type;
            private String roleCode;
            private String roleName;
            private String roleDesc;
            private Integer status;
            private Long fromRoleId;
            private Long orgId;
        }

        /**
         * With callSuper = true, two OrgRoleSave objects are equal only when all of Save's fields
         * and orgStructId match.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class OrgRoleSave extends Save {
            private Long orgStructId;
        }

        @Data
        public static class OrgRoleUpdate {
            private String roleName;
            private String roleDesc;
            private Integer status;
            private Long orgId;
        }

        @Data
        public static class PreCreate {
        }

        /**
         * Query.builder() still builds a plain Query, not a PreRoleQuery, so roleName can only be
         * set through its setter.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class PreRoleQuery extends Query {
            private String roleName;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private Long tenantId;
            private Long noneId;
            /**
             * Primitive, so it reads false unless it is set, while the Boolean flags below read
             * null when unset.
             */
            private boolean tupleSelection;
            private Long userId;
            private Integer status;
            private Long id;
            private Set<String> attributes;
            private Integer type;
            private Boolean groupByRole;
            private Boolean byOrgCode;
            private Long orgId;
            private Boolean byTenantCode;
            private Boolean excludeBoundCurrent;
            private Set<Integer> types;
            private String roleCode;
            private String roleNameEquals;
            private Long roleId;
            private Set<Long> ids;
            private Set<String> roleCodes;
            private Long fromRoleId;
        }

        @Data
        public static class RoleImportExcel {
            /**
             * Both fields are raw strings, and nothing here parses or splits them.
             */
            private String roles;
            private String account;
        }

        /**
         * Adds an id to Create, so Update, which extends Save with no fields of its own, carries
         * the same id.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Save extends Create {
            private List<Long> servicePackageIds;
            private Long id;
        }

        @Data
        public static class UnbindUsers {
            private Set<Long> userIds;
        }

        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Update extends Save {
        }
    }
}
