/*
 * Creates or updates one organization node for a tenant, together with its company, its user links
 * and its role links. All state lives in a PersistenceOrgContext that each method reads and fills.
 * Preprocessing resolves the tenant, the existing org and company, the parent and the filtered
 * bind and unbind id sets, and it loads the existing relations. saveBasicOrg then persists the
 * OrgStruct, and saveCompany or applyCompany handles the company according to withApplication. The
 * bind and unbind methods only compute relation sets in the context; finalSaveContext writes those
 * sets. Every public step checks isReturnNow: a failed check throws IllegalArgumentException in
 * strict mode and otherwise sets returnNow, so later steps do nothing.
 */
package com.calnelor.business.org.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.org.context.AbstractPersistenceOrgContext;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.tenant.service.OrgExtensionService;
import com.calnelor.business.tenant.service.OrgTypeService;
import com.calnelor.context.OrgScopeService;
import com.calnelor.dao.CompanyApplyDao;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleOrgRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.org.OrgExtensionDto;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgStruct_;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.event.model.AutoBindOrgsUserEvent;
import com.calnelor.query.CompanyQueryHelper;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.OrgUtils;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring bean with constructor-injected collaborators. The event publisher arrives later, through
 * the ApplicationEventPublisherAware callback, and finalSaveContext is the only method that uses
 * it.
 */
@Service
public class PersistenceOrgService implements ApplicationEventPublisherAware {
    private static final Logger log = LoggerFactory.getLogger(PersistenceOrgService.class);

    /**
     * Properties that saveBasicOrg never copies from the request onto the entity. Because of this,
     * the id, the struct type, the relation collections, the company numbers and the audit fields
     * of an existing OrgStruct keep their stored values.
     */
    private static final Set<String> ORG_COPY_IGNORE_PROPERTIES;

    static {
        ORG_COPY_IGNORE_PROPERTIES = Stream.of("orgId",
                "orgStructType",
                "orgUserRels",
                "orgCompanyNos",
                "roleOrgRels",
                "createrId", "createrName", "createTime",
                "updaterId", "updaterName", "updateTime")
                .collect(Collectors.toSet());
    }

    private final OrgStructDao orgStructDao;

    private final CompanyDao companyDao;

    private final RoleOrgRelDao roleOrgRelDao;

    private final OrgUserRelDao orgUserRelDao;

    private final TenantDao tenantDao;

    private final TenantPolicyDao tenantPolicyDao;

    private final CompanyApplyDao companyApplyDao;

    private final CompanyService companyService;

    private final CompanyApplyService companyApplyService;

    private final OrgScopeService orgScopeService;

    private final OrgTypeService orgTypeService;

    private final OrgExtensionService orgExtensionService;

    private final UserDao userDao;

    private final RoleDao roleDao;

    private final Validator validator;

