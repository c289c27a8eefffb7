/*
 * Defines the tenant requests and the result of creating a tenant. Save gathers a tenant's fields
 * together with its extensions, tags, service packages, company and first user. Create extends
 * Save and marks the tenant code and name @NotBlank through overridden getters. CreateResult is
 * generic over the tenant, org, company, user, role and account types, so one result shape serves
 * their concrete types, and it gathers orgs one at a time through addOrg.
 */
package com.calnelor.api.model;

import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.tenant.TenantExtensionDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import java.util.List;
import java.util.Set;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the tenant jobs.
 */
public class TenantModel {

    public static class Request {

        @Data
        public static class ChangePackageStatus {
            @NotEmpty(message = "服务包ID不能为空")
            private List<Long> packageIds;
            @NotNull(message = "状态不能为空")
            private Integer status;
            /**
             * No constraint, so comments may be null or of any length.
             */
            private List<String> comments;
        }

        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Create extends Save {

            // a new tenant needs the code and the name that tenants are found by; an update (Save) may leave them out
            @NotBlank(message = "租户编码不能为空")
            @Override
            public String getTenantCode() {
                // Returns Save's value unchanged; the override adds only @NotBlank, which rejects
                // null, empty and whitespace-only codes.
                return super.getTenantCode();
            }

            @NotBlank(message = "租户名称不能为空")
            @Override
            public String getTenantName() {
                return super.getTenantName();
            }
        }

        @Data
        public static class Extension {
            private String extensionKey;
            private String extensionValue;
        }

        @Data
        public static class Policies {
            private List<Policy> policies;
            /**
             * Primitive, so a body that leaves overwrite out binds as false.
             */
            private boolean overwrite;
        }

        @Data
        public static class Policy {
            private String name;
            private String policy;
        }

        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private String withExtendParams;
            private String tenantCode;
            private String tenantNameEqual;
            private Integer status;
            private Long[] tenantIds;
            private String[] sheets;
            private Long noneId;
            private Long companyId;
            private Long tenantId;
            private String tenantName;
            /** tenants whose admin (a user holding role 1) signs in with this account */
            private Long adminAccountId;
        }

        /**
         * Adds no fields, and with callSuper = true its equality is exactly that of
         * TenantServiceRelModel.Request.Query.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class QueryTenantService extends TenantServiceRelModel.Request.Query {
        }

        @Data
        public static class Save {
            private List<Extension> extensions;
            private boolean overwrite;
            private List<Long> tagIds;
            private Long tenantId;
            /**
             * The nested company and user bodies let one save also carry the tenant's company and
             * user.
             */
            private CompanyModel.Request.Save company;
            private String tenantCode;
            private String tenantName;
            private String tenantDesc;
            private Integer status;
            private UserModel.Request.Save user;
            /**
             * Packages can be named by id or by code; both are sets, so duplicates collapse.
             */
            private Set<Long> packageIds;
            private Set<String> packageCodes;
        }

        @Data
        public static class ServicePackageList {
            @NotNull(message = "服务包ID不能为空")
            private List<Long> packageIds;
        }

        @Data
        public static class TenantBindPackages {
            private List<Long> packageIds;
            private List<String> packageCodes;
        }
    }

    public static class Response {

        @Data
        public static class CreateResult<T extends TenantDto, O extends OrgDto<O>, C extends CompanyDto<O>, U extends UserDto<O, R, A>, R extends RoleDto, A extends AccountDto> {
            private Tenant tenant;
            private List<TenantExtensionModel.Response> extensions;
            private U user;
            private A account;
            private Set<O> orgs;
            private C company;

            /**
             * Starts a HashSet when orgs is null, so orgs stays null until an org is added or set;
             * a set drops an org equal to one it already holds.
             */
            public void addOrg(O org) {
                if (this.orgs == null) {
                    this.orgs = new java.util.HashSet<>();
                }
                this.orgs.add(org);
            }
        }
    }
}
