/*
 * Creates or updates one organization (OrgStruct) from the save request in a
 * PersistenceOrgContext, along with its company, company numbers, extensions, user relations and
 * role relations. preProcess and preProcessContext resolve the tenant, the existing company and
 * org, validate the request, drop user and role ids that have no record, preload existing
 * relations and settle the parent. saveBasicOrg, saveCompany, applyCompany, saveCompanyNos and
 * saveExtensions write directly. bindUsers, bindRoles and unbindRoles only fill pending insert and
 * delete sets on the context, and finalSaveContext writes those sets, so it has to run after them.
 * Most broken rules throw IllegalArgumentException when the context is strict and otherwise set
 * returnNow, after which the save and bind steps return without work.
 */
package com.calnelor.business.org.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.org.context.AbstractPersistenceOrgContext;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.utils.OrgStructUtils;
import com.calnelor.business.tenant.service.OrgExtensionService;
import com.calnelor.business.tenant.service.OrgTypeService;
import com.calnelor.context.OrgScopeService;
import com.calnelor.dao.CompanyApplyDao;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgCompanyNoDao;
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
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgStruct_;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.query.CompanyQueryHelper;
import com.calnelor.query.OrgCompanyNoQueryHelper;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.io.Serializable;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Holds no per-call state: its fields are injected collaborators plus one constant that is copied
 * before use, so everything a save learns is written to the context passed in.
 */
@Service
public class PersistenceOrgService {
    private static final Logger log = LoggerFactory.getLogger(PersistenceOrgService.class);
    /**
     * Property names that BeanUtils.copyProperties skips when saveBasicOrg copies the request onto
     * the entity: the id, the structure type, the relation collections and the audit fields, which
     * the copy leaves as they are. saveBasicOrg copies this set before adding per-call names, so
     * the constant itself is never changed.
     */
    private static final Set<String> ORG_COPY_IGNORE_PROPERTIES = Stream.of("orgId", "orgStructType", "orgUserRels",
            "orgCompanyNos", "roleOrgRels", "createrId", "createrName", "createTime", "updaterId",
            "updaterName", "updateTime").collect(Collectors.toSet());

    private final OrgStructDao orgStructDao;
    private final CompanyDao companyDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final OrgUserRelDao orgUserRelDao;
    private final TenantDao tenantDao;
    private final TenantPolicyDao tenantPolicyDao;
    private final CompanyApplyDao companyApplyDao;
    private final CompanyService companyService;
    private final CompanyApplyService companyApplyService;
    /**
     * Called on the context in loadFinalBoundUserIdAndRelTypes just before the context's org scope
     * is read.
     */
    private final OrgScopeService orgScopeService;
    /**
     * Maps a tenant-specific org type code to a numeric type id at the end of preProcessContext.
     */
    private final OrgTypeService orgTypeService;
    private final OrgExtensionService orgExtensionService;
    private final UserDao userDao;
    private final RoleDao roleDao;
    private final OrgCompanyNoDao orgCompanyNoDao;
    /**
     * Bean Validation entry point; validate uses it with the OnCreate or OnUpdate group depending
     * on whether the org is new.
     */
    private final Validator validator;

    /**
     * Constructor injection: each collaborator is stored as given and none is looked up later.
     */
    public PersistenceOrgService(OrgStructDao orgStructDao, CompanyDao companyDao,
                                 RoleOrgRelDao roleOrgRelDao, OrgUserRelDao orgUserRelDao,
                                 TenantDao tenantDao, TenantPolicyDao tenantPolicyDao,
                                 CompanyApplyDao companyApplyDao, CompanyService companyService, CompanyApplyService companyApplyService,
                                 OrgScopeService orgScopeService, OrgTypeService orgTypeService, OrgExtensionService orgExtensionService,
                                 UserDao userDao, RoleDao roleDao,
                                 OrgCompanyNoDao orgCompanyNoDao,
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
        this.orgCompanyNoDao = orgCompanyNoDao;
        this.validator = validator;
    }