    /**
     * Not final, because Spring sets it through setApplicationEventPublisher after construction
     * rather than through the constructor.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    public PersistenceOrgService(OrgStructDao orgStructDao,
                                 CompanyDao companyDao,
                                 RoleOrgRelDao roleOrgRelDao,
                                 OrgUserRelDao orgUserRelDao,
                                 TenantDao tenantDao,
                                 TenantPolicyDao tenantPolicyDao,
                                 CompanyApplyDao companyApplyDao,
                                 CompanyService companyService,
                                 CompanyApplyService companyApplyService,
                                 OrgScopeService orgScopeService,
                                 OrgTypeService orgTypeService,
                                 OrgExtensionService orgExtensionService,
                                 UserDao userDao,
                                 RoleDao roleDao,
                                 Validator validator) {
        this.orgStructDao = orgStructDao;
        this.companyDao = companyDao;
        this.roleOrgRelDao = roleOrgRelDao;
        this.orgUserRelDao = orgUserRelDao;
        this.tenantDao = tenantDao;
        this.tenantPolicyDao = tenantPolicyDao;
        this.companyApplyDao = companyApplyDao;
        this.companyService = companyService;
        this.companyApplyService = companyApplyService;
        this.orgScopeService = orgScopeService;
        this.orgTypeService = orgTypeService;
        this.orgExtensionService = orgExtensionService;
        this.userDao = userDao;
        this.roleDao = roleDao;
        this.validator = validator;
    }

    @Override
    public void setApplicationEventPublisher(@NotNull ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Common entry point for any context type. A PersistenceOrgContext first gets the full
     * resolution in preProcessContext. After that, a positive tenant id causes the tenant entity
     * to be loaded if it is missing, and orgScopeService then filters the modules. The
     * preProcessed flag is set only at the end, so a second call returns at once and repeats no
     * lookups.
     */
    @SuppressWarnings("unchecked")
    public <C extends AbstractPersistenceOrgContext> void preProcess(C context) {
        log.debug("preProcess.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.isPreProcessed()) {
            log.debug("context.isPreProcessed, return");
            return;
        }

        Assert.notNull(context, "context must not be null");
        if (context instanceof PersistenceOrgContext) {
            preProcessContext((PersistenceOrgContext) context);
        }

        Long tenantId = context.getTenantId();
        Tenant tenant = context.getTenant();

        // A null or non-positive tenant id skips both the tenant load and the module filtering;
        // only the preProcessed flag is set.
        if (tenantId != null && tenantId > 0L) {
            if (tenant == null) {
                // A tenant id with no matching row throws here whether or not the context is
                // strict.
                tenant = tenantDao.findById(tenantId)
                        .orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + tenantId + ")"));
                context.setTenant(tenant);
            }
            orgScopeService.filterOrgModules(context);
        }
        context.setPreProcessed(Boolean.TRUE);
    }

    /**
     * Runs bean validation on the request with the OnCreate or OnUpdate group, chosen by isNewOrg.
     * The flag must therefore be settled before this call. Violations are joined as property path
     * plus message, separated by commas.
     */
    private void validate(PersistenceOrgContext context) {
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }
        Set<ConstraintViolation<OrgModel.Request.Save>> orgViolations;
        if (context.isNewOrg()) {
            orgViolations = this.validator.validate(orgRequest, ValidationGroup.OnCreate.class);
        } else {
            orgViolations = this.validator.validate(orgRequest, ValidationGroup.OnUpdate.class);
        }
        // A non-strict failure only sets returnNow. The caller has to check that flag, because
        // this method returns normally.
        if (!orgViolations.isEmpty()) {
            String errorMsgs = orgViolations.stream()
                    .map(violation -> violation.getPropertyPath() + violation.getMessage()).collect(Collectors.joining(","));
            log.info(errorMsgs);
            if (context.getStrict()) {
                throw new IllegalArgumentException(errorMsgs);
            }
            context.setReturnNow(Boolean.TRUE);
        } else if (orgRequest.getOrgType() != null && OrgType.COMPANY.equalsType(orgRequest.getOrgType())) {
            if (orgRequest.getCompany() == null) {
                String message = "company对象不能为空";
                log.info(message);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                // In non-strict mode, a company-type request without a company object is
                // downgraded to the NORMAL type and processing continues. Unlike the other
                // failures here, returnNow is not set.
                orgRequest.setOrgType(OrgType.NORMAL.getValueStr());
            } else {
                // The nested company request is validated with the same create or update group as
                // the org.
                Set<ConstraintViolation<CompanyModel.Request.Save>> companyViolations;
                if (context.isNewOrg()) {
                    companyViolations = this.validator.validate(orgRequest.getCompany(), ValidationGroup.OnCreate.class);
                } else {
                    companyViolations = this.validator.validate(orgRequest.getCompany(), ValidationGroup.OnUpdate.class);
                }
                if (!companyViolations.isEmpty()) {
                    String errorMsgs = companyViolations.stream()
                            .map(violation -> violation.getPropertyPath() + violation.getMessage())
                            .collect(Collectors.joining(","));
                    log.info(errorMsgs);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(errorMsgs);
                    }
                    context.setReturnNow(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Resolves everything the save steps need, in this order: overwrite flags, tenant, request
     * flags, known org, validation, company, org lookup, application policy, user and role id
     * filtering, existing relations, org type, and parent. Any step that sets returnNow ends the
     * method early. Because of the early return on isPreProcessed, contexts already handled by
     * preProcess are skipped.
     */
    private void preProcessContext(PersistenceOrgContext context) {
        log.debug("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.isPreProcessed()) {
            return;
        }
        if (context.isReturnNow()) {
            return;
        }

        // setOverwrite runs first, so the request's overwrite and application flags fill the
        // context before the request flags below are copied.
        setOverwrite(context);

        OrgModel.Request.Save orgRequest = context.getOrgRequest();

        Long tenantId = context.getTenantId();
        Tenant tenant = context.getTenant();

        // A tenant entity already on the context takes precedence over a different tenant id on
        // the context.
        if (tenant != null && ObjectUtils.notEqual(tenantId, tenant.getTenantId())) {
            tenantId = tenant.getTenantId();
            context.setTenantId(tenantId);
        }

        String orgCode = null;
        String taxNum = null;
        if (orgRequest != null) {
            // Only a positive tenant id in the request is considered. If the context also has a
            // tenant id and the two differ, this throws even in non-strict mode.
            if (orgRequest.getTenantId() != null && orgRequest.getTenantId() > 0L) {
                if (context.getTenantId() != null && !Objects.equals(context.getTenantId(), orgRequest.getTenantId())) {
                    String message = "组织报文中的租户(" + orgRequest.getTenantId() + ")和上下文的租户("
                            + context.getTenantId() + ")不一致";
                    log.warn(message);
                    throw new IllegalArgumentException(message);
                }
                tenantId = orgRequest.getTenantId();
            }
            // A positive org id in the request replaces any org id already on the context.
            if (orgRequest.getOrgId() != null && orgRequest.getOrgId() > 0L) {
                context.setOrgId(orgRequest.getOrgId());
            }
            if (orgRequest.getUniqueCompany() != null) {
                context.setUniqueCompany(orgRequest.getUniqueCompany());
            }
            if (orgRequest.getWithApplication() != null) {
                context.setWithApplication(orgRequest.getWithApplication());
            }
            if (orgRequest.getIsStrict() != null) {
                context.setStrict(orgRequest.getIsStrict());
            }
            if (orgRequest.getIsAutoBindParentOrgUsers() != null) {
                context.setAutoBindParentOrgUsers(orgRequest.getIsAutoBindParentOrgUsers());
            }
            //组织类型
            if (StringUtils.isNotBlank(orgRequest.getOrgType())) {
                context.setOrgTypeStr(orgRequest.getOrgType());
            }
            orgCode = orgRequest.getOrgCode();

            CompanyModel.Request.Save companyRequest = orgRequest.getCompany();
            if (companyRequest != null) {
                if (companyRequest.getCompanyId() != null && companyRequest.getCompanyId() > 0L) {
                    context.setCompanyId(companyRequest.getCompanyId());
                }
                taxNum = companyRequest.getTaxNum();
                // A blank org name is filled with the company name, so name validation can pass
                // for a company-only request.
                if (StringUtils.isBlank(orgRequest.getOrgName())) {
                    orgRequest.setOrgName(companyRequest.getCompanyName());
                }
            }
        }

        // The tenant id can come from the tenant entity, the context or the request. If none of
        // them supplies it, Assert throws IllegalArgumentException.
        Assert.notNull(tenantId, "租户id(" + tenantId + ")不能为空");

        context.setTenantId(tenantId);

        Optional<Long> orgIdOptional = Optional.ofNullable(context.getOrgId());
        OrgStruct org = context.getOrg();
        // An org entity already on the context marks the request as an update. Its id and type are
        // used only where the context has none.
        if (org != null) {
            context.setNewOrg(Boolean.FALSE);
            if (!orgIdOptional.isPresent()) {
                orgIdOptional = Optional.ofNullable(org.getOrgId());
                context.setOrgId(org.getOrgId());
            }
            if (context.getOrgTypeStr() == null) {
                context.setOrgTypeStr(org.getOrgType());
            }
        }

        // Validation runs before the org lookup below, so an org found there by code or company is
        // validated with the newOrg value the context had before that lookup.
        validate(context);
        if (context.isReturnNow()) {
            return;
        }

        Long companyId = context.getCompanyId();
        // Only one criterion goes into the company query, and the company id wins over the tax
        // number. For example, company id 5 together with tax number "X" queries company id 5
        // only.
        boolean okWithFindCompany = (companyId != null && companyId > 0L) || StringUtils.isNotBlank(taxNum);
        Company company = context.getCompany();
        if (company == null && okWithFindCompany) {
            CompanyModel.Request.Query.QueryBuilder companyQueryBuilder = CompanyModel.Request.Query.builder();
            if (companyId != null && companyId > 0L) {
                companyQueryBuilder = companyQueryBuilder.companyId(companyId);
            } else if (StringUtils.isNotBlank(taxNum)) {
                companyQueryBuilder = companyQueryBuilder.taxNum(taxNum);
            }

            CompanyModel.Request.Query companyQuery = companyQueryBuilder.build();
            List<Company> companies = companyDao.findAll(CompanyQueryHelper.querySpecification(companyQuery));
            companies = companies.stream().filter(Objects::nonNull).collect(Collectors.toList());
            // An empty result counts as an error only when both a company id and a tax number were
            // given. With just one of them, company stays null and the context is marked as a new
            // company.
            if (companies.isEmpty()) {
                if (companyId != null && companyId > 0L && StringUtils.isNotBlank(taxNum)) {
                    String message = "错误的公司id:" + companyId + "和税号:" + taxNum;
                    log.info(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    }
                    context.setReturnNow(Boolean.TRUE);
                    return;
                }
            } else {
                if (CollectionUtils.isNotEmpty(companies)) {
                    // More than one matching company is ambiguous and stops processing, or throws
                    // in strict mode.
                    if (companies.size() > 1) {
                        String message = "找到超过一个对应的公司(query:" + companyQuery + ")";
                        log.info(message);
                        if (context.getStrict()) {
                            throw new IllegalArgumentException(message);
                        }
                        context.setReturnNow(Boolean.TRUE);
                        return;
                    }
                    Optional<Company> companyOptional = companies.stream().findFirst();
                    if (companyOptional.isPresent()) {
                        company = companyOptional.get();
                        // The resolved company is attached to an org entity that was supplied with
                        // the context.
                        if (org != null) {
                            org.setCompany(company);
                        }
                    }
                }
                company = companies.stream().findFirst().orElse(null);
            }
        }
        // newCompany tells later steps whether a company row already exists. Once a company is
        // found, its id replaces whatever id the request carried.
        if (company != null) {
            context.setNewCompany(Boolean.FALSE);
            companyId = company.getCompanyId();
            context.setCompany(company);
            context.setCompanyId(companyId);
        } else {
            context.setNewCompany(Boolean.TRUE);
        }

        // The org is looked up only when no entity was supplied and there is an org id, an org
        // code or a resolved company to search by.
        boolean okWithFindOrg = orgIdOptional.isPresent() || StringUtils.isNotBlank(orgCode);

        // This id is captured before the lookup. Later uses of the local orgId therefore do not
        // see an id found by code or company.
        Long orgId = orgIdOptional.orElse(null);
        if (org == null && (okWithFindOrg || (company != null && company.getCompanyId() != null))) {
            Long companyIdQuery = company == null ? null : company.getCompanyId();
            String orgCodeQuery = orgCode;
            Long tenantIdQuery = tenantId;

            // The query always filters by tenant. A positive org id matches that org exactly.
            // Otherwise it matches company id OR org code, or whichever of the two is present. For
            // example, tenant 7 with company 5 and code "A" gives tenantId = 7 AND (companyId = 5
            // OR orgCode = 'A').
            Specification<OrgStruct> orgSpecification = (root, query, builder) -> {

                Predicate predicate = builder.equal(root.get(OrgStruct_.tenantId), tenantIdQuery);
                if (orgId == null || orgId <= 0L) {
                    Predicate predicate1 = null;
                    if (companyIdQuery != null && companyIdQuery > 0L) {
                        predicate1 = builder.equal(root.get(OrgStruct_.companyId), companyIdQuery);
                    }
                    Predicate predicate2 = null;
                    if (StringUtils.isNotBlank(orgCodeQuery)) {
                        predicate2 = builder.equal(root.get(OrgStruct_.orgCode), orgCodeQuery);
                    }
                    if (predicate1 != null && predicate2 != null) {
                        predicate = builder.and(predicate, builder.or(predicate1, predicate2));
                    } else if (predicate1 != null) {
                        predicate = builder.and(predicate, predicate1);
                    } else {
                        predicate = builder.and(predicate, predicate2);
                    }
                } else {
                    predicate = builder.and(predicate, builder.equal(root.get(OrgStruct_.orgId), orgId));
                }
                return predicate;
            };

            // The named entity graph is requested only when the tenant entity is still unknown;
            // further down, the tenant is then read from the found org.
            EntityGraph orgEntityGraph = null;
            if (tenant == null) {
                orgEntityGraph = EntityGraphs.named("Org.graph.tenant");
            }
            List<OrgStruct> orgs;
            if (orgEntityGraph == null) {
                orgs = orgStructDao.findAll(orgSpecification);
            } else {
                orgs = orgStructDao.findAll(orgSpecification, orgEntityGraph);
            }

            if (!orgs.isEmpty()) {
                // More than one candidate stops processing, so the loop below handles exactly one
                // org.
                if (orgs.size() > 1) {
                    String message = "查询到多个组织实体(orgId = " + orgId + ", orgCode = " + orgCode + ", taxNum = " + taxNum + ")";
                    log.warn(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    }
                    context.setReturnNow(Boolean.TRUE);
                    return;
                }
                for (OrgStruct existOrg : orgs) {
                    // Applies only when no org id was given, that is, when the org is addressed by
                    // code or company. A match on the same code is a duplicate-code error. A match
                    // with a different company id is also rejected. A match with the same company
                    // but another code passes both checks and is reused as the org to update.
                    if (null == orgId) {
                        if (StringUtils.isNotBlank(orgCode) && Objects.equals(existOrg.getOrgCode(), orgCode)) {
                            String message = "组织代码已存在, tenantId:" + tenantId + ", orgCode:" + orgCode;
                            log.warn(message);
                            if (context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            }
                            context.setReturnNow(Boolean.TRUE);
                            return;
                        }
                        if (companyId != null && !Objects.equals(existOrg.getCompanyId(), companyId)) {
                            String message = "公司组织已存在, tenantId:" + tenantId + ", companyId:" + companyId;
                            log.warn(message);
                            if (context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            }
                            context.setReturnNow(Boolean.TRUE);
                            return;
                        }
                    }

                    // For a company-type org with a resolved company, that company is attached to
                    // both the org and the context before the loop ends.
                    if (OrgType.COMPANY.equalsType(existOrg.getOrgType()) && okWithFindCompany && company != null) {
                        if (companyId != null && !Objects.equals(company.getCompanyId(), companyId)
                                && !StringUtils.isBlank(taxNum) && !Objects.equals(company.getTaxNum(), taxNum)) {
                            org = existOrg;
                            continue;
                        }
                        org = existOrg;
                        context.setCompanyId(company.getCompanyId());
                        context.setCompany(company);
                        org.setCompany(company);
                        break;
                    }
                    org = existOrg;
                }
                // An org found by lookup turns this request into an update, and its status is set
                // to 1, the value the parent lookup filters on.
                context.setNewOrg(Boolean.FALSE);

                org.setStatus(1);

                context.setOrg(org);
                context.setOrgId(org.getOrgId());
                // An unknown tenant is taken from the found org. Otherwise the known tenant is
                // filled into an org whose tenant reference is empty.
                if (tenant == null) {
                    context.setTenant(org.getTenant());
                    context.setTenantId(org.getTenantId());
                } else {
                    if (org.getTenant() == null) {
                        org.setTenant(tenant);
                    }
                }
            }
        }

        // A createCompanyAudit tenant policy overrides the request: if its first value is "1",
        // withApplication becomes true; any other value makes it false. Without a policy, the
        // request value is used only when the context still has none.
        List<String> tenantPolicies = tenantPolicyDao.findPoliciesByTenantIdAndName(tenantId, "createCompanyAudit");
        if (tenantPolicies.isEmpty()) {
            if (context.getWithApplication() == null && orgRequest != null && orgRequest.getWithApplication() != null) {
                context.setWithApplication(orgRequest.getWithApplication());
            }
        } else {
            String policy = tenantPolicies.stream().findFirst().get();
            boolean withApplication = Objects.equals("1", policy);
            context.setWithApplication(withApplication);
        }

        // All four user id sets are checked against users that exist, in a single query that reads
        // only the id. Each set is then cut down to existing ids. For example, binding {1,2} and
        // unbinding {3}, with found users {1,3}, become binding {1} and unbinding {3}. This query
        // has no tenant filter.
        Set<Long> allValidUserIds = new HashSet<>();
        Set<Long> bindingUserIds = context.getBindingUserIds();
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            allValidUserIds.addAll(bindingUserIds);
        }
        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        if (CollectionUtils.isNotEmpty(unbindingUserIds)) {
            allValidUserIds.addAll(unbindingUserIds);
        }
        Set<Long> bindingAdminIds = context.getBindingAdminIds();
        if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
            allValidUserIds.addAll(bindingAdminIds);
        }
        Set<Long> unbindingAdminIds = context.getUnbindingAdminIds();
        if (CollectionUtils.isNotEmpty(unbindingAdminIds)) {
            allValidUserIds.addAll(unbindingAdminIds);
        }
        if (CollectionUtils.isNotEmpty(allValidUserIds)) {
            List<User> users = userDao.findAttributes(
                    UserModel.Request.Query.builder()
                            .userIdSet(allValidUserIds)
                            .attributes(Stream.of("id").collect(Collectors.toSet()))
                            .build(),
                    Sort.unsorted()
            );
            Set<Long> finalAllValidUserIds = users.stream().map(User::getId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(bindingUserIds)) {
                bindingUserIds = bindingUserIds.stream()
                        .filter(id -> finalAllValidUserIds.stream().anyMatch(validId -> Objects.equals(validId, id)))
                        .collect(Collectors.toSet());
                context.setBindingUserIds(bindingUserIds);
            }
            if (CollectionUtils.isNotEmpty(unbindingUserIds)) {
                unbindingUserIds = unbindingUserIds.stream()
                        .filter(id -> finalAllValidUserIds.stream().anyMatch(validId -> Objects.equals(validId, id)))
                        .collect(Collectors.toSet());
                context.setUnbindingUserIds(unbindingUserIds);
            }
            if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
                bindingAdminIds = bindingAdminIds.stream()
                        .filter(id -> finalAllValidUserIds.stream().anyMatch(validId -> Objects.equals(validId, id)))
                        .collect(Collectors.toSet());
                context.setBindingAdminIds(bindingAdminIds);
            }
            if (CollectionUtils.isNotEmpty(unbindingAdminIds)) {
                unbindingAdminIds = unbindingAdminIds.stream()
                        .filter(id -> finalAllValidUserIds.stream().anyMatch(validId -> Objects.equals(validId, id)))
                        .collect(Collectors.toSet());
                context.setUnbindingAdminIds(unbindingAdminIds);
            }
        }
        // An id in both the binding and the unbinding set is dropped from binding, so unbinding
        // wins. For example, binding {1,2} with unbinding {2} leaves binding {1}.
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            if (CollectionUtils.isNotEmpty(unbindingUserIds)) {
                bindingUserIds = bindingUserIds.stream().filter(Objects::nonNull).filter(id -> CollectionUtils.isEmpty(context.getUnbindingUserIds()) ? Boolean.TRUE : !context.getUnbindingUserIds().contains(id)).collect(Collectors.toSet());
                context.setBindingUserIds(bindingUserIds);
            }
        }
        if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
            if (CollectionUtils.isNotEmpty(unbindingAdminIds)) {
                bindingAdminIds = bindingAdminIds.stream().filter(Objects::nonNull).filter(id -> CollectionUtils.isEmpty(context.getUnbindingAdminIds()) ? Boolean.TRUE : !context.getUnbindingAdminIds().contains(id)).collect(Collectors.toSet());
                context.setBindingAdminIds(bindingAdminIds);

                // This admin limit check is reached only when both admin sets are non-empty. The
                // bind count minus the unbind count is compared with orgAdminLimit. For example,
                // with limit 1, binding {4,5} and unbinding {6}, the result 2 - 1 = 1 passes.
                int bindAdminSize = CollectionUtils.isNotEmpty(bindingAdminIds) ? bindingAdminIds.size() : 0;
                int unbindAdminSize = CollectionUtils.isNotEmpty(unbindingAdminIds) ? unbindingAdminIds.size() : 0;
                if (bindAdminSize - unbindAdminSize > context.getOrgAdminLimit()) {
                    throw new InvalidDataException("当前组织仅允许设置一个管理员");
                }
            }
        }

        // Role ids get the same treatment: they are cut down to roles that exist (again without a
        // tenant filter), and unbinding wins over binding.
        Set<Long> allValidRoleIds = new HashSet<>();
        Set<Long> bindingRoleIds = context.getBindingRoleIds();
        if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
            allValidRoleIds.addAll(bindingRoleIds);
        }
        Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();
        if (CollectionUtils.isNotEmpty(unbindingRoleIds)) {
            allValidRoleIds.addAll(unbindingRoleIds);
        }
        if (CollectionUtils.isNotEmpty(allValidRoleIds)) {
            List<Role> roles = roleDao.findAttributes(
                    RoleModel.Request.Query.builder()
                            .ids(allValidRoleIds)
                            .attributes(Stream.of("id").collect(Collectors.toSet()))
                            .build(),
                    Sort.unsorted()
            );
            Set<Long> finalAllValidRoleIds = roles.stream().map(Role::getId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
                bindingRoleIds = bindingRoleIds.stream()
                        .filter(id -> finalAllValidRoleIds.stream().anyMatch(validId -> Objects.equals(validId, id)))
                        .collect(Collectors.toSet());
                context.setBindingRoleIds(bindingRoleIds);
            }
            if (CollectionUtils.isNotEmpty(unbindingRoleIds)) {
                unbindingRoleIds = unbindingRoleIds.stream()
                        .filter(id -> finalAllValidRoleIds.stream().anyMatch(validId -> Objects.equals(validId, id)))
                        .collect(Collectors.toSet());
                context.setUnbindingRoleIds(unbindingRoleIds);
            }
        }
        if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
            if (CollectionUtils.isNotEmpty(unbindingRoleIds)) {
                bindingRoleIds = bindingRoleIds.stream().filter(Objects::nonNull).filter(id -> CollectionUtils.isEmpty(context.getUnbindingRoleIds()) ? Boolean.TRUE : !context.getUnbindingRoleIds().contains(id)).collect(Collectors.toSet());
                context.setBindingRoleIds(bindingRoleIds);
            }
        }

        // Existing relations are loaded only for a positive org id known before the org lookup. A
        // null check on each list leaves a list the caller supplied unchanged.
        if (orgId != null && orgId > 0L) {
            // Loads only relId and roleId. That is enough for bindRoles and unbindRoles to match
            // role ids and to delete by id.
            if (context.getExistRoleRels() == null && (CollectionUtils.isNotEmpty(bindingRoleIds) || CollectionUtils.isNotEmpty(unbindingRoleIds))
            ) {
                RoleOrgRelModel.Request.Query roleOrgRelQuery = RoleOrgRelModel.Request.Query.builder()
                        .tenantId(tenantId)
                        .orgId(orgId)
                        .attributes(Stream.of("relId", "roleId").collect(Collectors.toSet()))
                        .build();
                List<RoleOrgRel> existRoleRels = roleOrgRelDao.findAttributes(roleOrgRelQuery, Sort.unsorted());
                if (log.isDebugEnabled()) {
                    log.debug("exist role-org-rels.size = " + existRoleRels.size());
                }
                context.setExistRoleRels(existRoleRels);
            }

            if (org != null
                    && context.getExistUserRels() == null
                    && (
                    CollectionUtils.isNotEmpty(bindingUserIds)
                            || CollectionUtils.isNotEmpty(unbindingUserIds)
                            || CollectionUtils.isNotEmpty(bindingAdminIds)
                            || CollectionUtils.isNotEmpty(unbindingAdminIds)
            )
            ) {
                // Loads user relations for every org whose parentIds match this org's parentIds as
                // a LIKE prefix; appendIfMissing adds the % wildcard only when it is not already
                // there. bindUsers, unbindUsers and finalSaveContext work against this list.
                Set<Long> childrenIds = orgStructDao.findOrgIdsByParentIdsLike(
                        StringUtils.appendIfMissing(org.getParentIds(), "%")
                );
                OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                        .tenantId(tenantId)
                        .orgIds(childrenIds)
                        .build();
                List<OrgUserRel> existUserRels = orgUserRelDao.findAll(
                        OrgUserRelQueryHelper.querySpecification(orgUserRelQuery),
                        Sort.unsorted()
                );
                if (log.isDebugEnabled()) {
                    log.debug("exist org-user-rels.size = " + existUserRels.size());
                }
                context.setExistUserRels(existUserRels);
                if (CollectionUtils.isNotEmpty(existUserRels)) {
                    // Admin relations (relType 2) on this org alone are kept apart so bindUsers
                    // can enforce the admin rule.
                    Set<OrgUserRel> existAdminRels = existUserRels.stream().filter(rel -> Objects.equals(rel.getOrgStructId(), context.getOrgId()) && Objects.equals(rel.getRelType(), 2)).collect(Collectors.toSet());
                    context.setExistAdminRels(existAdminRels);
                }
            }
        }

        // The request's org type code is converted to a numeric id for this tenant. When the
        // conversion succeeds, the id as a string replaces the earlier type string.
        if (orgRequest != null) {
            Integer orgType = orgTypeService.codeConvertId(context.getTenantId(), orgRequest.getOrgType());
            if (orgType != null) {
                String orgTypeStr = String.valueOf(orgType);
                context.setOrgTypeStr(orgTypeStr);
            }
        }
        // The parent is resolved last, because it depends on the org type and org id settled
        // above.
        setParentId(context);
    }

    /**
     * Resolves the parent in three steps: an explicit positive parentId, which must be an org with
     * status 1 in the tenant; then parentCode; then the tenant's first root, unless this org is
     * itself a root. For example, parentId 0, a blank parentCode, roots [10] and org 11 give
     * parent 10.
     */
    private void setParentId(PersistenceOrgContext context) {
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }
        if (context.isReturnNow()) {
            return;
        }
        Long tenantId = context.getTenantId();

        Assert.notNull(tenantId, "租户id不能为null");

        Long parentId = null;
        if ((orgRequest.getParentId() != null) && (orgRequest.getParentId() > 0L)) {
            OrgModel.Request.Query.QueryBuilder parentOrgQueryBuilder = OrgModel.Request.Query.builder();
            parentOrgQueryBuilder = parentOrgQueryBuilder.tenantId(tenantId);
            parentOrgQueryBuilder = parentOrgQueryBuilder.orgId(orgRequest.getParentId());
            parentOrgQueryBuilder = parentOrgQueryBuilder.status(1);
            parentOrgQueryBuilder = parentOrgQueryBuilder.attributes(Stream.of("orgId").collect(Collectors.toSet()));
            List<OrgStruct> parentOrgs = orgStructDao.findAttributes(parentOrgQueryBuilder.build(), Sort.unsorted());
            String message = "非法的父级组织id(" + orgRequest.getParentId() + ")";
            if (parentOrgs.isEmpty()) {
                log.warn(message);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                context.setReturnNow(Boolean.TRUE);
                return;
            }
            // Only the orgId attribute is loaded. The empty case is handled above, so this
            // orElseThrow is reached only for a row without an id.
            parentId = parentOrgs.stream().map(OrgStruct::getOrgId).findFirst().orElseThrow(() -> new IllegalArgumentException(message));
        }

        if (parentId == null && (StringUtils.isNotBlank(orgRequest.getParentCode()))) {
            OrgModel.Request.Query.QueryBuilder parentOrgQueryBuilder = OrgModel.Request.Query.builder();
            parentOrgQueryBuilder = parentOrgQueryBuilder.tenantId(tenantId);
            parentOrgQueryBuilder = parentOrgQueryBuilder.orgCode(orgRequest.getParentCode());
            parentOrgQueryBuilder = parentOrgQueryBuilder.attributes(Stream.of("orgId").collect(Collectors.toSet()));
            List<OrgStruct> parentOrgs = orgStructDao.findAttributes(parentOrgQueryBuilder.build(), Sort.unsorted());
            String message = "非法的父级组织code(" + orgRequest.getParentCode() + ")";
            if (parentOrgs.isEmpty()) {
                log.warn(message);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                context.setReturnNow(Boolean.TRUE);
                return;
            }
            parentId = parentOrgs.stream().map(OrgStruct::getOrgId).findFirst().orElseThrow(() -> new IllegalArgumentException(message));
        }

        if (parentId == null) {
            List<Long> rootIds = orgStructDao.findRootIdsByTenantId(tenantId);
            if (!rootIds.isEmpty() && (context.getOrgId() == null || !rootIds.contains(context.getOrgId()))) {
                parentId = rootIds.stream().filter(Objects::nonNull).findFirst().orElse(null);
            }
        }
        // A non-positive resolved id is treated as no parent.
        if (parentId != null && parentId <= 0L) parentId = null;
        context.setParentId(parentId);

        if (parentId != null) {
            // An org placed under a parent cannot stay a GROUP, so it becomes NORMAL.
            if (OrgType.GROUP.equalsType(context.getOrgTypeStr())) {
                context.setOrgTypeStr(OrgType.NORMAL.getValueStr());
            }
            // A company org must not repeat a company already under the same parent. On update,
            // the org's own row is excluded from the count.
            if (OrgType.COMPANY.equalsType(context.getOrgTypeStr()) && context.getCompanyId() != null && context.getCompanyId() > 0L) {
                long countCompanies;
                if (context.getOrgId() != null && context.getOrgId() > 0L) {
                    countCompanies = orgStructDao.countCompaniesByParentIdAndCompanyIdAndNotOrgId(parentId, context.getCompanyId(), context.getOrgId());
                } else {
                    countCompanies = orgStructDao.countCompaniesByParentIdAndCompanyId(parentId, context.getCompanyId());
                }
                if (countCompanies > 0L) {
                    String message = "父组织下已经存在相同的公司";
                    log.warn(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    }
                    context.setReturnNow(Boolean.TRUE);
                    return;
                }
            }
        } else if (!OrgType.GROUP.equalsType(context.getOrgTypeStr())) {
            if (context.getParentId() == null) {
                log.warn("非集团组织的父级组织为空: tenantId:{},orgCode:{},orgName:{}", tenantId, orgRequest.getOrgCode(), orgRequest.getOrgName());
                List<Long> rootIds = this.orgStructDao.findRootIdsByTenantId(tenantId);
                String message = "未找租户(" + tenantId + ")的根组织";
                Optional<Long> rootIdOptional = rootIds.stream().findFirst();
                if (!rootIdOptional.isPresent()) {
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    }
                    context.setReturnNow(Boolean.TRUE);
                    return;
                }
                Long rootId = rootIdOptional.get();
                log.info("tenantId:{}, rootId:{}, orgCode:{}, orgName:{}", tenantId, rootId, orgRequest.getOrgCode(), orgRequest.getOrgName());
                context.setParentId(rootId);
            }
        }
    }

    /**
     * Context values win over the request. The general isOverwrite value then fills the role and
     * user overwrite flags, but only where those flags are still unset.
     */
    private void setOverwrite(PersistenceOrgContext context) {
        if (context == null) {
            return;
        }
        if (context.isReturnNow()) {
            return;
        }

        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest != null) {
            if (context.getIsOverwrite() == null) {
                context.setIsOverwrite(orgRequest.isOverwrite());
            }
            if (context.getWithApplication() == null) {
                context.setWithApplication(orgRequest.getWithApplication());
            }
        }
        if (context.getIsRoleOverwrite() == null && context.getIsOverwrite() != null) {
            context.setIsRoleOverwrite(context.getIsOverwrite());
        }
        if (context.getIsUserOverwrite() == null && context.getIsOverwrite() != null) {
            context.setIsUserOverwrite(context.getIsOverwrite());
        }
    }

    /**
     * Blocks a second company with the same tax number. It applies only to requests that are
     * company-type or untyped and carry a company and a tax number. The check is skipped when the
     * context company already has this tax number, which is the case when updating the same
     * company.
     */
    private void validCompanyExist(PersistenceOrgContext context) {
        if (context.isReturnNow()) {
            return;
        }
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }
        if (StringUtils.isNotBlank(orgRequest.getOrgType()) && !OrgType.COMPANY.equalsType(orgRequest.getOrgType())) {
            return;
        }
        CompanyModel.Request.Save companyRequest = orgRequest.getCompany();
        if (companyRequest == null) {
            return;
        }

        Long tenantId = context.getTenantId();
        if (tenantId == null) {
            return;
        }

        String taxNum = companyRequest.getTaxNum();
        if (StringUtils.isBlank(taxNum)) {
            return;
        }

        if (context.getCompany() == null || !Objects.equals(taxNum, context.getCompany().getTaxNum())) {
            // Counts committed companies with this tax number across all tenants, with no tenant
            // filter.
            long countCompanies = this.companyDao.countCommittedByTaxNum(taxNum);
            if (countCompanies > 0L) {
                String message = "税号为:" + taxNum + "公司已存在, 不能重复创建";
                log.warn(message);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                context.setReturnNow(Boolean.TRUE);
            }
            // Also counts pending applications in this tenant. Both checks always run, so a
            // failure of the first does not stop the second.
            long countApply = this.companyApplyDao.countByTenantIdAndTaxNum(tenantId, taxNum);
            if (countApply > 0L) {
                String message = "税号为:" + taxNum + "公司已申请, 待审批中不能重复申请";
                log.warn(message);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                context.setReturnNow(Boolean.TRUE);
            }
        }
    }

    /**
     * Persists the OrgStruct from the request. It calls preProcessContext itself, which returns at
     * once for contexts already handled by preProcess, and then runs the duplicate company check.
     * On return, the context holds the saved entity and its id.
     */
    public void saveBasicOrg(PersistenceOrgContext context) {
        log.debug("saveBasicOrg.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (null == orgRequest) {
            return;
        }

        preProcessContext(context);
        validCompanyExist(context);

        OrgStruct org;
        if (context.getOrg() == null) {
            org = new OrgStruct();
        } else {
            org = context.getOrg();
        }

        if (org.getTenantId() == null) {
            org.setTenantId(context.getTenantId());
        }

        if (context.getParentId() != null) {
            org.setParentId(context.getParentId());
        }

        // The static ignore set is copied so that per-call additions never change the shared
        // constant.
        Set<String> ignoreProperties = new HashSet<>(ORG_COPY_IGNORE_PROPERTIES);
        if (context.getUpdateIgnoreProperties() != null) {
            ignoreProperties.addAll(context.getUpdateIgnoreProperties());
        }
        // When the tenant may change, tenantId is kept out of the copy so the context tenant can
        // be applied below.
        if (context.isAllowChangeTenant()) {
            ignoreProperties.add("tenantId");
        }

        BeanUtils.copyProperties(orgRequest, org, ignoreProperties.toArray(new String[0]));

        // Without allowChangeTenant, the context takes the entity's tenant id after the copy, so
        // the entity's value wins.
        if (context.getTenantId() != null) {
            if (context.isAllowChangeTenant()
                    && org.getTenantId() != null
                    && !Objects.equals(context.getTenantId(), org.getTenantId())) {
                org.setTenantId(context.getTenantId());
            } else {
                context.setTenantId(org.getTenantId());
            }
        }

        // The resolved type string from preprocessing overrides any type copied from the request.
        String orgTypeStr = context.getOrgTypeStr();
        if (StringUtils.isNotBlank(orgTypeStr)) {
            org.setOrgType(orgTypeStr);
        }

        if (org.getOrgDesc() == null) {
            org.setOrgDesc(org.getOrgName());
        }

        Long companyId = context.getCompanyId();

        // Finds the tenants that already hold a committed org for this company, excluding this org
        // on update. For example, company 5 is held in tenants {7, 8}. With uniqueCompany set and
        // context tenant 7, the duplicate rule below rejects the save.
        if (companyId != null && companyId > 0L) {
            List<Long> companyTenantIds;
            if (context.getOrgId() == null) {
                companyTenantIds = this.orgStructDao.findCommittedTenantIdsByCompanyId(companyId);
            } else {
                companyTenantIds = this.orgStructDao.findCommittedTenantIdsByCompanyIdAndNotOrgId(companyId, context.getOrgId());
            }

            if (context.isUniqueCompany() && context.getTenantId() != null && context.getTenantId() > 0L && companyTenantIds.stream().anyMatch(tenantId -> Objects.equals(context.getTenantId(), tenantId))) {
                StringBuilder messageBuilder = new StringBuilder("同一个公司(");

                if (context.getCompany() != null && StringUtils.isNotBlank(context.getCompany().getTaxNum())) {
                    messageBuilder.append("税号:").append(context.getCompany().getTaxNum());
                } else {
                    messageBuilder.append("companyId:").append(companyId);
                }

                messageBuilder.append(")尝试在租户(tenantId:").append(context.getTenantId()).append(")下重复创建");

                String message = messageBuilder.toString();
                log.warn(message);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                context.setReturnNow(Boolean.TRUE);
                return;
            }

            // A new org, or a change of company, is rejected when another tenant already holds the
            // company, unless allowUseExistCompany is set. For example, holders {8} and context
            // tenant 7 are rejected.
            if ((context.isNewOrg() || !Objects.equals(org.getCompanyId(), companyId))
                    && !context.isAllowUseExistCompany()
                    && companyTenantIds.stream().anyMatch(tenantId -> !Objects.equals(context.getTenantId(), tenantId))) {
                StringBuilder messageBuilder = new StringBuilder("尝试在租户(tenantId:");
                messageBuilder.append(context.getTenantId()).append(")下创建公司(");

                if (context.getCompany() != null && StringUtils.isNotBlank(context.getCompany().getTaxNum())) {
                    messageBuilder.append("税号:").append(context.getCompany().getTaxNum());
                } else {
                    messageBuilder.append("companyId:").append(companyId);
                }

                messageBuilder.append(")已经在另一个租户下创建了, 请勿重复创建");

                String message = messageBuilder.toString();
                log.warn(message);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                context.setReturnNow(Boolean.TRUE);
                return;
            }

            org.setCompanyId(companyId);
        }
        // When no company id was resolved, the id of the context company entity is used as the
        // fallback.
        if (org.getCompanyId() == null && context.getCompany() != null) {
            org.setCompanyId(context.getCompany().getCompanyId());
        }

        // A company that goes through an application starts the org at status 0. This applies when
        // withApplication is true, the request carries a company, and no company was found.
        if ((context.getWithApplication() != null && context.getWithApplication()) && orgRequest.getCompany() != null && context.getCompany() == null) {
            org.setStatus(0);
        }
        // Recomputed here, regardless of the flag copied from the request, so that it is true only
        // when the org had no entity or no id before this save.
        context.setAutoBindParentOrgUsers(null == context.getOrg() || null == context.getOrg().getOrgId());
        // saveAndFlush assigns the id right away, which the company, extension and relation steps
        // need.
        org = this.orgStructDao.saveAndFlush(org);
        context.addOrgIntoOrgScope(org);

        context.setOrg(org);
        context.setOrgId(org.getId());
    }

    /**
     * Creates or loads the company directly. It does nothing when withApplication is true, because
     * applyCompany handles that case. It also does nothing when a non-blank org type matches none
     * of the OrgType string values.
     */
    public void saveCompany(PersistenceOrgContext context) {
        if (context.isReturnNow()) {
            return;
        }
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }
        CompanyModel.Request.Save companyRequest = orgRequest.getCompany();
        if (companyRequest == null) {
            return;
        }
        if ((context.getWithApplication() != null && context.getWithApplication())) {
            return;
        }
        if (StringUtils.isNotBlank(orgRequest.getOrgType())) {
            Optional<OrgType> orgTypeOptional = Arrays.stream(OrgType.values()).filter(orgType -> Objects.equals(orgType.getValueStr(), orgRequest.getOrgType())).findFirst();
            if (!orgTypeOptional.isPresent()) {
                return;
            }
        }

        Company company;
        // An existing company id is only loaded. It is saved again only when mergeCompany is set,
        // and the merge and secondary-overwrite flags are passed through.
        if (orgRequest.getCompany().getCompanyId() != null && orgRequest.getCompany().getCompanyId() > 0L) {
            company = companyService.findById(orgRequest.getCompany().getCompanyId());

            if (context.isMergeCompany()) {
                company = companyService.save(orgRequest.getCompany(), context.isMergeCompany(), context.isOverwriteSecondaryCompany());
            }
        } else {
            // A new company without a host tenant is hosted by the context tenant.
            if (orgRequest.getCompany().getHostTenantId() == null) {
                orgRequest.getCompany().setHostTenantId(context.getTenantId());
            }
            company = companyService.save(orgRequest.getCompany(), context.isMergeCompany(), context.isOverwriteSecondaryCompany());
        }

        // Links the tenant to the company before the context and the org entity receive the
        // company.
        companyService.saveTenantCompany(context.getTenant(), company);

        if (company != null) {
            context.setCompany(company);
            context.setCompanyId(company.getCompanyId());
            OrgStruct org = context.getOrg();
            if (org != null) {
                org.setCompany(company);
            }
        }
    }

    /**
     * Files a company application for the saved org when withApplication is true. It needs the org
     * id that saveBasicOrg set.
     */
    public void applyCompany(PersistenceOrgContext context) {
        if (context.isReturnNow()) {
            return;
        }
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }
        CompanyModel.Request.Save companyRequest = orgRequest.getCompany();
        if (companyRequest == null) {
            return;
        }
        if ((context.getWithApplication() != null && context.getWithApplication())) {
            try {
                this.companyApplyService.apply(context.getTenantId(), context.getOrgId(), companyRequest);
            } catch (Exception e) {
                String message = "税号为:" + companyRequest.getTaxNum() + "公司已申请, 待审批";
                log.warn(e.getMessage() + "," + message, e);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                context.setReturnNow(Boolean.TRUE);
            }
        }
    }

    /**
     * Company numbers are stored only for company-type orgs with a non-empty list, with
     * isOverwrite passed through. The context org must already be set, as saveBasicOrg leaves it.
     */
    public void saveCompanyNos(PersistenceOrgContext context) {
        if (context.isReturnNow()) {
            return;
        }
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }
        OrgStruct org = context.getOrg();
        if (OrgType.COMPANY.equalsType(org.getOrgType()) && CollectionUtils.isNotEmpty(orgRequest.getCompanyNos())) {
            companyService.saveCompanyNos(org.getOrgId(), orgRequest.getCompanyNos(), context.getIsOverwrite());
            org.setCompanyNos(orgRequest.getCompanyNos());
        }
    }

    /**
     * Batch-saves the request extensions for the saved org id. The non-null results are kept on
     * the org as the DTO set; the collect compiles only because OrgExtension is a subtype of
     * OrgExtensionDto.
     */
    public void saveExtensions(PersistenceOrgContext context) {
        if (context.isReturnNow()) {
            return;
        }
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }
        OrgStruct org = context.getOrg();
        if (CollectionUtils.isNotEmpty(orgRequest.getExtensions())) {
            Set<OrgExtension> extensions = orgExtensionService.batchSave(org.getOrgId(), orgRequest.getExtensions(), context.getIsOverwrite());
            Set<OrgExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toSet());
            org.setExtensions(extensionDtos);
        }
    }

    /**
     * Computes, once per context, the final map from org id to (user id, relation type) across the
     * org scope. A cached non-null map is reused. An empty request leaves the map null, so a later
     * call computes it again.
     */
    private void loadFinalBoundUserIdAndRelTypes(PersistenceOrgContext context) {
        if (context.getFinalBoundUserIdAndRelTypes() != null) {
            log.debug("loadFinalBoundUserIdAndRelTypes, no user to bind or unbind, return");
            return;
        }
        Set<Long> bindingUserIds = context.getBindingUserIds();
        Set<Long> bindingAdminIds = context.getBindingAdminIds();
        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        Set<Long> unbindingAdminIds = context.getUnbindingAdminIds();

        // When user overwrite is explicitly false and all four id sets are empty, there is nothing
        // to compute.
        if (context.getIsUserOverwrite() != null
                && !context.getIsUserOverwrite()
                && CollectionUtils.isEmpty(bindingUserIds)
                && CollectionUtils.isEmpty(bindingAdminIds)
                && CollectionUtils.isEmpty(unbindingUserIds)
                && CollectionUtils.isEmpty(unbindingAdminIds)
        ) {
            log.debug("loadFinalBoundUserIdAndRelTypes, no user to bind or unbind, return");
            return;
        }
        Set<Long> paramsUserIds = new HashSet<>();
        Set<Long> userIds = null;
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            paramsUserIds.addAll(bindingUserIds);
        }
        if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
            paramsUserIds.addAll(bindingAdminIds);
        }
        // Only ids to bind are checked against the tenant's users; ids to unbind are used as
        // given.
        if (CollectionUtils.isNotEmpty(paramsUserIds)) {
            userIds = this.findUserIds(context.getTenantId(), paramsUserIds);
        }
        List<OrgStruct> orgScope = context.getOrgScope();
        // Relation types are merged in order: 1 for users, 2 for admins, then 0 for both unbind
        // sets, so each later kind wins. For example, binding users {1,2}, binding admins {2} and
        // unbinding users {1} give {1:0, 2:2}.
        Map<Long, Integer> userIdRelTypeMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            bindingUserIds = this.loadEffectiveUserIds(userIds, bindingUserIds);
            bindingUserIds.forEach(userId -> userIdRelTypeMap.merge(userId, 1, (oldValue, newValue) -> 1));
        }
        if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
            bindingAdminIds = this.loadEffectiveUserIds(userIds, bindingAdminIds);
            bindingAdminIds.forEach(adminId -> userIdRelTypeMap.merge(adminId, 2, (oldValue, newValue) -> 2));
        }
        if (CollectionUtils.isNotEmpty(unbindingUserIds)) {
            unbindingUserIds.forEach(userId -> userIdRelTypeMap.merge(userId, 0, (oldValue, newValue) -> 0));
        }
        if (CollectionUtils.isNotEmpty(unbindingAdminIds)) {
            unbindingAdminIds.forEach(adminId -> userIdRelTypeMap.merge(adminId, 0, (oldValue, newValue) -> 0));
        }

        if (userIdRelTypeMap.isEmpty()) {
            return;
        }

        // OrgUtils spreads the per-user types over the org scope, starting at the current org, and
        // returns them keyed by org id.
        Map<Long, Map<Long, Integer>> finalBoundOrgIdUserIdRelTypeMap = OrgUtils.bindUsers(
                orgScope,
                context.getOrgId(),
                userIdRelTypeMap
        );
        context.setFinalBoundUserIdAndRelTypes(finalBoundOrgIdUserIdRelTypeMap);
    }

    /**
     * Turns the final map into relations to save and, under user overwrite, into existing
     * relations to delete. Nothing is written here; finalSaveContext does that.
     */
    public void bindUsers(PersistenceOrgContext context) {
        log.debug("bindUsers.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }

        Set<Long> bindingUserIds = context.getBindingUserIds();
        Set<Long> bindingAdminIds = context.getBindingAdminIds();
        // The method returns early only when there is nothing to bind and user overwrite is
        // explicitly false. An unset overwrite flag still continues.
        if (CollectionUtils.isEmpty(bindingUserIds) && CollectionUtils.isEmpty(bindingAdminIds) && context.getIsUserOverwrite() != null && !context.getIsUserOverwrite()) {
            log.debug("bindUsers, no user to bind, return");
            return;
        }
        Set<OrgUserRel> existAdminRels = context.getExistAdminRels();
        if (CollectionUtils.isNotEmpty(existAdminRels)) {
            // With admin overwrite, existing admins that are not being re-bound are added to the
            // unbind set. This must happen before the final map is computed, so those admins get
            // type 0.
            if (context.getIsOrgAdminOverwrite() != null && context.getIsOrgAdminOverwrite()) {
                context.addUnbindingAdminIds(existAdminRels.stream()
                        .filter(rel -> Objects.equals(rel.getRelType(), 2))
                        .map(OrgUserRel::getUserId)
                        .filter(userId -> CollectionUtils.isEmpty(bindingAdminIds) ? Boolean.TRUE : bindingAdminIds.stream().noneMatch(adminId -> Objects.equals(userId, adminId)))
                        .collect(Collectors.toSet())
                );
            } else {
                // Without admin overwrite, this throws InvalidDataException when any existing
                // admin differs from any admin being bound. For example, existing admin 4 with
                // binding admins {4} passes, {5} or {4,5} throws, and an empty set passes.
                if (existAdminRels.stream().anyMatch(orgUserRel -> CollectionUtils.isEmpty(bindingAdminIds) ? Boolean.FALSE : bindingAdminIds.stream().anyMatch(adminId -> !Objects.equals(orgUserRel.getUserId(), adminId)))) {
                    throw new InvalidDataException("当前组织仅允许设置一个管理员");
                }
            }
        }

        this.loadFinalBoundUserIdAndRelTypes(context);

        Map<Long, Map<Long, Integer>> finalBoundOrgIdUserIdRelTypeMap = context.getFinalBoundUserIdAndRelTypes();

        List<OrgUserRel> existUserRels = context.getExistUserRels();
        Set<OrgUserRel> savingUserRels = new HashSet<>();
        if (MapUtils.isNotEmpty(finalBoundOrgIdUserIdRelTypeMap)) {
            for (Map.Entry<Long, Map<Long, Integer>> entry : finalBoundOrgIdUserIdRelTypeMap.entrySet()) {
                for (Map.Entry<Long, Integer> userIdRelType : entry.getValue().entrySet()) {

                    Optional<OrgUserRel> existUserRelOptional = Optional.empty();
                    if (CollectionUtils.isNotEmpty(existUserRels)) {
                        existUserRelOptional = existUserRels.stream().filter(rel -> Objects.equals(rel.getOrgStructId(), entry.getKey()) && Objects.equals(rel.getUserId(), userIdRelType.getKey())).findFirst();
                    }

                    if (existUserRelOptional.isPresent()) {

                        OrgUserRel existOrgRel = existUserRelOptional.get();

                        // An existing admin relation (type 2) keeps type 2 here. Other existing
                        // relations take the desired type from the final map, or 1 when it is
                        // absent.
                        Integer existSign = ObjectUtils.defaultIfNull(existOrgRel.getRelType(), 1);
                        int sign;
                        if (Objects.equals(2, existSign)) {
                            sign = 2;
                        } else {
                            sign = ObjectUtils.defaultIfNull(entry.getValue().get(existOrgRel.getUserId()), 1);
                        }

                        // Only a changed type creates a new entity. That entity reuses the
                        // existing id and audit creator fields, so saveAll updates the existing
                        // row and stamps the update time.
                        if (!Objects.equals(sign, existOrgRel.getRelType())) {
                            OrgUserRel savingUserRel = new OrgUserRel();
                            savingUserRel.setId(existOrgRel.getId());
                            savingUserRel.setOrgStructId(existOrgRel.getOrgStructId());
                            savingUserRel.setUserId(existOrgRel.getUserId());
                            savingUserRel.setTenantId(context.getTenantId());
                            savingUserRel.setRelType(sign);
                            savingUserRel.setCreaterId(existOrgRel.getCreaterId());
                            savingUserRel.setCreaterName(existOrgRel.getCreaterName());
                            savingUserRel.setCreateTime(existOrgRel.getCreateTime());
                            Date now = Calendar.getInstance().getTime();
                            savingUserRel.setUpdateTime(now);
                            savingUserRels.add(savingUserRel);
                        } else {
                            savingUserRels.add(existOrgRel);
                        }
                        continue;
                    }
                    // A user with no existing relation in this org gets a new relation with the
                    // type from the final map.
                    OrgUserRel newUserRel = new OrgUserRel();

                    newUserRel.setOrgStructId(entry.getKey());
                    newUserRel.setUserId(userIdRelType.getKey());
                    newUserRel.setTenantId(context.getTenantId());
                    newUserRel.setRelType(userIdRelType.getValue());

                    savingUserRels.add(newUserRel);
                }
            }
        }
        // Replaces any saving set already in the context.
        context.setSavingUserRels(savingUserRels);

        // With user overwrite, an existing relation is deleted when its org is missing from the
        // final map, when its user is missing from that org's map, or when its type there is null
        // or 0. For example, existing users {1,3} in org 11 with final map {11:{1:1}} delete user
        // 3.
        if (Boolean.TRUE.equals(context.getIsUserOverwrite()) && existUserRels != null && !existUserRels.isEmpty()) {
            Set<OrgUserRel> existUserRelsToDelete = existUserRels.stream().filter(rel -> {
                Map<Long, Integer> finalUserIdRelTypeMap = finalBoundOrgIdUserIdRelTypeMap == null ? null : finalBoundOrgIdUserIdRelTypeMap.get(rel.getOrgStructId());
                if (finalUserIdRelTypeMap != null) {
                    if (!finalUserIdRelTypeMap.containsKey(rel.getUserId())) {
                        return true;
                    } else {
                        Integer relType = finalUserIdRelTypeMap.get(rel.getUserId());
                        return (relType == null) || (relType == 0);
                    }
                } else {
                    return true;
                }
            }).collect(Collectors.toSet());
            context.addDeletingUserRels(existUserRelsToDelete);
        }
    }

    /**
     * Selects the existing user relations to delete. It requires an unbind set, an org id and the
     * relation list loaded during preprocessing; otherwise it returns without changes.
     */
    public void unbindUsers(PersistenceOrgContext context) {
        log.debug("unbindUsers.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }

        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        Set<Long> unbindingAdminIds = context.getUnbindingAdminIds();
        if (CollectionUtils.isEmpty(unbindingUserIds) && CollectionUtils.isEmpty(unbindingAdminIds)) {
            log.debug("unbindUsers.context = {}. no user to unbind", context);
            return;
        }

        if (context.getOrgId() == null) {
            return;
        }

        List<OrgUserRel> existUserRels = context.getExistUserRels();
        if (CollectionUtils.isEmpty(existUserRels)) {
            return;
        }

        this.loadFinalBoundUserIdAndRelTypes(context);

        Map<Long, Map<Long, Integer>> finalBoundOrgIdUserIdRelTypeMap = context.getFinalBoundUserIdAndRelTypes();

        // A relation is selected when its org or user is missing from the final map, or when its
        // type there is 0. An empty final map selects every loaded relation.
        Set<OrgUserRel> deletingUserRels = existUserRels.stream().filter(rel -> {
            if (MapUtils.isNotEmpty(finalBoundOrgIdUserIdRelTypeMap)) {
                Map<Long, Integer> finalUserIdRelTypeMap = finalBoundOrgIdUserIdRelTypeMap.get(rel.getOrgStructId());
                if (MapUtils.isNotEmpty(finalUserIdRelTypeMap)) {
                    return !finalUserIdRelTypeMap.containsKey(rel.getUserId()) || Objects.equals(finalUserIdRelTypeMap.get(rel.getUserId()), 0);
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }).peek(rel -> rel.setOrgStructId(context.getOrgId())).collect(Collectors.toSet());

        // Replaces, rather than adds to, the deleting set that bindUsers may have filled through
        // addDeletingUserRels, so the deleting set depends on which of the two methods runs last.
        context.setDeletingUserRels(deletingUserRels);
    }

    /**
     * Computes role relations to insert and, under role overwrite, role relations to delete. Both
     * are checked against the existing relations loaded in preprocessing. For example, existing
     * roles {1,2} with binding {2,3} insert {3}, and with overwrite also delete {1}.
     */
    public void bindRoles(PersistenceOrgContext context) {
        log.debug("bindRoles.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }
        Set<Long> bindingRoleIds = context.getBindingRoleIds();
        // The method returns only when there are no roles to bind and role overwrite is explicitly
        // false. With overwrite set, an empty binding set deletes every existing role relation.
        if (CollectionUtils.isEmpty(bindingRoleIds) && context.getIsRoleOverwrite() != null && !context.getIsRoleOverwrite()) {
            log.debug("bindRoles.context.bindingRoleIds = {}, return", bindingRoleIds);
            return;
        }

        Long orgId = context.getOrgId();
        if (orgId == null) {
            return;
        }

        List<RoleOrgRel> existRoleRels = context.getExistRoleRels();

        if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
            // Role ids that are already related are skipped, so no duplicate relation is inserted.
            Set<RoleOrgRel> insertingRoleRels = bindingRoleIds.stream()
                    .filter(id -> CollectionUtils.isEmpty(existRoleRels) ? Boolean.TRUE : existRoleRels.stream().map(RoleOrgRel::getRoleId).noneMatch(id::equals))
                    .map(roleId -> {
                        RoleOrgRel roleOrgRel = new RoleOrgRel();
                        roleOrgRel.setOrgId(orgId);
                        roleOrgRel.setRoleId(roleId);
                        return roleOrgRel;
                    })
                    .collect(Collectors.toSet());
            context.setInsertingRoleRels(insertingRoleRels);
        }
        if (context.getIsRoleOverwrite() && CollectionUtils.isNotEmpty(existRoleRels)) {
            Set<RoleOrgRel> deletingRoleRels = existRoleRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(bindingRoleIds) || bindingRoleIds.stream().noneMatch(id -> Objects.equals(id, rel.getRoleId())))
                    .peek(rel -> rel.setOrgId(context.getOrgId()))
                    .collect(Collectors.toSet());
            context.addDeletingRoleRels(deletingRoleRels);
        }
    }

    /**
     * Adds existing role relations whose role is in the unbind set to the deletions. Unbind ids
     * without a relation are ignored. For example, existing {1,2} with unbinding {2,9} deletes
     * only the relation for role 2.
     */
    public void unbindRoles(PersistenceOrgContext context) {
        log.debug("unbindRoles.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }
        Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();
        if (unbindingRoleIds == null || unbindingRoleIds.isEmpty()) {
            log.debug("unbindRoles.context.unbindingRoleIds = {}, return", unbindingRoleIds);
            return;
        }
        List<RoleOrgRel> existRoleRels = context.getExistRoleRels();
        if (CollectionUtils.isNotEmpty(existRoleRels)) {
            Set<RoleOrgRel> deletingRoleRels = existRoleRels.stream()
                    .filter(rel -> unbindingRoleIds.stream().anyMatch(roleId -> Objects.equals(roleId, rel.getRoleId())))
                    .collect(Collectors.toSet());
            context.addDeletingRoleRels(deletingRoleRels);
        }
    }

    /**
     * Writes the relation sets that the bind and unbind steps built: role inserts, then role
     * deletes, then user saves and deletes. Last, it may publish the auto-bind event. Unless
     * tenant-admin overwrite is set, a guard first protects the tenant's single admin on the first
     * root org.
     */
    public void finalSaveContext(PersistenceOrgContext context) {
        log.debug("processContext.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }

        Set<RoleOrgRel> insertingRoleRels = context.getInsertingRoleRels();
        if (CollectionUtils.isNotEmpty(insertingRoleRels)) {
            this.roleOrgRelDao.saveAll(insertingRoleRels);
        }
        Set<RoleOrgRel> deletingRoleRels = context.getDeletingRoleRels();
        if (CollectionUtils.isNotEmpty(deletingRoleRels)) {
            this.roleOrgRelDao.deleteAll(deletingRoleRels);
        }

        Set<OrgUserRel> deletingOrgRels = context.getDeletingUserRels();

        if (!context.isTenantAdminOverwrite()) {
            List<OrgStruct> roots = this.orgStructDao.findRootsByTenantId(context.getTenantId());
            Optional<OrgStruct> rootOrgOptional;
            if (!roots.isEmpty()) {
                rootOrgOptional = roots.stream().findFirst();
            } else {
                rootOrgOptional = Optional.empty();
            }
            if (rootOrgOptional.isPresent()) {
                OrgStruct rootOrg = rootOrgOptional.get();

                // The root admin relations are computed only when there are relations to save and
                // existing relations are loaded. The deletion guard below depends on this set, so
                // it is skipped when nothing is being saved.
                Set<OrgUserRel> existTenantAdminRels = null;
                Optional<Long> onlyTenantAdminIdOptional = Optional.empty();
                if (CollectionUtils.isNotEmpty(context.getSavingUserRels())) {
                    if (CollectionUtils.isNotEmpty(context.getExistUserRels())) {
                        existTenantAdminRels = context.getExistUserRels().stream()
                                .filter(rel -> Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId()) && Objects.equals(rel.getRelType(), 2))
                                .collect(Collectors.toSet());

                        // If the root org has exactly one admin, saving that admin's root relation
                        // with a type other than 2 throws in strict mode. Otherwise it is only
                        // logged, and the save still goes ahead.
                        if (CollectionUtils.isNotEmpty(existTenantAdminRels) && existTenantAdminRels.size() == 1) {
                            onlyTenantAdminIdOptional = existTenantAdminRels.stream().map(OrgUserRel::getUserId).findFirst();
                            long onlyTenantAdminId = onlyTenantAdminIdOptional.get();
                            if (context.getSavingUserRels().stream().anyMatch(rel ->
                                    Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
                                            && Objects.equals(onlyTenantAdminId, rel.getUserId())
                                            && !Objects.equals(rel.getRelType(), 2)
                            )) {
                                String message = "不能修改唯一的租户管理员的根组织关系";
                                log.info(message);
                                if (context.getStrict() != null && context.getStrict()) {
                                    throw new IllegalArgumentException(message);
                                }
                            }
                        }
                    }
                    // When no root admin relation is known, saving relations that would make
                    // someone admin (type 2) on the root are dropped. This path never creates a
                    // root admin.
                    if (CollectionUtils.isEmpty(existTenantAdminRels)) {
                        Set<OrgUserRel> savingOrgRels = context.getSavingUserRels().stream()
                                .filter(rel -> !Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId()) || !Objects.equals(rel.getRelType(), 2))
                                .collect(Collectors.toSet());
                        context.setSavingUserRels(savingOrgRels);
                    }
                }
                if (CollectionUtils.isNotEmpty(deletingOrgRels)) {
                    // Deleting the only root admin's type-2 relation is guarded the same way: it
                    // throws only in strict mode and is otherwise just logged.
                    if (CollectionUtils.isNotEmpty(existTenantAdminRels) && existTenantAdminRels.size() == 1) {
                        if (!onlyTenantAdminIdOptional.isPresent()) {
                            onlyTenantAdminIdOptional = existTenantAdminRels.stream().map(OrgUserRel::getUserId).findFirst();
                        }
                        long onlyTenantAdminId = onlyTenantAdminIdOptional.get();
                        if (deletingOrgRels.stream().anyMatch(rel ->
                                Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
                                        && Objects.equals(onlyTenantAdminId, rel.getUserId())
                                        && Objects.equals(rel.getRelType(), 2)
                        )) {
                            String message = "不能删除唯一的租户管理员的根组织关系";
                            log.info(message);
                            if (context.getStrict() != null && context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            }
                        }
                    }
                }
            }
        }

        // Read again because the root guard may have replaced the saving set.
        Set<OrgUserRel> savingUserRels = context.getSavingUserRels();
        if (CollectionUtils.isNotEmpty(savingUserRels)) {
            this.orgUserRelDao.saveAll(savingUserRels);
        }
        if (CollectionUtils.isNotEmpty(deletingOrgRels)) {
            this.orgUserRelDao.deleteAll(deletingOrgRels);
        }

        // Published after the relations are written, for the single current org. The flag comes
        // from saveBasicOrg and is true for a newly created org.
        if (context.isAutoBindParentOrgUsers()) {
            AutoBindOrgsUserEvent autoBindOrgsUser = AutoBindOrgsUserEvent.builder()
                    .tenantId(context.getTenantId())
                    .orgIds(Stream.of(context.getOrgId()).collect(Collectors.toSet()))
                    .build();
            this.applicationEventPublisher.publishEvent(autoBindOrgsUser);
        }
    }

    /**
     * Returns the ids among the given ones that belong to users in this tenant, loading only the
     * id attribute.
     */
    private Set<Long> findUserIds(Long tenantId, Set<Long> userIds) {
        List<User> users = userDao.findAttributes(UserModel.Request.Query.builder()
                .tenantId(tenantId)
                .userIdSet(userIds)
                .attributes(Stream.of("id").collect(Collectors.toSet()))
                .build(), Sort.unsorted());
        return users.stream().map(User::getId).collect(Collectors.toSet());
    }

    /**
     * Returns a new set holding the intersection, so neither input changes. For example, {1,2,3}
     * and {2,4} give {2}. A null or empty first set gives an immutable empty set.
     */
    private Set<Long> loadEffectiveUserIds(Set<Long> allUserIds, Set<Long> userIds) {
        if (CollectionUtils.isEmpty(allUserIds)) {
            return Collections.emptySet();
        }
        Set<Long> resSet = new HashSet<>(allUserIds);
        resSet.retainAll(userIds);
        return resSet;
    }
}