    /**
     * Entry step for any AbstractPersistenceOrgContext: loads the Tenant entity when only a
     * positive tenant id is known and, for a PersistenceOrgContext, runs the full
     * preProcessContext. The preProcessed flag is set only at the end, after preProcessContext has
     * passed its own preProcessed check, so the later call to preProcessContext from saveBasicOrg
     * returns at once instead of repeating the queries. A missing tenant row throws
     * IllegalArgumentException in both lookups.
     */
    public <C extends AbstractPersistenceOrgContext> void preProcess(C context) {
        Assert.notNull(context, "context must not be null");
        log.info("preProcess.class = {}, context = {}", context.getClass().getSimpleName(), context);

        // A context already prepared returns here, so passing a context through preProcess twice
        // costs no queries.
        if (context.isPreProcessed()) {
            log.debug("context.isPreProcessed, return");
            return;
        }

        Long tenantId = context.getTenantId();
        Tenant tenant = context.getTenant();
        // A null, zero or negative tenant id skips the lookup and leaves the tenant empty; a
        // tenant entity already on the context is never reloaded here.
        if (tenantId != null && tenantId > 0L && tenant == null) {
            tenant = this.tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + tenantId + ")"));
            context.setTenant(tenant);
        }

        // Other context types get only the tenant loading above and below.
        if (context instanceof PersistenceOrgContext) {
            preProcessContext((PersistenceOrgContext) context);
        }

        // preProcessContext may set the tenant id from the request, so the tenant entity is looked
        // up again when it is still missing. Example: a context with no tenant id whose request
        // carries tenant 5, and no stored org to borrow a tenant from, gets tenant 5 loaded here.
        if (context.getTenantId() != null && context.getTenantId() > 0L && context.getTenant() == null) {
            tenant = this.tenantDao.findById(context.getTenantId()).orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + tenantId + ")"));
            context.setTenant(tenant);
        }

        // Set even when preProcessContext stopped early with returnNow; it stays false only when
        // an exception escapes, so a retried context is processed again.
        context.setPreProcessed(Boolean.TRUE);
    }

    /**
     * Checks the request with Bean Validation, using the OnCreate group for a new org and OnUpdate
     * otherwise; no request means nothing to check. newOrg here reflects only an org entity
     * already on the context, since the search for a stored org by id, code or company runs after
     * this call. Company-type requests must also carry a company, whose own constraints are
     * checked with the same group.
     */
    private void validate(PersistenceOrgContext context) {
        log.info("validate.context = {}", context);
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

        if (!orgViolations.isEmpty()) {
            // Each violation becomes its property path followed directly by its message, and the
            // results are joined by commas; two violations on orgName and orgCode give
            // "orgName<message>,orgCode<message>".
            String errorMsgs = orgViolations.stream().map(violation -> violation.getPropertyPath() + violation.getMessage())
                    .collect(Collectors.joining(","));
            log.info(errorMsgs);

            // Strict contexts fail with all messages in the exception; otherwise returnNow stops
            // this and every later step, and the messages are only logged.
            if (context.getStrict()) {
                throw new IllegalArgumentException(errorMsgs);
            } else {
                context.setReturnNow(Boolean.TRUE);
                return;
            }
        }

        // A null org type skips the company checks entirely.
        if (orgRequest.getOrgType() != null) {
            if (OrgType.COMPANY.equalsType(orgRequest.getOrgType())) {
                if (orgRequest.getCompany() == null) {
                    String message = "company对象不能为空";
                    log.info(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    } else {
                        // In non-strict mode a company-type request without a company is saved as
                        // a normal org instead of being stopped. The request itself is changed,
                        // and codeConvertId later reads this new type when it sets orgTypeStr.
                        orgRequest.setOrgType(OrgType.NORMAL.getValueStr());
                    }
                } else {
                    Set<ConstraintViolation<CompanyModel.Request.Save>> companyViolations;
                    if (context.isNewOrg()) {
                        companyViolations = this.validator.validate(orgRequest.getCompany(), ValidationGroup.OnCreate.class);
                    } else {
                        companyViolations = this.validator.validate(orgRequest.getCompany(), ValidationGroup.OnUpdate.class);
                    }
                    // Company violations are reported and handled exactly like org violations.
                    if (!companyViolations.isEmpty()) {
                        String errorMsgs = companyViolations.stream()
                                .map(violation -> violation.getPropertyPath() + violation.getMessage())
                                .collect(Collectors.joining(","));
                        log.info(errorMsgs);

                        if (context.getStrict()) {
                            throw new IllegalArgumentException(errorMsgs);
                        } else {
                            context.setReturnNow(Boolean.TRUE);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the context from the request and the database before anything is written: tenant,
     * flags, company, existing org, application policy, filtered user and role id sets, preloaded
     * relations, numeric org type and parent. Each stage can end the method through returnNow,
     * leaving later fields unset; the save steps check isReturnNow and then do nothing. The
     * preProcessed guard makes a second call a no-op once preProcess has finished.
     */
    private void preProcessContext(PersistenceOrgContext context) {
        log.info("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.isPreProcessed()) {
            return;
        }
        if (context.isReturnNow()) {
            return;
        }

        // Runs first so the overwrite, application and company flags from the request are on the
        // context before the policy check below reads withApplication.
        setOverwrite(context);

        OrgModel.Request.Save orgRequest = context.getOrgRequest();

        Long tenantId = context.getTenantId();
        Tenant tenant = context.getTenant();
        // A tenant entity on the context wins over a differing tenant id; example: tenantId 3 with
        // a tenant entity whose id is 4 becomes tenantId 4.
        if (tenant != null && ObjectUtils.notEqual(tenantId, tenant.getTenantId())) {
            tenantId = tenant.getTenantId();
            context.setTenantId(tenantId);
        }

        String orgCode = null;
        String taxNum = null;
        if (orgRequest != null) {
            // A positive request tenant must equal the context's tenant when the context has one;
            // a mismatch always throws, strict or not. With no context tenant, the request's
            // tenant is adopted.
            if (orgRequest.getTenantId() != null && orgRequest.getTenantId() > 0L) {
                if (context.getTenantId() != null && !Objects.equals(context.getTenantId(), orgRequest.getTenantId())) {
                    String message = "组织报文中的租户(" + orgRequest.getTenantId() + ")和上下文的租户("
                            + context.getTenantId() + ")不一致";
                    log.warn(message);
                    throw new IllegalArgumentException(message);
                }

                tenantId = orgRequest.getTenantId();
            }
            // Request values replace context values only when present: ids must be positive and
            // the type non-blank, so a request that leaves them out keeps the context's settings.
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
            if (StringUtils.isNotBlank(orgRequest.getOrgType())) {
                context.setOrgTypeStr(orgRequest.getOrgType());
            }
            orgCode = orgRequest.getOrgCode();
            CompanyModel.Request.Save companyRequest = orgRequest.getCompany();
            if (companyRequest != null) {
                // A positive company id from the request is kept on the context; the tax number is
                // held for the company lookup and for the duplicate-org message.
                if (companyRequest.getCompanyId() != null && companyRequest.getCompanyId() > 0L) {
                    context.setCompanyId(companyRequest.getCompanyId());
                }
                taxNum = companyRequest.getTaxNum();

                // A blank org name is filled from the company name before validate runs, so the
                // validator sees the filled name.
                if (StringUtils.isBlank(orgRequest.getOrgName())) {
                    orgRequest.setOrgName(companyRequest.getCompanyName());
                }
            }
        }
        // Spring's Assert throws IllegalArgumentException when no tenant id came from the context,
        // the tenant entity or the request; this check ignores the strict flag.
        Assert.notNull(tenantId, "租户id(" + tenantId + ")不能为空");
        context.setTenantId(tenantId);

        Optional<Long> orgIdOptional = Optional.ofNullable(context.getOrgId());
        OrgStruct org = context.getOrg();
        // An org entity already on the context means an update: it clears newOrg and fills a
        // missing org id and org type from the entity.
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

        // Validation comes after the request values are merged and before any company or org
        // query, so an invalid request costs no lookups.
        validate(context);

        if (context.isReturnNow()) {
            return;
        }

        Long companyId = context.getCompanyId();
        // The company is looked up only with a positive id or a non-blank tax number, and the id
        // wins when both are given; a company already on the context is never replaced here.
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
            List<Company> companies = this.companyDao.findAll(CompanyQueryHelper.querySpecification(companyQuery));
            companies = companies.stream().filter(Objects::nonNull).collect(Collectors.toList());
            // No match by id is an error, but no match by tax number is not: the company is then
            // simply new, as newCompany records below.
            if (companies.isEmpty()) {
                if (companyId != null && companyId > 0L) {
                    String message = "错误的公司id:" + companyId;
                    log.info(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    }
                    context.setReturnNow(Boolean.TRUE);
                    return;
                }
            } else {
                // More than one company for the query stops the save, since the org could not be
                // tied to one of them.
                if (companies.size() > 1) {
                    String message = "找到超过一个对应的公司(query:" + companyQuery + ")";
                    log.info(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    }
                    context.setReturnNow(Boolean.TRUE);
                    return;
                } else {
                    // The single match becomes the company and is also attached to an org entity
                    // already on the context.
                    Optional<Company> companyOptional = companies.stream().findFirst();
                    if (companyOptional.isPresent()) {
                        company = companyOptional.get();
                        if (org != null) {
                            org.setCompany(company);
                        }
                    }
                    company = companies.stream().findFirst().orElse(null);
                }
            }
        }
        // newCompany is true whenever no company entity was found or given, including requests
        // without any company.
        if (company != null) {
            context.setNewCompany(Boolean.FALSE);
            companyId = company.getCompanyId();
            context.setCompany(company);
            context.setCompanyId(companyId);
        } else {
            context.setNewCompany(Boolean.TRUE);
        }

        // A stored org is searched only when none is on the context and there is an org id, a
        // non-blank org code or a found company; the local orgId keeps the value known before this
        // search.
        boolean okWithFindOrg = orgIdOptional.isPresent() || StringUtils.isNotBlank(orgCode);
        Long orgId = orgIdOptional.orElse(null);
        if (org == null && (okWithFindOrg || (company != null && company.getCompanyId() != null))) {
            Long companyIdQuery = company == null ? null : company.getCompanyId();
            String orgCodeQuery = orgCode;
            Long tenantIdQuery = tenantId;
            // Criteria: always the tenant; a positive org id matches that org alone; otherwise the
            // company id or the org code, joined by OR when both exist. Example: no id, company 9
            // and code "A1" match orgs of the tenant with company 9 or code A1. The intersection
            // cast makes the lambda Serializable.
            Specification<OrgStruct> orgSpecification = (Specification<OrgStruct> & Serializable) (root, query, builder) -> {
                Predicate predicate = builder.equal(root.get(OrgStruct_.tenantId), tenantIdQuery);
                if (orgId != null && orgId > 0L) {
                    predicate = builder.and(predicate, builder.equal(root.get(OrgStruct_.orgId), orgId));
                } else {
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
                }
                return predicate;
            };
            // The named entity graph is applied only when no tenant entity is on the context; the
            // found org's tenant is then read a few steps below to fill the context.
            EntityGraph orgEntityGraph = null;
            if (tenant == null) {
                orgEntityGraph = EntityGraphs.named("Org.graph.tenant");
            }
            List<OrgStruct> orgs;
            if (orgEntityGraph == null) {
                orgs = this.orgStructDao.findAll(orgSpecification);
            } else {
                orgs = this.orgStructDao.findAll(orgSpecification, orgEntityGraph);
            }

            // Several matches stop the save, so the loop below only ever sees one org.
            if (!orgs.isEmpty()) {
                if (orgs.size() > 1) {
                    String message = "查询到多个组织实体(orgId = " + orgId + ", orgCode = " + orgCode + ", taxNum = " + taxNum + ")";
                    log.warn(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    } else {
                        context.setReturnNow(Boolean.TRUE);
                        return;
                    }
                }
                // With no org id supplied, a match on the same code means the code is taken, and a
                // match whose company differs from the found company id is refused too. Either
                // refusal throws in strict mode and sets returnNow otherwise.
                for (OrgStruct existOrg : orgs) {
                    if (null == orgId) {
                        if (StringUtils.isNotBlank(orgCode) && Objects.equals(existOrg.getOrgCode(), orgCode)) {
                            String message = "组织代码已存在, tenantId:" + tenantId + ", orgCode:" + orgCode;
                            log.warn(message);
                            if (context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            } else {
                                context.setReturnNow(Boolean.TRUE);
                                return;
                            }
                        }
                        if (companyId != null && !Objects.equals(existOrg.getCompanyId(), companyId)) {
                            String message = "公司组织已存在, tenantId:" + tenantId + ", companyId:" + companyId;
                            log.warn(message);
                            if (context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            } else {
                                context.setReturnNow(Boolean.TRUE);
                                return;
                            }
                        }
                    }
                    // The match becomes the org either way; only when it is a company-type org, a
                    // company was looked up and found, and that company does not differ from both
                    // the requested id and tax number, is the company also written to the context
                    // and the entity.
                    if (!OrgType.COMPANY.equalsType(existOrg.getOrgType())
                            || !okWithFindCompany
                            || company == null
                            || (companyId != null && !Objects.equals(company.getCompanyId(), companyId)
                            && !StringUtils.isBlank(taxNum) && !Objects.equals(company.getTaxNum(), taxNum))) {
                        org = existOrg;
                        continue;
                    }

                    org = existOrg;

                    context.setCompanyId(company.getCompanyId());
                    context.setCompany(company);
                    org.setCompany(company);

                    break;
                }
                // A found org turns the save into an update and is given status 1 on the entity,
                // which saveBasicOrg later saves.
                context.setNewOrg(Boolean.FALSE);
                org.setStatus(1);
                context.setOrg(org);
                context.setOrgId(org.getOrgId());

                // The context's tenant is taken from the org when it had none; otherwise the org
                // gets the context's tenant if it lacks one.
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

        // The tenant policy createCompanyAudit decides whether a company goes through an
        // application: a first value of "1" means yes and any other value means no, overriding the
        // request. Without the policy, the request's value is used only when the context has none.
        List<String> tenantPolicies = this.tenantPolicyDao.findPoliciesByTenantIdAndName(tenantId, "createCompanyAudit");
        if (tenantPolicies.isEmpty()) {
            if (context.getWithApplication() == null && orgRequest != null && orgRequest.getWithApplication() != null) {
                context.setWithApplication(orgRequest.getWithApplication());
            }
        } else {
            String policy = tenantPolicies.stream().findFirst().get();
            boolean withApplication = Objects.equals("1", policy);
            context.setWithApplication(withApplication);
        }

        // 过滤掉不存在的用户id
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
        // All four user id sets are checked with one query that fetches only the id attribute and
        // carries no tenant id; ids without a user row are then dropped from each set. Example:
        // binding {1,2,3} with users 1 and 3 stored becomes {1,3}.
        if (CollectionUtils.isNotEmpty(allValidUserIds)) {
            List<User> users = this.userDao.listAttributes(UserModel.Request.Query.builder()
                            .userIdSet(allValidUserIds)
                            .attributes(Stream.of("id").collect(Collectors.toSet()))
                            .build()
                    , Sort.unsorted());
            Set<Long> finalAllValidUserIds = users.stream().map(User::getId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(bindingUserIds)) {
                bindingUserIds = bindingUserIds.stream().filter(id -> finalAllValidUserIds.stream().anyMatch(validId -> Objects.equals(validId, id))).collect(Collectors.toSet());
                context.setBindingUserIds(bindingUserIds);
            }
            if (CollectionUtils.isNotEmpty(unbindingUserIds)) {
                unbindingUserIds = unbindingUserIds.stream().filter(id -> finalAllValidUserIds.stream().anyMatch(validId -> Objects.equals(validId, id))).collect(Collectors.toSet());
                context.setUnbindingUserIds(unbindingUserIds);
            }
            if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
                bindingAdminIds = bindingAdminIds.stream().filter(id -> finalAllValidUserIds.stream().anyMatch(validId -> Objects.equals(validId, id))).collect(Collectors.toSet());
                context.setBindingAdminIds(bindingAdminIds);
            }
            if (CollectionUtils.isNotEmpty(unbindingAdminIds)) {
                unbindingAdminIds = unbindingAdminIds.stream().filter(id -> finalAllValidUserIds.stream().anyMatch(validId -> Objects.equals(validId, id))).collect(Collectors.toSet());
                context.setUnbindingAdminIds(unbindingAdminIds);
            }
        }

        // 去除存在于删除集合的绑定用户id集合
        if (CollectionUtils.isNotEmpty(bindingUserIds) && CollectionUtils.isNotEmpty(unbindingUserIds)) {
            // When an id is both bound and unbound, unbinding wins: binding {1,2} with unbinding
            // {2} becomes {1}. The same rule is applied to admins and roles below.
            bindingUserIds = bindingUserIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> CollectionUtils.isEmpty(context.getUnbindingUserIds()) ? Boolean.TRUE : !context.getUnbindingUserIds().contains(id))
                    .collect(Collectors.toSet());
            context.setBindingUserIds(bindingUserIds);
        }
        // 去除存在于删除集合的绑定管理员id集合
        if (CollectionUtils.isNotEmpty(bindingAdminIds) && CollectionUtils.isNotEmpty(unbindingAdminIds)) {
            bindingAdminIds = bindingAdminIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> CollectionUtils.isEmpty(context.getUnbindingAdminIds()) ? Boolean.TRUE : !context.getUnbindingAdminIds().contains(id))
                    .collect(Collectors.toSet());
            context.setBindingAdminIds(bindingAdminIds);
            // The admin limit is checked only when both admin sets are non-empty after filtering,
            // and it throws InvalidDataException whatever the strict flag. Example with limit 1:
            // binding {5,6} and unbinding {7} give 2 - 1 = 1 and pass; binding {5,6,8} and
            // unbinding {7} give 2 and throw.
            int bindAdminSize = CollectionUtils.isNotEmpty(bindingAdminIds) ? bindingAdminIds.size() : 0;
            int unbindAdminSize = CollectionUtils.isNotEmpty(unbindingAdminIds) ? unbindingAdminIds.size() : 0;
            if (bindAdminSize - unbindAdminSize > context.getOrgAdminLimit()) {
                throw new InvalidDataException("当前组织仅允许设置一个管理员");
            }
        }

        // Role ids go through the same existence filter, by id only, with one query for both sets.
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
            List<Role> roles = this.roleDao.findAttributes(RoleModel.Request.Query.builder()
                            .ids(allValidRoleIds)
                            .attributes(Stream.of("id").collect(Collectors.toSet()))
                            .build()
                    , Sort.unsorted());
            Set<Long> finalAllValidRoleIds = roles.stream().map(Role::getId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
                bindingRoleIds = bindingRoleIds.stream().filter(id -> finalAllValidRoleIds.stream().anyMatch(validId -> Objects.equals(validId, id))).collect(Collectors.toSet());
                context.setBindingRoleIds(bindingRoleIds);
            }
            if (CollectionUtils.isNotEmpty(unbindingRoleIds)) {
                unbindingRoleIds = unbindingRoleIds.stream().filter(id -> finalAllValidRoleIds.stream().anyMatch(validId -> Objects.equals(validId, id))).collect(Collectors.toSet());
                context.setUnbindingRoleIds(unbindingRoleIds);
            }
        }

        // 去除存在于删除集合的绑定角色id集合
        if (CollectionUtils.isNotEmpty(bindingRoleIds) && CollectionUtils.isNotEmpty(unbindingRoleIds)) {
            bindingRoleIds = bindingRoleIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> CollectionUtils.isEmpty(context.getUnbindingRoleIds()) ? Boolean.TRUE : !context.getUnbindingRoleIds().contains(id))
                    .collect(Collectors.toSet());
            context.setBindingRoleIds(bindingRoleIds);
        }

        // Relations are preloaded only when the org id was known before the org search (from the
        // request, the context or an org entity on it), not when the org was found by code or
        // company. Values already on the context are kept.
        if (orgId != null && orgId > 0L) {
            if (context.getExistRoleRels() == null
                    && (CollectionUtils.isNotEmpty(bindingRoleIds) || CollectionUtils.isNotEmpty(unbindingRoleIds))) {
                RoleOrgRelModel.Request.Query roleOrgRelQuery = RoleOrgRelModel.Request.Query.builder()
                        .tenantId(tenantId)
                        .orgId(orgId)
                        .attributes(RoleOrgRel.ROLE_ID_ATTRIBUTES)
                        .build();
                List<RoleOrgRel> existRoleRels = this.roleOrgRelDao.findAttributes(roleOrgRelQuery, Sort.unsorted());
                if (log.isDebugEnabled()) {
                    log.debug("exist role-org-rels.size = " + existRoleRels.size());
                }
                context.setExistRoleRels(existRoleRels);
            }
            if (org != null) {
                // User relations are loaded for every involved user in any org of the tenant, not
                // just this org, so the scope-wide binding and the overwrite deletions in
                // bindUsers see them. The org's current admin relations (type 2) are loaded in the
                // same branch for the admin checks in bindUsers.
                if (context.getExistUserRels() == null
                        && (CollectionUtils.isNotEmpty(bindingUserIds)
                        || CollectionUtils.isNotEmpty(unbindingUserIds)
                        || CollectionUtils.isNotEmpty(bindingAdminIds)
                        || CollectionUtils.isNotEmpty(unbindingAdminIds))) {
                    Set<Long> userIds = new HashSet<>();
                    if (CollectionUtils.isNotEmpty(bindingUserIds)) {
                        userIds.addAll(bindingUserIds);
                    }
                    if (CollectionUtils.isNotEmpty(unbindingUserIds)) {
                        userIds.addAll(unbindingUserIds);
                    }
                    if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
                        userIds.addAll(bindingAdminIds);
                    }
                    if (CollectionUtils.isNotEmpty(unbindingAdminIds)) {
                        userIds.addAll(unbindingAdminIds);
                    }
                    OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                            .tenantId(tenantId)
                            .userIds(userIds)
                            .build();
                    List<OrgUserRel> existUserRels = this.orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery), Sort.unsorted());
                    if (log.isDebugEnabled()) {
                        log.debug("exist org-user-rels.size = " + existUserRels.size());
                    }
                    context.setExistUserRels(existUserRels);

                    orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                            .tenantId(tenantId)
                            .orgId(org.getId())
                            .relType(2)
                            .build();
                    List<OrgUserRel> existAdminRels = this.orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery), Sort.unsorted());
                    context.setExistAdminRels(new HashSet<>(existAdminRels));
                }
            }
        }

        if (orgRequest != null) {
            // orgTypeService maps the request's type code to a numeric id for this tenant; when it
            // returns one, its string form replaces orgTypeStr, otherwise orgTypeStr keeps its
            // earlier value.
            Integer orgType = orgTypeService.codeConvertId(context.getTenantId(), orgRequest.getOrgType());
            if (orgType != null) {
                String orgTypeStr = String.valueOf(orgType);
                context.setOrgTypeStr(orgTypeStr);
            }
        }

        // The parent is settled last because setParentId reads orgTypeStr, the org id and the
        // company id as set above, and may change the type.
        setParentId(context);
    }

    /**
     * The parent is taken by id (active orgs only), then by code (any status). Failing both, it
     * is the context's parent (a batch's), else the tenant's first root, unless this org is itself
     * a root. A parent id that is not positive is treated as no parent.
     */
    private void setParentId(PersistenceOrgContext context) {
        log.info("setParentId.context = {}", context);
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
        // The lookup by id asks only for orgs with status 1 and fetches only the org id; an id
        // with no such org stops the save rather than falling back to the code.
        if (orgRequest.getParentId() != null && orgRequest.getParentId() > 0L) {
            OrgModel.Request.Query.QueryBuilder parentOrgQueryBuilder = OrgModel.Request.Query.builder().tenantId(tenantId)
                    .orgId(orgRequest.getParentId())
                    .status(1)
                    .attributes(Stream.of("orgId").collect(Collectors.toSet()));
            List<OrgStruct> parentOrgs = this.orgStructDao.listAttributes(parentOrgQueryBuilder.build(), Sort.unsorted());
            String message = "非法的父级组织id(" + orgRequest.getParentId() + ")";
            if (parentOrgs.isEmpty()) {
                log.warn(message);

                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }

                context.setReturnNow(Boolean.TRUE);
                return;
            } else {
                parentId = parentOrgs.stream().map(OrgStruct::getOrgId).findFirst().orElseThrow(() -> new IllegalArgumentException(message));
            }
        }
        // The code lookup runs only when no id gave a parent, and it has no status filter.
        if (parentId == null && StringUtils.isNotBlank(orgRequest.getParentCode())) {
            OrgModel.Request.Query.QueryBuilder parentOrgQueryBuilder = OrgModel.Request.Query.builder().tenantId(tenantId)
                    .orgCode(orgRequest.getParentCode())
                    .attributes(Stream.of("orgId").collect(Collectors.toSet()));
            List<OrgStruct> parentOrgs = this.orgStructDao.listAttributes(parentOrgQueryBuilder.build(), Sort.unsorted());
            String message = "非法的父级组织code(" + orgRequest.getParentCode() + ")";
            if (parentOrgs.isEmpty()) {
                log.warn(message);

                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }

                context.setReturnNow(Boolean.TRUE);
                return;
            } else {
                parentId = parentOrgs.stream().map(OrgStruct::getOrgId).findFirst().orElseThrow(() -> new IllegalArgumentException(message));
            }
        }

        // A batch hands its parent on in the context: it serves where the request names none.
        if (parentId == null) {
            parentId = context.getParentId();
        }
        if (parentId == null) {
            List<Long> rootIds = this.orgStructDao.findRootIdsByTenantId(tenantId);
            if (!rootIds.isEmpty()) {
                if (context.getOrgId() == null || !rootIds.contains(context.getOrgId())) {
                    parentId = rootIds.stream().filter(Objects::nonNull).findFirst().orElse(null);
                }
            }
        }

        if (parentId != null && parentId <= 0L) {
            parentId = null;
        }
        context.setParentId(parentId);
        if (parentId != null) {
            // An org that has a parent cannot stay a group; its type becomes normal.
            if (OrgType.GROUP.equalsType(context.getOrgTypeStr())) {
                context.setOrgTypeStr(OrgType.NORMAL.getValueStr());
            }
            // A company-type org may not repeat a company already used by another org under the
            // same parent; on update the org's own row is excluded from the count. Example: parent
            // 2 already holds an org for company 9, so a second org for company 9 under parent 2
            // is refused.
            if (OrgType.COMPANY.equalsType(context.getOrgTypeStr())) {
                if (context.getCompanyId() != null && context.getCompanyId() > 0L) {
                    long countCompanies;
                    if (context.getOrgId() != null && context.getOrgId() > 0L) {
                        countCompanies = this.orgStructDao.countCompaniesByParentIdAndCompanyIdAndNotOrgId(parentId, context.getCompanyId(), context.getOrgId());
                    } else {
                        countCompanies = this.orgStructDao.countCompaniesByParentIdAndCompanyId(parentId, context.getCompanyId());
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
            }
        } else {
            // Still no parent: a group may stay without one, but any other type gets the tenant's
            // first root id as parent, and a tenant without roots stops the save.
            if (!OrgType.GROUP.equalsType(context.getOrgTypeStr())) {
                log.warn("非集团组织的父级组织为空: tenantId:{},orgCode:{},orgName:{}", tenantId, orgRequest.getOrgCode(), orgRequest.getOrgName());

                List<Long> rootIds = this.orgStructDao.findRootIdsByTenantId(tenantId);

                String message = "未找到租户(" + tenantId + ")的根组织";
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
     * Copies the request's overwrite and company flags to the context. isOverwrite is filled only
     * when unset, while a non-null withApplication, uniqueCompany or allowUseExistCompany in the
     * request always replaces the context value. The role and user overwrite flags default to the
     * general one when they have no value of their own; example: isOverwrite true with
     * isRoleOverwrite unset gives isRoleOverwrite true.
     */
    private void setOverwrite(PersistenceOrgContext context) {
        if (context == null) {
            return;
        }
        log.info("setOverwrite.context = {}", context);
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
            if (orgRequest.getWithApplication() != null) {
                context.setWithApplication(orgRequest.getWithApplication());
            }
            if (orgRequest.getUniqueCompany() != null) {
                context.setUniqueCompany(orgRequest.getUniqueCompany());
            }
            if (orgRequest.getAllowUseExistCompany() != null) {
                context.setAllowUseExistCompany(orgRequest.getAllowUseExistCompany());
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
     * Refuses to create a company that already exists or is pending. For a request with a company
     * and a non-blank tax number, a committed company with that tax number or an application with
     * it in this tenant stops the save. A company already on the context with the same tax number
     * is accepted, since the org then reuses it.
     */
    private void validCompanyExist(PersistenceOrgContext context) {
        log.info("validCompanyExist.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }

        // A blank type is checked like a company type; only a non-blank, non-company type skips
        // the check.
        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        // 非公司组织无需校验
        if (orgRequest == null || (StringUtils.isNotBlank(orgRequest.getOrgType()) && !OrgType.COMPANY.equalsType(orgRequest.getOrgType()))) {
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

        if (context.getCompany() != null && Objects.equals(taxNum, context.getCompany().getTaxNum())) {
            // 公司已存在
        } else {
            // The committed count takes no tenant argument, unlike the application count that
            // follows it.
            long countCompanies = this.companyDao.countCommittedByTaxNum(taxNum);
            if (countCompanies > 0L) {
                String message = "税号为:" + taxNum + "公司已存在, 不能重复创建";
                log.warn(message);

                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }

                context.setReturnNow(Boolean.TRUE);
                return;
            }
            long countApply = this.companyApplyDao.countByTenantIdAndTaxNum(tenantId, taxNum);
            if (countApply > 0L) {
                String message = "税号为:" + taxNum + "公司已申请, 待审批中不能重复申请";
                log.warn(message);

                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }

                context.setReturnNow(Boolean.TRUE);
                return;
            }
        }
    }

    /**
     * Writes the org row. It reuses the org entity on the context or creates one, copies the
     * request onto it apart from the ignored properties, applies tenant, type, description and
     * company, and enforces company uniqueness within and across tenants before saving and
     * flushing. The saved instance and its id go back to the context for the later steps, which
     * need the id of a new org.
     */
    public void saveBasicOrg(PersistenceOrgContext context) {
        log.info("saveBasicOrg.context = {}", context);

        if (context.isReturnNow()) {
            return;
        }

        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (null == orgRequest) {
            return;
        }
        // A no-op when preProcess already ran; otherwise this is where the context is prepared.
        preProcessContext(context);
        validCompanyExist(context);

        OrgStruct org;
        if (context.getOrg() == null) {
            org = new OrgStruct();
        } else {
            org = context.getOrg();
        }
        // An existing entity keeps its tenant here; only an entity without one takes the
        // context's.
        if (org.getTenantId() == null) {
            org.setTenantId(context.getTenantId());
        }
        if (context.getParentId() != null) {
            org.setParentId(context.getParentId());
        }
        // A per-call copy, so names added from the context and tenantId never enter the shared
        // constant.
        Set<String> ignoreProperties = new HashSet<>(PersistenceOrgService.ORG_COPY_IGNORE_PROPERTIES);
        if (context.getUpdateIgnoreProperties() != null) {
            ignoreProperties.addAll(context.getUpdateIgnoreProperties());
        }
        // When the tenant may change, the request's tenantId is not copied; the context's tenant
        // is written just below instead.
        if (context.isAllowChangeTenant()) {
            ignoreProperties.add("tenantId");
        }

        BeanUtils.copyProperties(orgRequest, org, ignoreProperties.toArray(new String[0]));

        // Otherwise the entity's tenant id, possibly just copied from the request, becomes the
        // context's, so later steps use the tenant the row is saved with.
        if (context.getTenantId() != null) {
            if (context.isAllowChangeTenant() && org.getTenantId() != null
                    && !Objects.equals(context.getTenantId(), org.getTenantId())) {
                org.setTenantId(context.getTenantId());
            } else {
                context.setTenantId(org.getTenantId());
            }
        }

        // A non-blank orgTypeStr from the context overrides whatever type the copy wrote.
        String orgTypeStr = context.getOrgTypeStr();
        if (StringUtils.isNotBlank(orgTypeStr)) {
            org.setOrgType(orgTypeStr);
        }
        if (org.getOrgDesc() == null) {
            org.setOrgDesc(org.getOrgName());
        }

        Long companyId = context.getCompanyId();
        // Collects the tenant ids of orgs already using this company, leaving this org's id out on
        // update so that saving the same org again does not count against itself.
        if (companyId != null && companyId > 0L) {
            List<Long> companyTenantIds;
            if (context.getOrgId() == null) {
                companyTenantIds = this.orgStructDao.findCommittedTenantIdsByCompanyId(companyId);
            } else {
                companyTenantIds = this.orgStructDao.findCommittedTenantIdsByCompanyIdAndNotOrgId(companyId, context.getOrgId());
            }
            // With uniqueCompany, a company may back only one org per tenant; example: tenant 7
            // saving a new org for company 3 while another tenant-7 org already uses company 3 is
            // refused.
            if (context.isUniqueCompany() && context.getTenantId() != null && context.getTenantId() > 0L) {
                if (companyTenantIds.stream().anyMatch(tenantId -> Objects.equals(context.getTenantId(), tenantId))) {
                    StringBuilder messageBuilder = new StringBuilder("同一个公司(");
                    if (context.getCompany() != null && StringUtils.isNotBlank(context.getCompany().getTaxNum())) {
                        messageBuilder.append("税号:").append(context.getCompany().getTaxNum());
                    } else {
                        messageBuilder.append("companyId").append(":").append(companyId);
                    }
                    messageBuilder.append(")尝试在租户(").append("tenantId").append(":").append(context.getTenantId()).append(")下重复创建");

                    String message = messageBuilder.toString();
                    log.warn(message);

                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    }

                    context.setReturnNow(Boolean.TRUE);
                    return;
                }
            }
            // When a new org or a changed company would use a company already bound in another
            // tenant, the save is refused unless allowUseExistCompany is set; keeping the same
            // company on an update skips this check.
            if ((context.isNewOrg() || !Objects.equals(org.getCompanyId(), companyId))
                    && !context.isAllowUseExistCompany()) {
                if (companyTenantIds.stream().anyMatch(tenantId -> !Objects.equals(context.getTenantId(), tenantId))) {
                    StringBuilder messageBuilder = new StringBuilder("尝试在租户(tenantId:")
                            .append(context.getTenantId())
                            .append(")下创建公司(");
                    if (context.getCompany() != null && StringUtils.isNotBlank(context.getCompany().getTaxNum())) {
                        messageBuilder.append("税号:").append(context.getCompany().getTaxNum());
                    } else {
                        messageBuilder.append("companyId").append(":").append(companyId);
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
            }
            org.setCompanyId(companyId);
        }
        // Falls back to the company entity's id when no positive company id was on the context.
        if (org.getCompanyId() == null && context.getCompany() != null) {
            org.setCompanyId(context.getCompany().getCompanyId());
        }
        // While the company still waits for an application (withApplication set, a company in the
        // request, none found), the org is stored with status 0.
        if (context.getWithApplication() != null && context.getWithApplication() && orgRequest.getCompany() != null && context.getCompany() == null) {
            org.setStatus(0);
        }

        // saveAndFlush writes at once and returns the managed instance, so a new org has its
        // generated id before addOrgIntoOrgScope and the relation steps use it.
        org = this.orgStructDao.saveAndFlush(org);

        context.addOrgIntoOrgScope(org);
        context.setOrg(org);
        context.setOrgId(org.getId());
    }

    /**
     * Creates or updates the company for the org when no application is required. A positive
     * company id loads that company and saves the request over it only with mergeCompany;
     * otherwise the request is saved as a new or merged company whose host tenant defaults to the
     * current one. The company is then linked to the tenant through saveTenantCompany and put on
     * the context and the org entity.
     */
    public void saveCompany(PersistenceOrgContext context) {
        log.info("saveCompany.context = {}", context);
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
        // With withApplication true the company is created through applyCompany instead, so
        // nothing is saved here.
        if (context.getWithApplication() != null && context.getWithApplication()) {
            return;
        }
        // 未知的组织类型
        if (StringUtils.isNotBlank(orgRequest.getOrgType())) {
            // A non-blank type is compared with each OrgType value string; a type matching none
            // skips the company, while a blank type goes on.
            Optional<OrgType> optionalOrgType = Arrays.stream(OrgType.values())
                    .filter(orgType -> Objects.equals(orgType.getValueStr(), orgRequest.getOrgType())).findFirst();
            if (!optionalOrgType.isPresent()) {
                return;
            }
        }

        Company company;
        if (orgRequest.getCompany().getCompanyId() != null && orgRequest.getCompany().getCompanyId() > 0L) {
            company = this.companyService.findById(orgRequest.getCompany().getCompanyId());
            if (context.isMergeCompany()) {
                company = this.companyService.save(orgRequest.getCompany(), Boolean.TRUE, context.isOverwriteSecondaryCompany());
            }
        } else {
            if (orgRequest.getCompany().getHostTenantId() == null) {
                orgRequest.getCompany().setHostTenantId(context.getTenantId());
            }
            company = this.companyService.save(orgRequest.getCompany(), context.isMergeCompany(), context.isOverwriteSecondaryCompany());
        }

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
     * Files a company application when withApplication is true, passing the context's org id,
     * which saveBasicOrg sets for a new org. Any exception from apply is reported as an
     * application already pending: it is logged with its message, strict contexts get a new
     * IllegalArgumentException without the original as cause, and others get returnNow.
     */
    public void applyCompany(PersistenceOrgContext context) {
        log.info("applyCompany.context = {}", context);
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

        if (context.getWithApplication() != null && context.getWithApplication()) {
            try {
                this.companyApplyService.apply(context.getTenantId(), context.getOrgId(), companyRequest);
            } catch (Exception e) {
                String message = "税号为:" + companyRequest.getTaxNum() + "公司已申请, 待审批";
                log.warn(e.getMessage() + "," + message, e);

                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                }
                context.setReturnNow(Boolean.TRUE);
                return;
            }
        }
    }

    /**
     * Syncs the company numbers of a company-type org with the request. All numbers of the tenant
     * are loaded once; a number is inserted when new for this org, refused when another org of the
     * tenant holds it, and with overwrite this org's numbers missing from the request are deleted.
     * Example: A on org 10 and B on org 11; org 10 sending {A, C} inserts C, sending {B} is
     * refused, sending {C} with overwrite inserts C and deletes A.
     */
    public void saveCompanyNos(PersistenceOrgContext context) {
        log.info("saveCompanyNos.context = {}", context);

        if (context.isReturnNow()) {
            return;
        }

        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }
        OrgStruct org = context.getOrg();
        if (org == null) {
            return;
        }

        Set<String> requestCompanyNos;
        if (orgRequest.getCompanyNos() == null) {
            requestCompanyNos = Collections.emptySet();
        } else {
            requestCompanyNos = orgRequest.getCompanyNos();
        }
        // Orgs that are not company-typed keep their numbers untouched, even with overwrite.
        if (OrgType.COMPANY.equalsType(org.getOrgType())) {
            List<OrgCompanyNo> existOrgCompanyNos = this.orgCompanyNoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(OrgCompanyNoModel.Request.Query.builder()
                    .tenantId(org.getTenantId())
                    .build())
            );

            Set<String> duplicateCompanyNos = new HashSet<>();
            Set<OrgCompanyNo> insertingRels;
            if (CollectionUtils.isEmpty(requestCompanyNos)) {
                insertingRels = Collections.emptySet();
            } else {
                // For a new org every non-null number is a candidate; for an existing org numbers
                // it already holds are left out. The peek records numbers held by another org
                // while the set is collected, so the duplicate check below sees all of them before
                // anything is inserted.
                insertingRels = requestCompanyNos.stream()
                        .filter(companyNo -> Objects.nonNull(companyNo) && (context.isNewOrg() ? Boolean.TRUE : existOrgCompanyNos.stream()
                                .noneMatch(existCompanyNo -> StringUtils.equals(companyNo, existCompanyNo.getCompanyNo())
                                        && Objects.equals(org.getOrgId(), existCompanyNo.getOrgStructId()))))
                        .peek(companyNo -> {
                            if (existOrgCompanyNos.stream()
                                    .anyMatch(existCompanyNo -> StringUtils.equals(companyNo, existCompanyNo.getCompanyNo())
                                            && !Objects.equals(org.getOrgId(), existCompanyNo.getOrgStructId()))) {
                                duplicateCompanyNos.add(companyNo);
                            }
                        })
                        .map(companyNo -> {
                            OrgCompanyNo rel = new OrgCompanyNo();
                            rel.setTenantId(org.getTenantId());
                            rel.setOrgStructId(org.getOrgId());
                            rel.setCompanyNo(companyNo);
                            return rel;
                        })
                        .collect(Collectors.toSet());
            }
            // One duplicate stops the whole batch before any insert or delete.
            if (!CollectionUtils.isEmpty(duplicateCompanyNos)) {
                String message = "租户(tenantId: " + org.getTenantId() + ")下已存在公司编号:[" + StringUtils.join(duplicateCompanyNos.toArray(new String[0]), ",") + "]";
                log.warn(message);

                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                } else {
                    context.setReturnNow(Boolean.TRUE);
                    return;
                }
            }
            if (CollectionUtils.isNotEmpty(insertingRels)) {
                insertingRels.forEach(this.orgCompanyNoDao::saveAndFlush);
            }
            // Deletes run one by one; a failing delete is logged and the rest go on.
            if (context.getIsOverwrite() != null && context.getIsOverwrite()) {
                existOrgCompanyNos.stream()
                        .filter(rel -> Objects.equals(rel.getOrgStructId(), org.getOrgId())
                                && requestCompanyNos.stream()
                                .filter(Objects::nonNull)
                                .noneMatch(companyNo -> StringUtils.equals(companyNo, rel.getCompanyNo()))
                        )
                        .forEach(rel -> {
                            try {
                                this.orgCompanyNoDao.deleteById(rel.getId());
                            } catch (Exception e) {
                                log.warn(e.getMessage(), e);
                            }
                        });
            }
            // The entity gets the request's numbers as sent, which may be null.
            org.setCompanyNos(orgRequest.getCompanyNos());
        }
    }

    /**
     * Saves the request's extensions for the org through orgExtensionService.batchSave with the
     * general overwrite flag and puts the non-null results on the entity; a null or empty
     * extension list leaves extensions untouched. It reads the org from the context, so it belongs
     * after saveBasicOrg.
     */
    public void saveExtensions(PersistenceOrgContext context) {
        log.info("saveExtensions.context = {}", context);

        if (context.isReturnNow()) {
            return;
        }

        OrgModel.Request.Save orgRequest = context.getOrgRequest();
        if (orgRequest == null) {
            return;
        }

        OrgStruct org = context.getOrg();
        if (CollectionUtils.isNotEmpty(orgRequest.getExtensions())) {
            Set<OrgExtension> extensions = this.orgExtensionService.batchSave(org.getOrgId(), orgRequest.getExtensions(), context.getIsOverwrite());
            Set<OrgExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toSet());
            org.setExtensions(extensionDtos);
        }
    }

    /**
     * Computes, once per context, the final relation type of each involved user in each org of the
     * scope: a map from user id to org id to type, built by OrgStructUtils.bindUsers from the
     * requested types and the preloaded relations. A map already on the context is reused; when
     * nothing is requested, or no id passes the tenant check, the map stays unset.
     */
    private void loadFinalBoundUserIdAndRelTypes(PersistenceOrgContext context) {
        log.info("loadFinalBoundUserIdAndRelTypes.context = {}", context);
        if (context.getFinalBoundUserIdAndRelTypes() != null) {
            log.debug("loadFinalBoundUserIdAndRelTypes, no user to bind or unbind, return");
            return;
        }
        Set<Long> bindingUserIds = context.getBindingUserIds();
        Set<Long> bindingAdminIds = context.getBindingAdminIds();
        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        Set<Long> unbindingAdminIds = context.getUnbindingAdminIds();
        // Nothing to do only when both overwrite flags are explicitly false and all four sets are
        // empty; a null flag does not count as false.
        if (context.getIsUserOverwrite() != null
                && !context.getIsUserOverwrite()
                && context.getIsOrgAdminOverwrite() != null
                && !context.getIsOrgAdminOverwrite()
                && CollectionUtils.isEmpty(bindingUserIds)
                && CollectionUtils.isEmpty(bindingAdminIds)
                && CollectionUtils.isEmpty(unbindingUserIds)
                && CollectionUtils.isEmpty(unbindingAdminIds)) {
            log.debug("loadFinalBoundUserIdAndRelTypes, no user to bind or unbind, return");
            return;
        }

        Set<Long> paramsUserIds = new HashSet<>();
        Set<Long> userIds = null;
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            paramsUserIds.addAll(bindingUserIds);
        }
        if (CollectionUtils.isNotEmpty(unbindingUserIds)) {
            paramsUserIds.addAll(unbindingUserIds);
        }
        if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
            paramsUserIds.addAll(bindingAdminIds);
        }
        if (CollectionUtils.isNotEmpty(unbindingAdminIds)) {
            paramsUserIds.addAll(unbindingAdminIds);
        }
        if (CollectionUtils.isNotEmpty(paramsUserIds)) {
            // Unlike the existence filter in preProcessContext, this query also restricts the ids
            // to the context's tenant.
            userIds = findUserIds(context.getTenantId(), paramsUserIds);
        }

        // The org scope is refreshed on the context right before it is read.
        this.orgScopeService.filterOrgScope(context);
        List<OrgStruct> orgScope = context.getOrgScope();
        // Requested type per user id: member 1, admin 2, unbound 0, and an unbound admin drops to
        // member 1. Later merges win, in the order members, admins, unbound members, unbound
        // admins; example: a user in both binding sets ends at 2, and an admin both bound and
        // unbound ends at 1.
        Map<Long, Integer> userIdRelTypeMap = new HashMap<>();

        // 筛选有效的userId
        bindingUserIds = loadEffectiveUserIds(userIds, bindingUserIds);
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            bindingUserIds.forEach(userId -> userIdRelTypeMap.merge(userId, 1, (a, b) -> 1));
        }
        bindingAdminIds = loadEffectiveUserIds(userIds, bindingAdminIds);
        if (CollectionUtils.isNotEmpty(bindingAdminIds)) {
            bindingAdminIds.forEach(adminId -> userIdRelTypeMap.merge(adminId, 2, (a, b) -> 2));
        }

        unbindingUserIds = loadEffectiveUserIds(userIds, unbindingUserIds);
        if (CollectionUtils.isNotEmpty(unbindingUserIds)) {
            unbindingUserIds.forEach(userId -> userIdRelTypeMap.merge(userId, 0, (a, b) -> 0));
        }
        unbindingAdminIds = loadEffectiveUserIds(userIds, unbindingAdminIds);
        if (CollectionUtils.isNotEmpty(unbindingAdminIds)) {
            unbindingAdminIds.forEach(adminId -> userIdRelTypeMap.merge(adminId, 1, (a, b) -> 1));
        }

        // No surviving id means no map: finalBoundUserIdAndRelTypes stays null.
        if (userIdRelTypeMap.isEmpty()) {
            return;
        }
        List<OrgUserRel> existOrgUserRels = context.getExistUserRels();
        if (existOrgUserRels == null) {
            existOrgUserRels = Collections.emptyList();
        }

        // Existing relations become user id to (org id to type); a duplicate org for one user
        // keeps the first relation's type.
        Map<Long, Map<Long, Integer>> existUserOrgRelTypes = existOrgUserRels.stream()
                .collect(Collectors.groupingBy(OrgUserRel::getUserId))
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,

                        entry -> entry.getValue().stream()
                                .collect(Collectors.toMap(OrgUserRel::getOrgStructId, OrgUserRel::getRelType, (oldKey, newKey) -> oldKey))
                        , (oldKey, newKey) -> oldKey));
        // The result, keyed user id to org id to type, is the map bindUsers iterates.
        Map<Long, Map<Long, Integer>> finalBoundOrgIdUserIdRelTypeMap = OrgStructUtils.bindUsers(orgScope,
                existUserOrgRelTypes,
                context.getOrgId(),
                userIdRelTypeMap);

        context.setFinalBoundUserIdAndRelTypes(finalBoundOrgIdUserIdRelTypeMap);
    }

    /**
     * Turns the final relation map into OrgUserRel rows to save and existing rows to delete,
     * stored on the context for finalSaveContext; nothing is written here. Admin rules come first:
     * with admin overwrite the org's current admins that are not bound again are added to the
     * unbinding admins, and without it binding an admin other than a current one throws
     * InvalidDataException.
     */
    public void bindUsers(PersistenceOrgContext context) {
        log.info("bindUsers.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }
        Set<Long> bindingUserIds = context.getBindingUserIds();
        Set<Long> bindingAdminIds = context.getBindingAdminIds();
        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        Set<Long> unbindingAdminIds = context.getUnbindingAdminIds();
        // Skips only when nothing is requested and both overwrite flags are explicitly false.
        if (CollectionUtils.isEmpty(bindingUserIds)
                && CollectionUtils.isEmpty(bindingAdminIds)
                && context.getIsUserOverwrite() != null
                && !context.getIsUserOverwrite()
                && CollectionUtils.isEmpty(unbindingUserIds)
                && CollectionUtils.isEmpty(unbindingAdminIds)
                && context.getIsOrgAdminOverwrite() != null
                && !context.getIsOrgAdminOverwrite()) {
            log.debug("bindUsers, no user to bind or unbind, return");
            return;
        }
        Set<OrgUserRel> existAdminRels = context.getExistAdminRels();
        if (CollectionUtils.isNotEmpty(existAdminRels)) {
            // The additions go to the context, and loadFinalBoundUserIdAndRelTypes reads the sets
            // from the context again, so these admins are set to member in the final map unless it
            // was already computed.
            if (context.getIsOrgAdminOverwrite() != null
                    && context.getIsOrgAdminOverwrite()) {
                context.addUnbindingAdminIds(existAdminRels.stream()
                        .filter(rel -> Objects.equals(rel.getRelType(), 2))
                        .map(OrgUserRel::getUserId)
                        .filter(userId -> CollectionUtils.isEmpty(bindingAdminIds) ? Boolean.TRUE : bindingAdminIds.stream().noneMatch(adminId -> Objects.equals(userId, adminId)))
                        .collect(Collectors.toSet()));
            } else if (existAdminRels.stream().anyMatch(orgUserRel ->
                    CollectionUtils.isEmpty(bindingAdminIds) ? Boolean.FALSE : bindingAdminIds.stream().anyMatch(adminId -> !Objects.equals(orgUserRel.getUserId(), adminId))
            )) {
                // Without admin overwrite: existing admin 5 with binding {5} passes, while binding
                // {6} or {5,6} throws, since any binding admin different from a current admin
                // counts.
                throw new InvalidDataException("当前组织仅允许设置一个管理员");
            }
        }

        loadFinalBoundUserIdAndRelTypes(context);
        Map<Long, Map<Long, Integer>> finalBoundUserIdOrgIdRelTypeMap = context.getFinalBoundUserIdAndRelTypes();

        List<OrgUserRel> existUserRels = context.getExistUserRels();
        Set<OrgUserRel> savingUserRels = new HashSet<>();

        if (MapUtils.isNotEmpty(finalBoundUserIdOrgIdRelTypeMap)) {
            for (Map.Entry<Long, Map<Long, Integer>> entry : finalBoundUserIdOrgIdRelTypeMap.entrySet()) {
                for (Map.Entry<Long, Integer> orgIdRelType : entry.getValue().entrySet()) {
                    // 存在于本地的数据
                    Optional<OrgUserRel> existUserRelOptional = Optional.empty();
                    if (CollectionUtils.isNotEmpty(existUserRels)) {
                        existUserRelOptional = existUserRels.stream()
                                .filter(rel -> Objects.equals(rel.getOrgStructId(), orgIdRelType.getKey())
                                        && Objects.equals(rel.getUserId(), entry.getKey())).findFirst();
                    }
                    // A preloaded relation keeps admin type 2 unless admin overwrite is on;
                    // otherwise it takes the final type, 1 when the map has none. A changed type
                    // is saved through a new entity with the same id and creation fields and an
                    // update time of now.
                    if (existUserRelOptional.isPresent()) {
                        OrgUserRel existOrgRel = existUserRelOptional.get();
                        // A null stored type counts as member (1) for this comparison.
                        Integer existSign = ObjectUtils.defaultIfNull(existOrgRel.getRelType(), 1);
                        int sign;
                        if (context.getIsOrgAdminOverwrite() != null
                                && context.getIsOrgAdminOverwrite()
                                || !Objects.equals(2, existSign)) {
                            sign = ObjectUtils.defaultIfNull(entry.getValue().get(existOrgRel.getOrgStructId()), 1);
                        } else {
                            sign = 2;
                        }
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
                        }
                    } else {
                        // 查询是否已经存在绑定关系（本地没有找到的，从数据库中找）
                        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                                .orgId(orgIdRelType.getKey())
                                .userId(entry.getKey())
                                .build();
                        // Relations not preloaded are looked up by org and user; an equal type is
                        // skipped, a different one is updated in place, and a missing one is
                        // created with the context's tenant.
                        existUserRelOptional = this.orgUserRelDao.findOne(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
                        OrgUserRel saveOrgUserRel;
                        if (existUserRelOptional.isPresent()) {
                            saveOrgUserRel = existUserRelOptional.get();
                            if (Objects.equals(saveOrgUserRel.getRelType(), orgIdRelType.getValue())) {
                                continue;
                            }
                        } else {
                            saveOrgUserRel = new OrgUserRel();
                            saveOrgUserRel.setOrgStructId(orgIdRelType.getKey());
                            saveOrgUserRel.setUserId(entry.getKey());
                            saveOrgUserRel.setTenantId(context.getTenantId());
                        }
                        saveOrgUserRel.setRelType(orgIdRelType.getValue());
                        savingUserRels.add(saveOrgUserRel);
                    }
                }
            }
        }
        // Replaces any earlier pending saves; deletions are added instead.
        context.setSavingUserRels(savingUserRels);

        // With user overwrite on, or when users are unbound (SaveOrgService.unbindUsers comes
        // here), a preloaded relation is deleted when the final map (user id -> org id -> type)
        // has no entry for it or maps it to 0.
        if (Boolean.TRUE.equals(context.getIsUserOverwrite()) || CollectionUtils.isNotEmpty(unbindingUserIds)) {
            // existUserRels holds these users' relations in any org of the tenant, so the deletion
            // rule reaches every org the users belong to.
            if (existUserRels != null && !existUserRels.isEmpty()) {
                Set<OrgUserRel> existUserRelsToDelete = existUserRels.stream()
                        .filter(rel -> {
                            Map<Long, Integer> finalOrgIdRelTypeMap = finalBoundUserIdOrgIdRelTypeMap.get(rel.getUserId());
                            if (finalOrgIdRelTypeMap != null) {
                                if (!finalOrgIdRelTypeMap.containsKey(rel.getOrgStructId())) {
                                    return Boolean.TRUE;
                                } else {
                                    Integer sign = finalOrgIdRelTypeMap.get(rel.getOrgStructId());
                                    return (sign == null || sign == 0);
                                }
                            } else {
                                return Boolean.TRUE;
                            }
                        }).collect(Collectors.toSet());
                context.addDeletingUserRels(existUserRelsToDelete);
            }
        }
    }

    /**
     * Queues role relations for the org: binding role ids not already related become the pending
     * inserts, and with role overwrite every existing relation whose role is not in the binding
     * set is added to the pending deletions. Example: existing roles {1,2} and binding {2,3}
     * insert 3 and, with overwrite, delete 1. finalSaveContext writes both sets.
     */
    public void bindRoles(PersistenceOrgContext context) {
        log.info("bindRoles.context = {}", context);
        if (context.isReturnNow()) {
            return;
        }
        Set<Long> bindingRoleIds = context.getBindingRoleIds();
        // Returns when no role is bound and role overwrite is explicitly false.
        if (CollectionUtils.isEmpty(bindingRoleIds) && context.getIsRoleOverwrite() != null && !context.getIsRoleOverwrite()) {
            log.debug("bindRoles.context.bindingRoleIds = {}, return", bindingRoleIds);
            return;
        }
        Long orgId = context.getOrgId();
        // Without an org id no relation can be built.
        if (orgId == null) {
            return;
        }
        List<RoleOrgRel> existRoleRels = context.getExistRoleRels();
        if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
            Set<RoleOrgRel> insertingRoleRels = bindingRoleIds.stream()
                    .filter(id -> CollectionUtils.isEmpty(existRoleRels)
                            ? Boolean.TRUE
                            : existRoleRels.stream().map(RoleOrgRel::getRoleId).noneMatch(id::equals)
                    )
                    .map(roleId -> {
                        RoleOrgRel roleOrgRel = new RoleOrgRel();
                        roleOrgRel.setOrgId(orgId);
                        roleOrgRel.setRoleId(roleId);
                        return roleOrgRel;
                    })
                    .collect(Collectors.toSet());
            context.setInsertingRoleRels(insertingRoleRels);
        }

        if (context.getIsRoleOverwrite()) {
            if (CollectionUtils.isNotEmpty(existRoleRels)) {
                // Each relation queued for deletion has the current org id written onto it first.
                Set<RoleOrgRel> deletingRoleRels = existRoleRels.stream()
                        .filter(rel -> bindingRoleIds.stream().noneMatch(id -> Objects.equals(id, rel.getRoleId())))
                        .peek(rel -> rel.setOrgId(context.getOrgId()))
                        .collect(Collectors.toSet());
                context.addDeletingRoleRels(deletingRoleRels);
            }
        }
    }

    /**
     * Queues the preloaded relations whose role id is in the unbinding set for deletion; ids with
     * no relation to the org are ignored, and finalSaveContext performs the delete. Example:
     * relations to roles {1,2} with unbinding {2,5} queue role 2 only.
     */
    public void unbindRoles(PersistenceOrgContext context) {
        log.info("unbindRoles.context = {}", context);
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
     * Writes the pending relations collected by bindRoles, unbindRoles and bindUsers: role
     * inserts, role deletes, then user saves and user deletes. Unless tenantAdminOverwrite is set,
     * the tenant's sole admin on the first root org is protected first: a pending change of that
     * admin's root relation to another type throws in strict mode and otherwise drops every
     * pending save on the root, and pending deletions then never remove admin relations on the
     * root.
     */
    public void finalSaveContext(PersistenceOrgContext context) {
        log.info("processContext.context = {}", context);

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

        Set<OrgUserRel> deletingUserRels = context.getDeletingUserRels();
        if (!context.isTenantAdminOverwrite()) {
            // 不能修改唯一的租户管理员的根组织关系
            List<OrgStruct> roots = this.orgStructDao.findRootsByTenantId(context.getTenantId());
            Optional<OrgStruct> rootOrgOptional;
            if (!roots.isEmpty()) {
                rootOrgOptional = roots.stream().findFirst();
            } else {
                rootOrgOptional = Optional.empty();
            }

            if (rootOrgOptional.isPresent()) {
                OrgStruct rootOrg = rootOrgOptional.get();
                if (CollectionUtils.isNotEmpty(context.getSavingUserRels()) || CollectionUtils.isNotEmpty(deletingUserRels)) {
                    List<Long> existTenantAdminIds = this.orgUserRelDao.findAdminIdsByOrgIds(Stream.of(rootOrg.getOrgId()).collect(Collectors.toSet()));
                    Optional<Long> onlyTenantAdminIdOptional = Optional.empty();
                    // The guard applies only when the root has exactly one admin; zero or several
                    // admins leave the pending changes as they are.
                    if (CollectionUtils.isNotEmpty(existTenantAdminIds) && existTenantAdminIds.size() == 1) {
                        onlyTenantAdminIdOptional = existTenantAdminIds.stream().findFirst();
                    }
                    if (CollectionUtils.isNotEmpty(context.getSavingUserRels()) && onlyTenantAdminIdOptional.isPresent()) {
                        long onlyTenantAdminId = onlyTenantAdminIdOptional.get();
                        if (context.getSavingUserRels().stream().anyMatch(rel -> Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
                                && Objects.equals(onlyTenantAdminId, rel.getUserId())
                                && !Objects.equals(rel.getRelType(), 2))) {
                            String message = "不能修改唯一的租户管理员的根组织关系";
                            log.info(message);

                            if (context.getStrict() != null && context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            }

                            // Non-strict: all pending saves on the root org are dropped, for any
                            // user.
                            Set<OrgUserRel> savingOrgRels = context.getSavingUserRels().stream()
                                    .filter(rel -> !Objects.equals(rel.getOrgStructId(), rootOrg.getId()))
                                    .collect(Collectors.toSet());
                            context.setSavingUserRels(savingOrgRels);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(deletingUserRels) && onlyTenantAdminIdOptional.isPresent()) {
                        long onlyTenantAdminId = onlyTenantAdminIdOptional.get();
                        if (deletingUserRels.stream().anyMatch(rel -> Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
                                && Objects.equals(onlyTenantAdminId, rel.getUserId())
                                && Objects.equals(rel.getRelType(), 2))) {
                            String message = "不能删除唯一的租户管理员的根组织关系";
                            log.info(message);

                            if (context.getStrict() != null && context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            }
                        }
                        // Runs whether or not the sole admin was hit: every admin relation (type
                        // 2) on the root is removed from the pending deletions, while member
                        // relations there stay queued.
                        deletingUserRels = deletingUserRels.stream()
                                .filter(rel -> !Objects.equals(rel.getOrgStructId(), rootOrg.getId())
                                        || !Objects.equals(rel.getRelType(), 2))
                                .collect(Collectors.toSet());
                        context.setDeletingUserRels(deletingUserRels);
                    }
                }
            }
        }
        Set<OrgUserRel> savingUserRels = context.getSavingUserRels();
        if (CollectionUtils.isNotEmpty(savingUserRels)) {
            this.orgUserRelDao.saveAll(savingUserRels);
        }
        // Uses the deletion set as filtered by the guard, not the one read from the context before
        // it.
        if (CollectionUtils.isNotEmpty(deletingUserRels)) {
            this.orgUserRelDao.deleteAll(deletingUserRels);
        }
    }

    /**
     * Returns which of the given ids belong to users of the tenant, fetching only the id
     * attribute; an empty input returns an empty set without a query.
     */
    private Set<Long> findUserIds(Long tenantId, Set<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptySet();
        }
        List<User> users = this.userDao.listAttributes(
                UserModel.Request.Query.builder()
                        .tenantId(tenantId)
                        .userIdSet(userIds)
                        .attributes(Stream.of("id").collect(Collectors.toSet()))
                        .build(), Sort.unsorted());
        return users.stream().map(User::getId).collect(Collectors.toSet());
    }

    /**
     * Intersection of the stored ids and the requested ids, as a new set; example: stored {1,2,3}
     * and requested {2,4} give {2}. An empty or null side gives an immutable empty set.
     */
    private Set<Long> loadEffectiveUserIds(Set<Long> allUserIds, Set<Long> userIds) {
        // 当allUserIds为空时, 表示没有有效的用户id
        if (CollectionUtils.isEmpty(allUserIds)) {
            return Collections.emptySet();
        }
        //  当userIds为空时, 表示用户id集合为空
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptySet();
        }
        Set<Long> resSet = new HashSet<>(allUserIds);
        resSet.retainAll(userIds);
        return resSet;
    }

}
