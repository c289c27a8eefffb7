/*
 * Serves a tenant's organization tree: queries, lazily loaded and full trees, create, update and
 * delete, status changes, Excel row import, binding users and checks on org administrators. Most
 * read paths run list or page, then prepareQuery (resolve the tenant and company from ids or
 * codes, apply the current user's modules, validate the org type), then an orgStructDao attribute
 * query, then fillOrgExtend. fillOrgExtend reads the comma-separated withExtendParams and
 * bulk-loads extras such as user counts, parent names, extensions, company numbers and admins into
 * mapped copies. Writes go either to SaveOrgService or SaveOrgsService through a
 * PersistenceOrgContext, or through saveOrg and saveOrgStructEntity, which persist the entity,
 * fill in its tenant and company, and publish a message through OrgPubService. Tree position lives
 * in each org's parentIds string: OrgUtils turns it into ancestor id sets, and prefix matching on
 * it drives subtree and admin checks.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.api.open.CompanyModel.Response.CompanyDtoResponse;
import com.calnelor.api.open.CompanyModel.Response.InvoiceQuota;
import com.calnelor.bo.org.OrgUserStatisticsQueryBo;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.messagebus.OrgPubService;
import com.calnelor.business.org.context.PersistenceOrgBatchContext;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.org.service.SaveOrgsService;
import com.calnelor.business.org.utils.OrgStructUtils;
import com.calnelor.business.org.virtual.service.OrgVirtualOrgStructService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.dao.OrgExtensionDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.OrgVirtualDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.org.OrgExtensionDto;
import com.calnelor.domain.org.view.OrgExtraInfo;
import com.calnelor.domain.user.UserDto;
import com.calnelor.dto.org.OrgCompanyDTO;
import com.calnelor.dto.org.OrgUserStatisticsDTO;
import com.calnelor.entity.Company;
import com.calnelor.entity.Company_;
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgStruct_;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.OrgVirtual;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.Tenant_;
import com.calnelor.entity.User;
import com.calnelor.mapstruct.OrgStructMapper;
import com.calnelor.query.OrgCompanyNoQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.security.login.exception.IllegalInputArgumentException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.OrgUtils;
import com.calnelor.utils.StringHelp;
import com.calnelor.utils.excel.ExcelUtils;
import com.calnelor.utils.excel.exception.ImportException;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.core.utils.tree.TreeNode;
import io.geewit.core.utils.tree.TreeUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;
import javax.validation.Valid;
import javax.validation.Validator;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

/**
 * 组织机构业务类
 **/
@Validated
@Service
public class OrgService implements ApplicationEventPublisherAware {

    private static final Logger log = LoggerFactory.getLogger(OrgService.class);

    private final OrgExtensionService orgExtensionService;

    private final OrgStructDao orgStructDao;

    private final OrgUserRelDao orgUserRelDao;

    private final TenantDao tenantDao;

    private final CompanyDao companyDao;

    private final UserDao userDao;

    private final Validator validator;

    private final CompanyService companyService;

    private final CompanyApplyService companyApplyService;

    private final OrgExtensionDao orgExtensionDao;

    private final OrgCompanyNoDao orgCompanyNoDao;

    private final OrgVirtualOrgStructService orgVirtualOrgStructService;

    private final TenantPolicyDao tenantPolicyDao;

    private final OrgUserService orgUserService;

    private final OrgVirtualDao orgVirtualDao;

    private final OrgPubService orgPubService;

    private final TenantPolicyService tenantPolicyService;

    private final RoleUserRelDao roleUserRelDao;

    private final RoleDao roleDao;

    private final TenantCompanyRelDao tenantCompanyRelDao;

    private final OrgTypeService orgTypeService;

    private final SaveOrgService saveOrgService;

    private final SaveOrgsService saveOrgsService;

    private ApplicationEventPublisher applicationEventPublisher;
    /**
     * SAVE and DELETE are the action names passed to orgPubService.sendOrgMsg. deleteOrg sends
     * DELETE; every other publish in this class sends SAVE, including status changes and the bulk
     * disable in deleteByTenantIdAndCompanyId.
     */
    private static final String SAVE = "save";
    private static final String DELETE = "delete";

    /**
     * Spring calls this ApplicationEventPublisherAware callback after construction, so the
     * publisher field is not set while the constructor runs.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Joining a one-element stream yields the plain value "companyNos". As a withExtendParams
     * value it makes fillOrgExtend load only the company numbers of each org.
     */
    private final static String WITH_EXTEND_PARAMS_COMPANYNOS = Stream.of("companyNos").collect(Collectors.joining(","));

    /**
     * Joined into "parentName,extensions,companyNos", which the info methods pass to fillOrgExtend
     * to fill parent names, extensions and company numbers in one pass.
     */
    private final static String WITH_EXTEND_PARAMS_ALL = Stream.of("parentName", "extensions", "companyNos").collect(Collectors.joining(","));

    public OrgService(OrgStructDao orgStructDao,
                      OrgUserRelDao orgUserRelDao,
                      TenantDao tenantDao,
                      CompanyDao companyDao,
                      UserDao userDao,
                      OrgExtensionService orgExtensionService,
                      Validator validator,
                      CompanyService companyService,
                      CompanyApplyService companyApplyService,
                      OrgExtensionDao orgExtensionDao,
                      OrgCompanyNoDao orgCompanyNoDao,
                      OrgVirtualOrgStructService orgVirtualOrgStructService,
                      TenantPolicyDao tenantPolicyDao,
                      OrgUserService orgUserService,
                      OrgVirtualDao orgVirtualDao,
                      @Autowired(required = false) OrgPubService orgPubService,
                      TenantPolicyService tenantPolicyService,
                      RoleUserRelDao roleUserRelDao,
                      RoleDao roleDao,
                      TenantCompanyRelDao tenantCompanyRelDao,
                      OrgTypeService orgTypeService, SaveOrgService saveOrgService, SaveOrgsService saveOrgsService) {
        this.orgStructDao = orgStructDao;
        this.orgUserRelDao = orgUserRelDao;
        this.tenantDao = tenantDao;
        this.companyDao = companyDao;
        this.userDao = userDao;
        this.orgExtensionService = orgExtensionService;
        this.validator = validator;
        this.companyService = companyService;
        this.companyApplyService = companyApplyService;
        this.orgExtensionDao = orgExtensionDao;
        this.orgCompanyNoDao = orgCompanyNoDao;
        this.orgVirtualOrgStructService = orgVirtualOrgStructService;
        this.tenantPolicyDao = tenantPolicyDao;
        this.orgUserService = orgUserService;
        this.orgVirtualDao = orgVirtualDao;
        this.orgPubService = orgPubService;
        this.tenantPolicyService = tenantPolicyService;
        this.roleUserRelDao = roleUserRelDao;
        this.roleDao = roleDao;
        this.tenantCompanyRelDao = tenantCompanyRelDao;
        this.orgTypeService = orgTypeService;
        this.saveOrgService = saveOrgService;
        this.saveOrgsService = saveOrgsService;
    }

    /**
     * 分页查询
     *
     * @param query    参数查询对象
     * @param pageable 分页对象
     * @return 分页对象
     */
    public Page<OrgStruct> page(final OrgModel.Request.Query query, final Pageable pageable) {
        boolean ok = prepareQuery(query);
        if (!ok) {
            return Page.empty(pageable);
        }
        // Merges the caller's extra attribute names into the default OrgStruct.ATTRIBUTES. The DAO
        // then selects at least the default columns plus whatever the caller asked for.
        Set<String> attributes = new HashSet<>(OrgStruct.ATTRIBUTES);
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            attributes.addAll(query.getAttributes());
        }
        query.setAttributes(attributes);
        Page<OrgStruct> page = orgStructDao.pageAttributes(query, pageable);
        if (page == null || page.isEmpty()) {
            return Page.empty(pageable);
        } else {
            Tenant tenant = Objects.nonNull(query.getLoadedEntityMap()) ? (Tenant) query.getLoadedEntityMap().get("tenant") : null;
            Company company = Objects.nonNull(query.getLoadedEntityMap()) ? (Company) query.getLoadedEntityMap().get("company") : null;
            // The page content becomes the extended copies made by fillOrgExtend, while the total
            // element count is still taken from the DAO page.
            List<OrgStruct> contents = fillOrgExtend(page.getContent(), query);
            return new PageImpl<>(contents, pageable, page.getTotalElements());
        }
    }

    /**
     * Same preparation as page, but unpaged and sorted. Most of the convenience finders in this
     * class funnel through here, so they all inherit prepareQuery's tenant, company, modules and
     * org-type rules.
     */
    public List<OrgStruct> list(final OrgModel.Request.Query query, final Sort sort) {
        boolean ok = prepareQuery(query);
        if (!ok) {
            return Collections.emptyList();
        }
        Tenant tenant = Objects.nonNull(query.getLoadedEntityMap()) ? (Tenant) query.getLoadedEntityMap().get("tenant") : null;
        Company company = Objects.nonNull(query.getLoadedEntityMap()) ? (Company) query.getLoadedEntityMap().get("company") : null;
        List<OrgStruct> list = orgStructDao.listAttributes(query, sort);
        list = fillOrgExtend(list, query);
        return list;
    }

    /**
     * Normalizes a query in place and returns false when it can match nothing. It resolves the
     * tenant and company, rewrites codes into ids, copies the current user's modules, narrows by
     * module org codes and converts the org type code into its id form. Entities it resolves are
     * cached on the query through addTenant and addCompany, so a query that already carries them
     * skips the lookups.
     */
    private boolean prepareQuery(final OrgModel.Request.Query query) {
        // The loaded-entity map holds entities under the keys "tenant" and "company". Callers that
        // call addTenant or addCompany beforehand avoid a second database lookup here.
        Tenant tenant = Objects.nonNull(query.getLoadedEntityMap()) ? (Tenant) query.getLoadedEntityMap().get("tenant") : null;
        // The tenant is looked up only when a positive tenantId or a non-blank tenantCode is
        // present and no tenant has been preloaded. A query with neither is left unscoped by
        // tenant.
        if ((Objects.nonNull(query.getTenantId()) && query.getTenantId() > 0
                        || StringUtils.isNotBlank(query.getTenantCode())
                ) &&
                        Objects.isNull(tenant)) {
            // When both id and code are given they are ANDed. For example, tenantId 7 with the
            // code of some other tenant finds nothing, and the query is rejected.
            Optional<Tenant> tenantOptional = tenantDao.findOne((root, criteriaQuery, criteriaBuilder) -> {
                Predicate finalPredicate = null;
                if (Objects.nonNull(query.getTenantId()) && query.getTenantId() > 0) {
                    finalPredicate = criteriaBuilder.equal(root.get(Tenant_.tenantId), query.getTenantId());
                }
                if (StringUtils.isNotBlank(query.getTenantCode())) {
                    Predicate predicate = criteriaBuilder.equal(root.get(Tenant_.tenantCode), query.getTenantCode());
                    if (Objects.isNull(finalPredicate)) {
                        finalPredicate = predicate;
                    } else {
                        finalPredicate = criteriaBuilder.and(finalPredicate, predicate);
                    }
                }
                return finalPredicate;
            });
            if (!tenantOptional.isPresent()) {
                return false;
            }
            tenant = tenantOptional.get();
            // A query that asks for status 1 accepts only a tenant whose own status is 1, so
            // enabled-org queries under a disabled tenant return nothing.
            if (Objects.nonNull(query.getStatus())
                    && query.getStatus() == 1
                    && !Objects.equals(tenant.getStatus(), 1)) {
                return false;
            }
            query.addTenant(tenant);
            query.setTenantId(tenant.getTenantId());
        }
        // A preloaded tenant must carry the requested code. After the check the code and name are
        // cleared and only tenantId remains, so the DAO filters by id instead of joining on code.
        if (StringUtils.isNotBlank(query.getTenantCode()) && Objects.nonNull(tenant)) {
            if (!Objects.equals(tenant.getTenantCode(), query.getTenantCode())) {
                return false;
            }
            query.setTenantId(tenant.getTenantId());
            query.setTenantCode(null);
            query.setTenantName(null);
        }
        // A company code or tax number that contains a comma is not resolved to a single company
        // here. It skips this lookup and stays on the query unchanged.
        Company company = Objects.nonNull(query.getLoadedEntityMap()) ? (Company) query.getLoadedEntityMap().get("company") : null;
        if ((Objects.nonNull(query.getCompanyId()) && query.getCompanyId() > 0
                || (StringUtils.isNotBlank(query.getCompanyCode()) && StringUtils.containsNone(query.getCompanyCode(), ","))
                || (StringUtils.isNotBlank(query.getTaxNum()) && StringUtils.containsNone(query.getTaxNum(), ","))
        ) && Objects.isNull(company)) {
            // The company predicate ANDs whichever of id, single code and single tax number are
            // present. A mismatched pair therefore finds no company and the query is rejected.
            Optional<Company> companyOptional = companyDao.findOne((root, criteriaQuery, criteriaBuilder) -> {
                Predicate finalPredicate = null;
                if (Objects.nonNull(query.getCompanyId()) && query.getCompanyId() > 0) {
                    Predicate predicate = criteriaBuilder.equal(root.get(Company_.companyId), query.getCompanyId());
                    if (Objects.isNull(finalPredicate)) {
                        finalPredicate = predicate;
                    } else {
                        finalPredicate = criteriaBuilder.and(finalPredicate, predicate);
                    }
                }
                if (StringUtils.isNotBlank(query.getCompanyCode()) && StringUtils.containsNone(query.getCompanyCode(), ",")) {
                    Predicate predicate = criteriaBuilder.equal(root.get(Company_.companyCode), query.getCompanyCode());
                    if (Objects.isNull(finalPredicate)) {
                        finalPredicate = predicate;
                    } else {
                        finalPredicate = criteriaBuilder.and(finalPredicate, predicate);
                    }
                }
                if (StringUtils.isNotBlank(query.getTaxNum()) && StringUtils.containsNone(query.getTaxNum(), ",")) {
                    Predicate predicate = criteriaBuilder.equal(root.get(Company_.taxNum), query.getTaxNum());
                    if (Objects.isNull(finalPredicate)) {
                        finalPredicate = predicate;
                    } else {
                        finalPredicate = criteriaBuilder.and(finalPredicate, predicate);
                    }
                }
                return finalPredicate;
            });
            if (!companyOptional.isPresent()) {
                return false;
            }
            company = companyOptional.get();
            // The resolved tenant is attached as host tenant only when the company's hostTenantId
            // equals that tenant's id. This happens before postLoad runs on the company.
            if (Objects.nonNull(tenant) && Objects.equals(company.getHostTenantId(), tenant.getTenantId())) {
                company.setHostTenant(tenant);
            }
            company.postLoad();
            if (Objects.nonNull(query.getStatus())
                    && query.getStatus() == 1
                    && !Objects.equals(company.getStatus(), 1)) {
                return false;
            }
            query.addCompany(company);
            query.setCompanyId(company.getCompanyId());
            // A tax number equal to the resolved company's is dropped, leaving companyId as the
            // filter. For example, taxNum "X" resolving to company 42 becomes companyId 42 with
            // taxNum null.
            if (StringUtils.equals(query.getTaxNum(), company.getTaxNum())) {
                query.setTaxNum(null);
            }
        }
        // buildCurrentQuery overwrites the query's modules with the current user's modules
        // whenever a user context exists. An InvalidParameterException from this step is logged
        // and turns into an empty result rather than a failure.
        try {
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            this.buildCurrentQuery(query, authorizedUser);
        } catch (final InvalidParameterException e) {
            log.warn(e.getMessage());
            return false;
        }
        // Module and org-type narrowing only runs for a positive tenantId, because the org codes
        // and org type codes are looked up per tenant.
        if (Objects.nonNull(query.getTenantId()) && query.getTenantId() > 0) {
            //按modules中的组织code过滤可查询的组织
            if (StringUtils.isNotBlank(query.getModules())) {
                // Modules is a comma-separated list of org codes. Their parentIds become
                // filterParentIds, so only those orgs' subtrees are searched.
                String[] orgCodes = StringUtils.split(query.getModules(), ",");
                if (ArrayUtils.isNotEmpty(orgCodes)) {
                    List<String> filteringParentIdsList = orgStructDao.findParentIdsByTenantIdAndOrgCodes(query.getTenantId(),
                            Stream.of(orgCodes).collect(Collectors.toSet()));
                    query.setFilterParentIds(new HashSet<>(filteringParentIdsList));
                }
                if (StringUtils.isNotBlank(query.getOrgType())) {
                    String orgType = validOrgType(query.getTenantId(), query.getOrgType());
                    if (StringUtils.isBlank(orgType)) {
                        return false;
                    }
                    query.setOrgType(orgType);
                }
            }
            // The org type is stored on orgs as an id string. validOrgType converts the code
            // through orgTypeService, and a blank result means the code is unknown for this
            // tenant, which rejects the query.
            if (StringUtils.isNotBlank(query.getOrgType())) {
                //组织机构类型校验
                String orgType = validOrgType(query.getTenantId(), query.getOrgType());
                if (StringUtils.isBlank(orgType)) {
                    return false;
                }
                query.setOrgType(orgType);
            }
        }
        // Whatever attributes the caller gave, the default OrgStruct.ATTRIBUTES are always
        // included, so downstream code can rely on those columns being loaded.
        Set<String> attributes = new HashSet<>(OrgStruct.ATTRIBUTES);
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            attributes.addAll(query.getAttributes());
        }
        query.setAttributes(attributes);

        return true;
    }

    /**
     * Forces enabled root orgs with children counts and user-bound flags, overwriting any of those
     * settings the caller put on the query.
     */
    public List<OrgStruct> roots(final OrgModel.Request.Query query) {
        query.setRootOrg(true);
        query.setStatus(1);
        query.setWithChildrenCount(true);
        query.setWithUserBoundFlag(true);
        List<OrgStruct> roots = list(query, Sort.unsorted());

        return roots;
    }

    /**
     * 构建当前用户懒加载树的查询条件
     *
     * @param query
     */
    private void buildLazyLoadCurrentQuery(final OrgModel.Request.Query query) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        query.setTenantId(tenantId);

        // Reuses and mutates the caller's attribute set when one exists, so the caller sees the
        // simple tree attributes added to it.
        if (query.getAttributes() == null) {
            query.setAttributes(new HashSet<>(OrgStruct.SIMPLE_TREE_ATTRIBUTES));
        } else {
            query.getAttributes().addAll(OrgStruct.SIMPLE_TREE_ATTRIBUTES);
        }
        query.setStatus(1);

        if (query.getRootOrg() == null || !query.getRootOrg()) {
            Long userId = authorizedUser.getId();
            query.setUserId(userId);

            // These are the parentIds of orgs the user belongs to in this tenant; they act as
            // subtree prefixes.
            Set<String> filterParentIds = orgStructDao.findParentIdsByTenantIdAndUserId(tenantId, userId);
            // When both the caller's filter and the user's set are non-empty, the result is their
            // intersection: caller {A, B} and user {B, C} give {B}. In every other case the user's
            // set from the DAO replaces the caller's filter.
            if (query.getFilterParentIds() != null
                    && !query.getFilterParentIds().isEmpty()) {
                if (filterParentIds != null && !filterParentIds.isEmpty()) {
                    Set<String> filterParentIdsSet = filterParentIds;
                    filterParentIds = query.getFilterParentIds().stream()
                            .filter(i -> filterParentIdsSet.stream().anyMatch(p -> p.equals(i)))
                            .collect(Collectors.toSet());
                }
            }

            //过滤filterParentIds 去掉冗余的节点
            filterParentIds = OrgUtils.compressParentIdsCollection(filterParentIds);
            query.setFilterParentIds(filterParentIds);
        }
    }

    /**
     * 查询lazyload的树
     *
     * @param query
     * @return
     */
    public List<OrgStruct> lazyLoadCurrentUserOrgTrees(final OrgModel.Request.Query query) {
        query.setWithChildrenCount(true);
        buildLazyLoadCurrentQuery(query);
        List<OrgStruct> list = orgStructDao.listAttributes(query, Sort.unsorted());

        return list;
    }

    /**
     * 查询下一组织
     *
     * @param query
     * @return
     */
    public List<OrgStruct> findNextOrgsByParentId(final OrgModel.Request.Query query) {
        Set<String> filterParentIds = orgStructDao.findParentIdsByTenantIdAndUserId(query.getTenantId(), query.getUserId());
        Set<Long> nextOrgIds = OrgUtils.findNextOrgIdInParentIdsByParentId(filterParentIds, query.getParentId());
        // A non-null attribute set on the caller's query is mutated in place by adding the simple
        // tree attributes.
        Set<String> treeAttributes = query.getAttributes();
        if (treeAttributes == null) {
            treeAttributes = new HashSet<>(OrgStruct.SIMPLE_TREE_ATTRIBUTES);
        } else {
            treeAttributes.addAll(OrgStruct.SIMPLE_TREE_ATTRIBUTES);
        }
        // With no next-level ids there is nothing to load, so the method returns before building a
        // query that would have an empty id filter.
        if(nextOrgIds.isEmpty()) {
            return Collections.emptyList();
        }
        OrgModel.Request.Query newQuery = OrgModel.Request.Query.builder()
                .orgIds(nextOrgIds)
                .status(1)
                .withChildrenCount(query.getWithChildrenCount())
                .attributes(treeAttributes)
                .build();

        List<OrgStruct> list = orgStructDao.listAttributes(newQuery, Sort.unsorted());

        // Extension is driven by the caller's original query, so its withExtendParams and
        // withChildrenCount apply to the newly loaded orgs.
        return fillOrgExtend(list, query);
    }

    /**
     * Marks the query as a root query, so buildLazyLoadCurrentQuery skips the user subtree filter.
     * Tenant and status are then set from the current user and status 1.
     */
    public List<OrgStruct> lazyLoadCurrentUserOrgRoots(final OrgModel.Request.Query query) {
        query.setRootOrg(true);
        query.setWithChildrenCount(true);
        int status = query.getStatus() == null ? 1 : query.getStatus();
        query.setStatus(status);
        buildLazyLoadCurrentQuery(query);
        List<OrgStruct> list = orgStructDao.listAttributes(query, Sort.unsorted());

        list = fillOrgExtend(list, query);

        return list;
    }

    /**
     * Without setting rootOrg, the query is restricted to the current user's subtrees, and any
     * parentId or filters the caller set still apply.
     */
    public List<OrgStruct> lazyLoadCurrentUserOrgChildren(final OrgModel.Request.Query query) {
        query.setWithChildrenCount(true);
        buildLazyLoadCurrentQuery(query);
        List<OrgStruct> list = orgStructDao.listAttributes(query, Sort.unsorted());

        list = fillOrgExtend(list, query);

        return list;
    }

    /**
     * 懒加载，包含父级组织
     *
     * @param treeQuery
     * @return
     */
    public List<OrgStruct> lazyLoadCurrentUserOrgDescendants(final OrgModel.Request.TreeQuery treeQuery) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(treeQuery.getTenantId());
        query.setOrgNameLike(treeQuery.getOrgName());
        query.setWithChildrenCount(treeQuery.getWithChildrenCount());
        query.setWithUserBoundFlag(treeQuery.getWithUserBound());

        Set<Long> excludeParentIds;
        // With a root id, the search is limited to that root's parentIds. Ancestors above the root
        // are put into excludeParentIds, so the ancestor fill further down never loads nodes above
        // the requested root.
        if (treeQuery.getRootId() != null && treeQuery.getRootId() > 0) {
            String parentIds = orgStructDao.findCommittedParentIdsByOrgId(treeQuery.getRootId());
            query.setParentIds(parentIds);
            excludeParentIds = OrgUtils.findOrgIdInParentIds(parentIds)
                    .stream()
                    .filter(id -> !id.equals(treeQuery.getRootId()))
                    .collect(Collectors.toSet());
        } else {
            excludeParentIds = new HashSet<>();
        }
        Set<String> treeAttributes = query.getAttributes();
        if (treeAttributes == null) {
            treeAttributes = new HashSet<>(OrgStruct.SIMPLE_ATTRIBUTES);
        } else {
            treeAttributes.addAll(OrgStruct.SIMPLE_ATTRIBUTES);
        }
        query.setAttributes(treeAttributes);
        buildLazyLoadCurrentQuery(query);

        // Because buildLazyLoadCurrentQuery runs with rootOrg unset, this first query is also
        // limited to the current user's subtrees.
        List<OrgStruct> list = orgStructDao.listAttributes(query, Sort.unsorted());

        // 加载父级组织
        Set<String> parentIdsSet = list.stream().map(OrgStruct::getParentIds).collect(Collectors.toSet());

        Set<Long> loadedOrgIds = list.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
        excludeParentIds.addAll(loadedOrgIds);

        Set<Long> orgIds = parentIdsSet.stream()
                .map(parentIdsValue -> OrgUtils.findOrgIdInParentIds(parentIdsValue))
                .flatMap(Collection::stream)
                .filter(id -> excludeParentIds.stream().noneMatch(excludeParentId -> excludeParentId.equals(id)))
                .collect(Collectors.toSet());

        // Ancestors are loaded in one query by id. This second query carries only the tenant,
        // attributes and the two flags, so it is not limited by the user's subtrees.
        if (orgIds != null && !orgIds.isEmpty()) {
            query = new OrgModel.Request.Query();
            query.setTenantId(treeQuery.getTenantId());
            query.setOrgIds(orgIds);
            query.setAttributes(treeAttributes);
            query.setWithChildrenCount(treeQuery.getWithChildrenCount());
            query.setWithUserBoundFlag(treeQuery.getWithUserBound());
            List<OrgStruct> parentOrgs = orgStructDao.listAttributes(query, Sort.unsorted());
            list.addAll(parentOrgs);
        }
        // query is the ancestor query when one ran, otherwise the first query. fillOrgExtend only
        // reads its withChildrenCount, withExtendParams and user id fields.
        list = fillOrgExtend(list, query);
        return list;
    }

    /**
     * A null user leaves the query untouched. Otherwise modules is replaced by the user's value
     * even when that value is null, which clears any modules the caller set.
     */
    public void buildCurrentQuery(final OrgModel.Request.Query query, IAuthorizedUser authorizedUser) {
        if (authorizedUser == null) {
            return;
        }
        String modules = authorizedUser.getModules();
        query.setModules(modules);
    }


    /**
     * Adds optional extras to each org in bulk: one query per requested extra rather than one per
     * org. It returns the input list itself when it is null, empty or nothing is requested.
     * Otherwise it returns mapped copies, so the entities passed in are not modified.
     */
    private List<OrgStruct> fillOrgExtend(List<OrgStruct> orgs, final OrgModel.Request.Query query) {
        if (orgs == null || orgs.isEmpty()) {
            return orgs;
        }

        boolean enableUserCount = false;
        boolean enableParentName = false;
        boolean enableExtensions = false;
        boolean enableCompanyNos = false;
        boolean enableParentOrgs = false;

        boolean enableAdministrator = false;
        boolean enableIsOrgAdmin = false;

        // Children counts can be turned on either by the query flag or by the "childrenCount"
        // token, so either source enables them.
        boolean enableChildrenCount = (boolean) ObjectUtils.defaultIfNull(query.getWithChildrenCount(), false);

        // Tokens are matched case-insensitively and unknown tokens are ignored. For example,
        // "parentName,COMPANYNOS,foo" enables parent names and company numbers only.
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            String[] withExtendParamsArray = StringUtils.split(query.getWithExtendParams(), ",");
            for (String withExtendParam : withExtendParamsArray) {
                if ("userCount".equalsIgnoreCase(withExtendParam)) {
                    enableUserCount = true;
                } else if ("parentName".equalsIgnoreCase(withExtendParam)) {
                    enableParentName = true;
                } else if ("extensions".equalsIgnoreCase(withExtendParam)) {
                    enableExtensions = true;
                } else if ("companyNos".equalsIgnoreCase(withExtendParam)) {
                    enableCompanyNos = true;
                } else if ("parentOrgs".equalsIgnoreCase(withExtendParam)) {
                    enableParentOrgs = true;
                } else if (!enableChildrenCount && "childrenCount".equalsIgnoreCase(withExtendParam)) {
                    enableChildrenCount = true;
                } else if ("administrator".equalsIgnoreCase(withExtendParam)) {
                    enableAdministrator = true;
                } else if ("isOrgAdmin".equalsIgnoreCase(withExtendParam)) {
                    enableIsOrgAdmin = true;
                }
            }
        }

        // Returns the caller's list unchanged, not a copy, when no extra was requested.
        if (!(enableUserCount
                || enableParentName
                || enableExtensions
                || enableCompanyNos
                || enableParentOrgs
                || enableChildrenCount
                || enableAdministrator
                || enableIsOrgAdmin)) {
            return orgs;
        }
        List<OrgStruct> result = new ArrayList<>(orgs.size());

        // Null entries are skipped. Ids and parent ids are gathered once so each extra below needs
        // a single query for the whole batch.
        final Set<Long> orgIds = new HashSet<>(orgs.size());
        Map<Long, Long> orgUserStatisticsDTOMap = Collections.emptyMap();
        Map<Long, String> orgParentDTOMap = Collections.emptyMap();
        Map<Long, Set<String>> orgCompanyNoMap = new HashMap<>();
        Map<Long, List<UserDto>> orgUserMap = new HashMap<>();
        Map<Long, Set<OrgExtensionDto>> orgExtensionMap = Collections.emptyMap();
        Map<Long, Long> childrenCountMaps = Collections.emptyMap();
        Set<Long> orgParentIds = new HashSet<>(orgs.size());
        for (OrgStruct org : orgs) {
            if (org == null) {
                continue;
            }
            if (org.getOrgId() != null) {
                orgIds.add(org.getOrgId());
            }
            if (org.getParentId() != null) {
                orgParentIds.add(org.getParentId());
            }
        }
        if (enableUserCount) {
            orgUserStatisticsDTOMap = findOrgUserStatisticsByOrgIds(orgIds);
        }
        if (enableParentName
                && CollectionUtils.isNotEmpty(orgParentIds)) {
            orgParentDTOMap = orgStructDao.findOrgParentNameByOrgParentIds(orgParentIds);
        }
        if (enableExtensions
                && CollectionUtils.isNotEmpty(orgIds)) {
            orgExtensionMap = findOrgExtensionByOrgIds(orgIds);
        }
        // If the DAO returns the same org id twice, the first count is kept instead of failing on
        // the duplicate key.
        if (enableChildrenCount && CollectionUtils.isNotEmpty(orgIds)) {
            List<Pair<Long, Long>> childrenCountPairs = orgStructDao.findChildrenCountMapsByOrgIds(orgIds);
            childrenCountMaps = childrenCountPairs.stream()
                    .collect(Collectors.toMap(
                            Pair::getLeft,
                            Pair::getRight,
                            (oldKey, newKey) -> oldKey));
        }

        if (enableCompanyNos
                && CollectionUtils.isNotEmpty(orgIds)) {
            OrgCompanyNoModel.Request.Query companyNoQuery = OrgCompanyNoModel.Request.Query.builder()
                    .orgIds(orgIds)
                    .attributes(OrgCompanyNo.SIMPLE_ATTRIBUTES)
                    .build();
            companyNoQuery.setOrgIds(orgIds);

            // Company-number rows are grouped by org into sets, skipping blank numbers. Duplicate
            // numbers for the same org collapse into one entry.
            List<OrgCompanyNo> orgCompanyRels = orgCompanyNoDao.findAttributes(companyNoQuery, Sort.unsorted());

            for (OrgCompanyNo rel : orgCompanyRels) {
                if (StringUtils.isBlank(rel.getCompanyNo())) {
                    continue;
                }
                if (orgCompanyNoMap.containsKey(rel.getOrgStructId())) {
                    Set<String> companyNos = orgCompanyNoMap.get(rel.getOrgStructId());
                    if (companyNos == null) {
                        companyNos = Stream.of(rel.getCompanyNo()).collect(Collectors.toSet());
                    } else {
                        companyNos.add(rel.getCompanyNo());
                    }
                    orgCompanyNoMap.put(rel.getOrgStructId(), companyNos);
                } else {
                    orgCompanyNoMap.put(rel.getOrgStructId(), Stream.of(rel.getCompanyNo()).collect(Collectors.toSet()));
                }
            }
        }
        // Relations with relType 2 are loaded together with their user and grouped per org.
        // currentCancelOrgAdmin treats the same relType as the administrator type.
        if (enableAdministrator
                && CollectionUtils.isNotEmpty(orgIds)) {
            List<OrgUserRel> orgAdminRels = orgUserRelDao.findAttributes(
                    OrgUserRelModel.Request.Query.builder()
                            .orgIds(orgIds)
                            .relType(2)
                            .attributes(OrgUserRel.WITH_USER_ATTRIBUTES)
                            .build()
                    , Sort.unsorted());
            if (CollectionUtils.isNotEmpty(orgAdminRels)) {
                orgUserMap = orgAdminRels.stream()
                        .collect(
                                Collectors.groupingBy(
                                        OrgUserRel::getOrgStructId,
                                        Collectors.mapping(OrgUserRel::getUser, Collectors.toList()))
                        );
            }
        }
        if (enableUserCount
                || enableChildrenCount
                || enableParentName
                || enableExtensions
                || enableParentOrgs
                || enableCompanyNos
                || enableAdministrator) {
            // Only orgs with a positive id are copied into the result, so null entries and unsaved
            // orgs drop out of the returned list.
            for (OrgStruct org : orgs) {
                if (org == null) {
                    continue;
                }

                if (org.getOrgId() != null && org.getOrgId() > 0) {
                    OrgStruct resultOrg = OrgStructMapper.INSTANCE.copy(org);
                    if (enableUserCount) {
                        // Orgs missing from a lookup map get neutral defaults: count 0, parent
                        // name "", and empty sets or lists.
                        resultOrg.setUserCount(orgUserStatisticsDTOMap.getOrDefault(org.getOrgId(), 0L));
                    }
                    if (enableChildrenCount) {
                        resultOrg.setChildrenCount(childrenCountMaps.getOrDefault(org.getOrgId(), 0L));
                    }

                    if (enableParentName) {
                        // A root org, with null or non-positive parentId, always gets an empty
                        // parent name rather than a lookup.
                        if (org.getParentId() != null && org.getParentId() > 0) {
                            resultOrg.setParentName(orgParentDTOMap.getOrDefault(org.getParentId(), ""));
                        } else {
                            resultOrg.setParentName("");
                        }
                    }
                    if (enableExtensions) {
                        Set<OrgExtensionDto> orgExtensions = orgExtensionMap.getOrDefault(org.getOrgId(), Collections.emptySet());
                        resultOrg.setExtensions(orgExtensions);
                    }
                    if (enableParentOrgs) {
                        // Ancestors found in the same batch are copied from it. Others are loaded
                        // through findById(id, 0), which throws IllegalArgumentException for an
                        // unknown id and so aborts the whole fill.
                        Set<Long> parentOrgIds = OrgUtils.findOrgIdInParentIds(org.getParentIds());
                        List<OrgStruct> parentOrgs = new ArrayList<>();
                        for (Long parentOrgId : parentOrgIds) {
                            Optional<OrgStruct> orgOptional = orgs.stream().filter(o -> Objects.equals(o.getOrgId(), parentOrgId)).findAny();
                            if (orgOptional.isPresent()) {
                                OrgStruct child = orgOptional.get();
                                OrgStruct parentOrg = OrgStructMapper.INSTANCE.copy(child);
                                parentOrgs.add(parentOrg);
                            } else {
                                OrgStruct parentOrg = this.findById(parentOrgId, 0);
                                if (parentOrg != null) {
                                    parentOrgs.add(parentOrg);
                                }
                            }
                        }
                        resultOrg.setParentOrgs(parentOrgs);
                    }
                    if (enableCompanyNos) {
                        resultOrg.setCompanyNos(orgCompanyNoMap.getOrDefault(org.getOrgId(), Collections.emptySet()));
                    }

                    if (enableAdministrator) {
                        resultOrg.setOrgUsers(orgUserMap.getOrDefault(org.getOrgId(), Collections.emptyList()));
                    }

                    result.add(resultOrg);
                }
            }
        }

        // The user for the admin flag is taken from authorizedUserId when it is positive, else
        // from userId when positive. With neither set, addCurrentOrgAdmin returns without setting
        // any flag.
        if (enableIsOrgAdmin) {
            Long userId = null;
            if (query.getAuthorizedUserId() != null && query.getAuthorizedUserId() > 0) {
                userId = query.getAuthorizedUserId();
            }
            if (userId == null && query.getUserId() != null && query.getUserId() > 0) {
                userId = query.getUserId();
            }
            this.addCurrentOrgAdmin(result, userId);
        }

        return result;
    }

    /**
     * Groups extension rows by org id into sets. Orgs without extensions are absent from the map,
     * which is why callers use getOrDefault.
     */
    public <T extends OrgExtensionDto> Map<Long, Set<T>> findOrgExtensionByOrgIds(final Collection<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }

        List<T> orgExtensionList = orgExtensionDao.findByOrgIds(orgIds);
        return orgExtensionList.stream().collect(Collectors.groupingBy(OrgExtensionDto::getOrgStructId, Collectors.toSet()));

    }

    /**
     * Loads company-number rows for the given org ids and groups the non-blank numbers into one
     * set per org. An empty or null id list returns an immutable empty map without a query.
     */
    public Map<Long, Set<String>> findOrgCompanyNosByOrgIds(List<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }

        OrgCompanyNoModel.Request.Query query = OrgCompanyNoModel.Request.Query.builder()
                .orgIds(new HashSet<>(orgIds))
                .attributes(OrgCompanyNo.SIMPLE_ATTRIBUTES)
                .build();
        List<OrgCompanyNo> list = orgCompanyNoDao.findAttributes(query, Sort.unsorted());

        return list.stream().filter(
                e -> StringUtils.isNoneBlank(e.getCompanyNo())
        ).collect(
                Collectors.groupingBy(
                        OrgCompanyNo::getOrgStructId,
                        Collectors.mapping(
                                OrgCompanyNo::getCompanyNo,
                                Collectors.toSet()
                        )
                )
        );
    }

    /**
     * Maps each org id to its user total from one DAO statistics query. If the same org appears
     * twice, the first total is kept.
     */
    public Map<Long,Long> findOrgUserStatisticsByOrgIds(Set<Long> orgIds){
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        OrgUserStatisticsQueryBo queryBo = new OrgUserStatisticsQueryBo();
        queryBo.setOrgIds(orgIds);
        List<OrgUserStatisticsDTO> list = orgStructDao.findUserStatisticsByOrgIds(queryBo);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        return list.stream().collect(
                Collectors.toMap(OrgUserStatisticsDTO::getOrgId, OrgUserStatisticsDTO::getUserTotalNum,(oldKey,newKey) -> oldKey)
        );
    }


    /**
     * Pages with the named entity graph "Org.graph" and skips prepareQuery and fillOrgExtend, so
     * the specification alone decides the rows.
     */
    public Page<OrgStruct> page(Specification<OrgStruct> specification, Pageable pageable) {
        return orgStructDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
    }


    /**
     * A positive tenantId takes priority over tenantCode. A code is turned into an id first, and
     * the code is then cleared so prepareQuery does not look the tenant up again. Results always
     * carry company numbers.
     */
    public List<OrgStruct> findByTaxNumAndCompanyIdAndTenantId(final String taxNum, final Long companyId, Long tenantId,
                                                               final Long orgId,
                                                               final String tenantCode, final boolean withHost, final Boolean hostTenantOnly, final Integer status) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTaxNum(taxNum);
        query.setCompanyId(companyId);
        query.setWithIsHost(withHost);
        query.setOrgId(orgId);
        query.setWithExtendParams(WITH_EXTEND_PARAMS_COMPANYNOS);

        if (tenantId != null && tenantId > 0) {
            query.setTenantId(tenantId);
            query.setTenantCode(null);
        } else if (StringUtils.isNotBlank(tenantCode)) {
            tenantId = tenantDao.findTenantIdByTenantCode(tenantCode);
            query.setTenantId(tenantId);
            query.setTenantCode(null);
        }

        if (status != null) {
            query.setStatus(status);
        }

        query.setAttributes(OrgStruct.ATTRIBUTES);

        List<OrgStruct> orgs = this.list(query, Sort.unsorted());

        return orgs;
    }

    /**
     * 获取CMS的公司名称，公司编码，税号等信息
     *
     * @param tenantId
     * @param taxNum
     * @return
     */
    public List<OrgModel.Response.CmsTenantCompany> listFromCms(String tenantId, String taxNum) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        if (!StringUtils.isEmpty(tenantId)) {
            query.setTenantId(Long.valueOf(tenantId));
        }
        if (!StringUtils.isEmpty(taxNum)) {
            query.setTaxNum(taxNum);
        }
        query.setOrgType(OrgType.COMPANY.getValueStr());
        query.setStatus(1);
        query.setAttributes(OrgStruct.ATTRIBUTES);
        List<OrgStruct> list = orgStructDao.listAttributes(query, Sort.unsorted());
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        List<OrgModel.Response.CmsTenantCompany> companyRelList = new ArrayList<>();
        for (OrgStruct org : list) {
            OrgModel.Response.CmsTenantCompany companyRelDto = new OrgModel.Response.CmsTenantCompany();
            companyRelDto.setCompanyName(org.getCompanyName());
            companyRelDto.setTaxNo(org.getTaxNum());
            companyRelDto.setCompanyCode(org.getCompanyCode());
            companyRelDto.setTenantName(org.getTenantName());
            companyRelDto.setTenantCode(org.getTenantCode());
            // Only one company number is reported per org: the first one the collection yields.
            if (CollectionUtils.isNotEmpty(org.getCompanyNos())) {
                companyRelDto.setCompanyNo(org.getCompanyNos().stream().findFirst().orElse(null));
            }
            companyRelList.add(companyRelDto);
        }
        return companyRelList;
    }

    public Long countByTenantIdAndOrgCode(final long tenantId, String orgCode) {
        long orgCodeCount = orgStructDao.countByTenantIdAndOrgCode(tenantId, orgCode);

        return orgCodeCount;
    }

    /**
     * 补全组织实体的租户、公司及公司编码字段
     *
     * @param context
     */
    private void postLoadOrg(PersistenceOrgContext context) {
        Tenant tenant = context.getTenant();
        OrgStruct org = context.getOrg();
        if (org == null) {
            return;
        }
        if (tenant != null) {
            org.setTenant(tenant);
        }
        Company company = context.getCompany();
        if (company != null) {
            org.setCompany(company);
        }
        if (org.getOrgCompanyNos() == null
                && org.getOrgId() != null
                && org.getId() > 0L) {
            List<OrgCompanyNo> orgCompanyNos = orgCompanyNoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(
                    OrgCompanyNoModel.Request.Query.builder()
                            .orgId(org.getOrgId())
                            .build()));
            org.setOrgCompanyNos(orgCompanyNos);
        }
        // postLoad runs last, after the tenant, company and company numbers are attached.
        org.postLoad();
    }

    /**
     * Loads the org with its tenant and company, so that the tenant and company names are filled.
     */
    public Optional<OrgStruct> findOne(OrgModel.Request.Query query) {
        final Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
        final Optional<OrgStruct> org = orgStructDao.findOne(specification, EntityGraphs.named("Org.graph.full"));
        org.ifPresent(OrgStruct::postLoad);
        return org;
    }

    /**
     * Creates an org of model.tenantId after the same checks as the create endpoints.
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgStruct create(final OrgModel.Request.Save model) {
        this.validBeforeSave(model.getTenantId(), model);
        PersistenceOrgContext context = PersistenceOrgContext.of()
                .orgRequest(model)
                .tenantId(model.getTenantId())
                .build();
        this.saveOrgService.persistenceOrg(context);
        postLoadOrg(context);
        return context.getOrg();
    }

    @Transactional(rollbackFor = Exception.class)
    public OrgStruct update(final long orgId, final OrgModel.Request.Save model) {
        Specification<OrgStruct> specification = (root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get(OrgStruct_.orgId), orgId);
        OrgStruct existEntity = orgStructDao.findOne(specification, EntityGraphs.named("Org.graph.full"))
                .orElseThrow(() -> new IllegalArgumentException("未找到组织实体"));

        return update(existEntity, model);
    }

    /**
     * A company tax number in the request must already exist, otherwise IllegalArgumentException
     * is thrown before anything is saved. The context enables merge and overwrite, including the
     * secondary company, and reuses the existing entity and its tenant.
     */
    private OrgStruct update(OrgStruct existEntity, final OrgModel.Request.Save model) {
        if (null != model.getCompany() ) {
            if(StringUtils.isNotBlank(model.getCompany().getTaxNum())) {
                companyDao.findIdByTaxNum(model.getCompany().getTaxNum()).orElseThrow(() -> new IllegalArgumentException("税号不存在：" + model.getCompany().getTaxNum()));
            }
        }

        PersistenceOrgContext context = PersistenceOrgContext.of()
                .orgRequest(model)
                .tenant(existEntity.getTenant())
                .tenantId(existEntity.getTenantId())
                .isMergeCompany(Boolean.TRUE)
                .isOverwrite(Boolean.TRUE)
                .isOverwriteSecondaryCompany(Boolean.TRUE)
                .org(existEntity)
                .build();
        saveOrgService.persistenceOrg(context);

        postLoadOrg(context);
        OrgStruct result = context.getOrg();

        return result;
    }

    /**
     * 根据id查找组织实体
     * 包含以下字段：
     * - orgCompanyNos, 组织归属子公司税号列表
     * - extensions，组织扩展字段（按extraInfoDimension）
     * - children, 下级组织（按extraInfoDimension）
     *
     * @param orgId
     * @return
     */
    public OrgStruct findById(final long orgId, int extraInfoDimension) {
        OrgStruct org = orgStructDao.findOne(OrgModel.Request.Query.builder().orgId(orgId).build())
                .orElseThrow(() -> new IllegalArgumentException("未找到组织实体(orgId:" + orgId + ")"));

        StringBuilder withExtendParams = new StringBuilder("companyNos");
        if (BinaryUtils.is(OrgExtraInfo.extentions, extraInfoDimension)) {
            withExtendParams = withExtendParams.append(",extensions");
        }
        List<OrgStruct> orgs = fillOrgExtend(Stream.of(org).collect(Collectors.toList())
                , OrgModel.Request.Query.builder().orgId(org.getOrgId())
                        .withExtendParams(withExtendParams.toString())
                        .build());
        // The returned org is the extended copy made by fillOrgExtend, not the entity the DAO
        // loaded.
        org = orgs.stream().findFirst().orElse(null);

        // Only direct children, matched by parentId, are attached. They are plain attribute rows
        // without extras.
        if (BinaryUtils.is(OrgExtraInfo.children, extraInfoDimension) && org.getTenantId() != null && org.getTenantId() > 0) {
            // 获取下级组织
            OrgModel.Request.Query childrenQuery = OrgModel.Request.Query.builder()
                    .tenantId(org.getTenantId())
                    .parentId(org.getOrgId())
                    .attributes(OrgStruct.ATTRIBUTES)
                    .build();
            childrenQuery.setTenantId(org.getTenantId());
            childrenQuery.setParentId(org.getOrgId());
            List<OrgStruct> children = orgStructDao.listAttributes(childrenQuery, Sort.unsorted());
            org.setChildren(children);
        }

        return org;
    }

    /**
     * Loads the org by id and throws when it is missing, then applies the same child and user
     * checks as the tenant-scoped delete.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(final long orgId) {
        OrgStruct org = orgStructDao.findById(orgId).orElseThrow(() -> new IllegalArgumentException("未找到组织(" + orgId + ")实体"));

        deleteOrgWithValidation(org);
    }

    /**
     * Scopes the lookup to the tenant, so an org id belonging to another tenant is reported as not
     * found.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(final long tenantId, final long orgId) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
        Optional<OrgStruct> existOptional = orgStructDao.findOne(specification);
        if (!existOptional.isPresent()) {
            String message = "未找到组织实体(tenantId: " + tenantId + ", orgId:" + orgId + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        OrgStruct existOrg = existOptional.get();
        deleteOrgWithValidation(existOrg);
    }

    /**
     * Shared by delete and disable: any child org blocks the action, whatever the child's status.
     */
    private void beforeDelOrDisableOrgValidation(long orgId) {
        // 先校验该组织是否可以删除/停用
        long childrenCount = orgStructDao.countChildren(orgId);
        if (childrenCount > 0) {
            String message = "该组织(" + orgId + ")存在子组织无法删除或停用";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The checks run in order (children, then bound users), so an org with both reports the
     * children message first.
     */
    private void deleteOrgWithValidation(OrgStruct org) {
        beforeDelOrDisableOrgValidation(org.getOrgId());
        long userCount = orgUserRelDao.countByOrgId(org.getOrgId());
        if (userCount > 0) {
            String message = "已关联人员的组织无法删除，若需删除，请先移除组织内员工";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        deleteOrg(org);
    }

    /**
     * Publishes DELETE right after the entity delete, then drops the org's extensions. The
     * tenant-company relation is removed only when both the tenant id and the company id are
     * positive.
     */
    private void deleteOrg(OrgStruct org) {
        orgStructDao.delete(org);

        orgPubService.sendOrgMsg(DELETE, org);

        orgExtensionDao.deleteByOrgId(org.getOrgId());

        if(org.getTenantId() != null && org.getTenantId() > 0L && org.getCompanyId() != null && org.getCompanyId() > 0L) {
            tenantCompanyRelDao.deleteByTenantIdAndCompanyId(org.getTenantId(), org.getCompanyId());
        }
    }

    /**
     * Disables, rather than deletes, every org of this tenant and company. It also removes their
     * user relations and extensions, then publishes SAVE for each loaded org.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndCompanyId(long tenantId, long companyId) {
        List<OrgStruct> orgs = orgStructDao.findAll((root, query, criteriaBuilder) ->
                criteriaBuilder.and(
                        criteriaBuilder.equal(root.get(OrgStruct_.tenantId), tenantId),
                        criteriaBuilder.equal(root.get(OrgStruct_.companyId), companyId)
                ));
        Set<Long> orgIds = orgs.stream()
                .filter(Objects::nonNull)
                .map(OrgStruct::getOrgId)
                .collect(Collectors.toSet());
        orgStructDao.disableByIds(orgIds);
        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                .orgIds(orgIds)
                .build();
        List<OrgUserRel> orgUserRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (!orgUserRels.isEmpty()) {
            orgUserRelDao.deleteAll(orgUserRels);
        }
        orgExtensionDao.deleteByOrgIds(orgIds);
        orgs.stream()
                .forEach(org -> {
                    orgPubService.sendOrgMsg(SAVE, org);
                });
    }

    /**
     * Passing the Tenant entity lets the lookup reuse it through addTenant instead of loading it
     * again.
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgStruct updateByTenantId(final Tenant tenant, final long orgId, final OrgModel.Request.Save model) {
        return updateByTenantId(tenant.getTenantId(), orgId, model, tenant);
    }

    @Transactional(rollbackFor = Exception.class)
    public OrgStruct updateByTenantId(final long tenantId, final long orgId, final OrgModel.Request.Save model) {
        return updateByTenantId(tenantId, orgId, model, null);
    }

    /**
     * Only the root and tenant attributes are requested for the existing entity before it is
     * handed to the shared update.
     */
    private OrgStruct updateByTenantId(final long tenantId, final long orgId, final OrgModel.Request.Save model, Tenant tenant) {
        OrgModel.Request.Query query = OrgModel.Request.Query.builder().tenantId(tenantId).orgId(orgId)
                .attributes(Stream.of("root", "tenant").collect(Collectors.toSet()))
                .build();
        if (tenant != null) {
            query.addTenant(tenant);
        }

        Optional<OrgStruct> existOptional = orgStructDao.findOne(query);
        OrgStruct existEntity = existOptional.orElseThrow(() -> new IllegalArgumentException("未找到组织实体(tenantId:" + tenantId + ", orgId:" + orgId + ")"));
        OrgStruct result = this.update(existEntity, model);
        return result;
    }

    /**
     * Loads the org with its company numbers, attaches the parent from a tenant-scoped query, and
     * returns the copy extended with parent name, extensions and company numbers.
     */
    public OrgStruct info(final Tenant tenant, long orgId) {
        OrgStruct org = findByTenantAndId(tenant, orgId);

        // Only orgs with a positive parentId get a parent lookup; roots keep parent fields unset.
        if (org.getParentId() != null && org.getParentId() > 0) {
            OrgModel.Request.Query query = OrgModel.Request.Query.builder().tenantId(tenant.getTenantId()).orgId(org.getParentId())
                    .attributes(OrgStruct.ATTRIBUTES)
                    .build();
            query.addTenant(tenant);

            List<OrgStruct> children = orgStructDao.listAttributes(query, Sort.unsorted());
            if (!children.isEmpty()) {
                Optional<OrgStruct> parentOptional = children.stream().findFirst();
                if (parentOptional.isPresent()) {
                    OrgStruct parent = parentOptional.get();
                    org.setParentName(parent.getOrgName());
                    org.setParent(parent);
                }
            }
        }

        // fillOrgExtend recomputes parentName from the DAO's parent-name map, so the value set
        // above is replaced in the returned copy.
        List<OrgStruct> orgs = fillOrgExtend(Stream.of(org).collect(Collectors.toList())
                , OrgModel.Request.Query.builder()
                        .orgId(org.getOrgId())
                        .withExtendParams(WITH_EXTEND_PARAMS_ALL)
                        .build()
        );

        return orgs.stream().findFirst().orElse(null);
    }

    /**
     * Same result as the Tenant overload, but the tenant comes from the loaded org and is attached
     * to the parent query through addTenant.
     */
    public OrgStruct info(final long tenantId, long orgId) {
        OrgStruct org = orgStructDao.findOne(OrgModel.Request.Query.builder().tenantId(tenantId).orgId(orgId).build())
                .orElseThrow(() -> new IllegalArgumentException("未找到组织实体(tenantId:" + tenantId + ", orgId:" + orgId + ")"));

        Tenant tenant = org.getTenant();
        if (org.getParentId() != null && org.getParentId() > 0) {
            OrgModel.Request.Query parentQuery = OrgModel.Request.Query.builder().tenantId(tenantId).orgId(org.getParentId()).build();
            parentQuery.addTenant(tenant);
            Optional<OrgStruct> parentOptional = orgStructDao.findOne(parentQuery);
            if (parentOptional.isPresent()) {
                OrgStruct parent = parentOptional.get();
                org.setParentName(parent.getOrgName());
                org.setParent(parent);
            }
        }


        List<OrgStruct> orgs = fillOrgExtend(Stream.of(org).collect(Collectors.toList())
                , OrgModel.Request.Query.builder()
                        .orgId(org.getOrgId())
                        .withExtendParams(WITH_EXTEND_PARAMS_ALL)
                        .build()
        );

        return orgs.stream().findFirst().orElse(null);
    }

    /**
     * Throws when nothing matches, so a normal return value is always at least 1.
     */
    public long countByTenantIdAndId(long tenantId, long orgId) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
        long count = orgStructDao.count(specification);
        if (count <= 0L) {
            String message = "未找到组织实体(tenantId:" + tenantId + ", orgId:" + orgId + ")";
            log.info(message);
            throw new IllegalArgumentException(message);
        }

        return count;
    }

    /**
     * Throws when the org is not in the tenant. The tenant is attached before postLoad so
     * tenant-derived fields can be filled from it.
     */
    public OrgStruct findByTenantAndId(final Tenant tenant, long orgId) {
        OrgModel.Request.Query query = OrgModel.Request.Query.builder().tenantId(tenant.getTenantId()).orgId(orgId).build();
        query.addTenant(tenant);
        Optional<OrgStruct> existOptional = orgStructDao.findOne(query);
        String message = "未找到组织实体(tenantId:" + tenant.getTenantId() + ", orgId:" + orgId + ")";
        OrgStruct org = existOptional.orElseThrow(() -> new IllegalArgumentException(message));
        org.setTenant(tenant);
        fillOrgExtend(Stream.of(org).collect(Collectors.toList())
                , OrgModel.Request.Query.builder()
                        .orgId(org.getOrgId())
                        .withExtendParams(WITH_EXTEND_PARAMS_COMPANYNOS)
                        .build()
        );
        org.postLoad();
        return org;
    }

    /**
     * Like findByTenantAndId, but without a preloaded tenant, so the DAO resolves the tenant
     * itself.
     */
    public OrgStruct findByTenantIdAndId(final long tenantId, long orgId) {
        OrgModel.Request.Query query = OrgModel.Request.Query.builder().tenantId(tenantId).orgId(orgId).build();
        Optional<OrgStruct> existOptional = orgStructDao.findOne(query);
        String message = "未找到组织实体(tenantId:" + tenantId + ", orgId:" + orgId + ")";
        OrgStruct org = existOptional.orElseThrow(() -> new IllegalArgumentException(message));
        fillOrgExtend(Stream.of(org).collect(Collectors.toList())
                , OrgModel.Request.Query.builder()
                        .orgId(org.getOrgId())
                        .withExtendParams(WITH_EXTEND_PARAMS_COMPANYNOS)
                        .build()
        );
        org.postLoad();
        return org;
    }

    public List<OrgStruct> findDescendantsById(long orgId, final Tenant tenant) {
        return orgStructDao.findDescendantsById(orgId, tenant);
    }

    /**
     * Builds a forest of the enabled orgs bound to the user. A node counts as a root when its
     * parent is not among the loaded orgs: with orgs 5 and 9 where 9's parent is 5, only 5 is a
     * root.
     */
    public List<OrgStruct> findTreeByUserId(long userId, String modules) {
        Optional<User> existsUserOptional = userDao.findById(userId);
        if (!existsUserOptional.isPresent()) {
            String message = "找不到用户实体(userId:" + userId + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(existsUserOptional.get().getTenantId());
        query.setUserId(userId);
        query.setModules(modules);
        query.setStatus(1);
        List<OrgStruct> orgs = this.list(query, Sort.unsorted());

        Set<Long> rootIds;
        if (orgs.isEmpty()) {
            rootIds = Collections.emptySet();
        } else {
            rootIds = orgs.stream().map(TreeNode::getId).collect(Collectors.toSet());
        }
        java.util.function.Predicate<OrgStruct> rootPredicate = node -> node == null
                || node.getId() == 0
                || !rootIds.contains(node.getParentId());
        return TreeUtils.buildTree(orgs, rootPredicate);
    }

    /**
     * Upserts one org from a save model. It saves or merges the company first, finds an existing
     * org by id, then by code, then by unique company, resolves the parent, copies the model onto
     * the entity, saves it, then writes company numbers and extensions. The saved org is appended
     * to orgSaveInput.orgs and returned in the output.
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgSaveOutput saveOrg(OrgSaveInput orgSaveInput, final OrgModel.Request.Save model, boolean isOverwrite) {

        // The org type code becomes the tenant's numeric type id. codeConvertId throws
        // IllegalArgumentException for an unknown code, since validOrgType catches exactly that
        // exception.
        Integer orgType = orgTypeService.codeConvertId(model.getTenantId(), model.getOrgType());

        CompanyModel.Request.Save companyCreate = model.getCompany();
        Company company = null;
        Long companyId = null;
        OrgSaveOutput orgSaveOutput = new OrgSaveOutput();
        // The company is saved with the input tenant as its host. The tenant is then linked to it,
        // and findById(...).get() throws NoSuchElementException if the tenant id is unknown.
        if (companyCreate != null) {
            log.info("companyCreate != null");
            companyCreate.setHostTenantId(orgSaveInput.tenantId);
            company = companyService.save(companyCreate, isOverwrite, Boolean.FALSE);
            companyId = company.getCompanyId();
        }

        if (companyId != null) {
            Tenant tenant = tenantDao.findById(orgSaveInput.tenantId).get();
            companyService.saveTenantCompany(tenant, company);

        }

        OrgStruct orgStruct = null;
        boolean isNew = false;
        // Lookup order is orgId first, then org code. Among orgs with the same code, an enabled
        // one (status 1) is preferred over one with null or 0 status.
        if (model.getOrgId() != null && model.getOrgId() > 0L) {
            orgStruct = orgStructDao.findById(model.getOrgId()).orElse(null);
        }
        if (orgStruct == null && StringUtils.isNotBlank(model.getOrgCode())) {
            List<OrgStruct> orgStructs = orgStructDao.findByTenantIdAndOrgCode(orgSaveInput.tenantId, model.getOrgCode());
            if (!orgStructs.isEmpty()) {
                Optional<OrgStruct> orgStructOptional = orgStructs.stream().filter(o -> o.getStatus() != null && o.getStatus() == 1).findFirst();
                if (orgStructOptional.isPresent()) {
                    orgStruct = orgStructOptional.get();
                } else {
                    orgStructOptional = orgStructs.stream().filter(o -> o.getStatus() == null || o.getStatus() == 0).findFirst();
                    if (orgStructOptional.isPresent()) {
                        orgStruct = orgStructOptional.get();
                    }
                }
            }
        }

        // With uniqueCompany set, an org already linked to this company takes over. The org whose
        // id matches the model wins and stops the loop; otherwise the last one in the list is
        // used, and disabled ones are re-enabled in memory along the way.
        if (companyId != null && companyId > 0 && model.getUniqueCompany() != null && model.getUniqueCompany()) {
            // 检查是否已关联到组织
            OrgModel.Request.Query query = new OrgModel.Request.Query();
            query.setCompanyId(companyId);
            query.setTenantId(orgSaveInput.tenantId);
            List<OrgStruct> exsitCompanyOrgs = orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
            for (OrgStruct exsitCompanyOrg : exsitCompanyOrgs) {
                if (model.getOrgId() != null
                        && model.getOrgId().equals(exsitCompanyOrg.getOrgId())) {
                    // 更新组织
                    orgStruct = exsitCompanyOrg;
                    break;
                } else if (exsitCompanyOrg.getStatus() != null
                        && exsitCompanyOrg.getStatus() == 1) {// 启用状态
                    orgStruct = exsitCompanyOrg;
                } else { // 停用状态，设置为启用
                    exsitCompanyOrg.setStatus(1);
                    orgStruct = exsitCompanyOrg;
                }
            }
        }
        // A new org takes the input parent and tenant. An orgId of 0 is cleared so the save is
        // treated as an insert.
        if (orgStruct == null) {
            isNew = true;
            if (orgSaveInput.parentId > 0) {
                model.setParentId(orgSaveInput.parentId);
            }
            if (model.getOrgId() != null && model.getOrgId().longValue() == 0) {
                model.setOrgId(null);
            }
            model.setTenantId(orgSaveInput.tenantId);

            orgStruct = new OrgStruct();

        } else if (orgStruct.getStatus() != null
                && 0 == orgStruct.getStatus()
                && model.getStatus() != null
                && model.getStatus() == 1) {//关联时将停用状态的组织设置为启用状态
            // An existing disabled org is re-enabled only when the model explicitly asks for
            // status 1.
            orgStruct.setStatus(1);
        }

        // A parentCode must match an org of the tenant, otherwise the save fails. Without one, the
        // tenant's first root becomes the parent and replaces the input parent set above. For
        // example, parentCode "P" resolving to [8, 11] uses 8.
        long parentId = 0;
        if (StringUtils.isNotBlank(model.getParentCode())) {
            List<Long> parentIdList = orgStructDao.findOrgIdByTenantIdAndOrgCode(orgSaveInput.tenantId, model.getParentCode());
            if (parentIdList.isEmpty()) {
                String message = "非法的父级组织code(" + model.getParentCode() + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
            parentId = parentIdList.get(0);
        } else {
            List<Long> rootIds = orgStructDao.findRootIdsByTenantId(orgSaveInput.tenantId);
            if(!rootIds.isEmpty()) {
                parentId = rootIds.get(0);
            }
        }

        if (parentId > 0) {
            model.setParentId(parentId);
        }

        // Zero parent ids and blank codes or names become null before the bean copy.
        if (model.getParentId() != null && model.getParentId().longValue() == 0) {
            model.setParentId(null);
        }
        if (StringUtils.isBlank(model.getOrgCode())) {
            model.setOrgCode(null);
        }
        if (StringUtils.isBlank(model.getOrgName())) {
            model.setOrgName(null);
        }
        // The model's orgId, company, tenant, companyNos and extensions are never copied onto the
        // entity. Identity and relations keep what the lookup above found.
        BeanUtils.copyProperties(model, orgStruct
                , Stream.of("orgId", "company", "tenant", "companyNos", "extensions").toArray(String[]::new)
        );
        // The stored org type is the numeric id as a string, for example type id 3 becomes "3".
        orgStruct.setOrgType(String.valueOf(orgType));

        // A company id already on the entity is kept, and the newly saved company fills it only
        // when it is unset.
        if (orgStruct.getCompanyId() == null && companyId != null && companyId > 0) {
            orgStruct.setCompanyId(companyId);
        }

        orgStruct = saveOrgStructEntity(orgStruct);

        if (company != null && orgStruct.getCompany() == null) {
            orgStruct.setCompany(company);
        }

        orgSaveInput.orgs.add(orgStruct);

        orgSaveOutput.addOrg(orgStruct);

        // Company numbers are written only for company-type orgs. Extensions are written for every
        // type, and the in-memory extension set is filled only when the entity had none.
        if (OrgType.COMPANY.equalsType(orgStruct.getOrgType())) {
            companyService.saveCompanyNos(orgStruct.getOrgId(), model.getCompanyNos(), isOverwrite);
        }
        Set<OrgExtension> extensions = orgExtensionService.batchSave(orgStruct.getOrgId(), model.getExtensions(), isOverwrite);
        if (CollectionUtils.isNotEmpty(extensions)) {
            if (orgStruct.getExtensions() == null) {
                Set<OrgExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toSet());
                orgStruct.setExtensions(extensionDtos);
            }
        }

        return orgSaveOutput;
    }

    /**
     * Goes through list, so the tenant and company are resolved and must pass prepareQuery's
     * checks before any org is returned.
     */
    public List<OrgStruct> findByTenantIdAndCompanyId(final long tenantId, final long companyId) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setCompanyId(companyId);

        return this.list(query, Sort.unsorted());
    }

    /**
     * 组织根分页查询
     *
     * @param pageable
     * @return
     */
    public Page<OrgStruct> findRoots(Pageable pageable) {
        Specification<OrgStruct> specification = (Specification<OrgStruct>) (root, criteriaQuery, builder) -> {
            criteriaQuery.where(
                    builder.or(
                            builder.isNull(root.get(OrgStruct_.parentId)),
                            builder.equal(root.get(OrgStruct_.parentId), 0)
                    ),
                    builder.equal(root.get(OrgStruct_.status), 1)
            );
            return criteriaQuery.getRestriction();
        };

        return orgStructDao.findAll(specification, pageable);
    }

    /**
     * 查询租户根
     *
     * @param tenantId
     * @param pageable
     * @return
     */
    public Page<OrgStruct> findRoots(long tenantId, Pageable pageable) {
        Specification<OrgStruct> specification = findRootsSpecification(tenantId);

        return orgStructDao.findAll(specification, pageable);
    }

    /**
     * 查询根组织列表，当前租户可能有多个
     *
     * @param tenantId
     * @param sort
     * @return
     */
    public List<OrgStruct> findAllRoots(long tenantId, Sort sort) {
        Specification<OrgStruct> specification = findRootsSpecification(tenantId);
        return orgStructDao.findAll(specification, sort);
    }

    /**
     * Shared by both tenant-scoped root finders: tenant match, status 1, and parentId null or 0.
     */
    private Specification<OrgStruct> findRootsSpecification(long tenantId) {
        Specification<OrgStruct> specification = (Specification<OrgStruct>) (root, criteriaQuery, builder) -> {
            criteriaQuery.where(
                    builder.equal(root.get(OrgStruct_.tenantId), tenantId),
                    builder.equal(root.get(OrgStruct_.status), 1),
                    builder.or(
                            builder.isNull(root.get(OrgStruct_.parentId)),
                            builder.equal(root.get(OrgStruct_.parentId), 0)
                    )
            );
            return criteriaQuery.getRestriction();
        };
        return specification;
    }

    /**
     * Does nothing when the status is unchanged. Values below 1 run the disable checks (no linked
     * virtual orgs, no children), and every value other than 1 is stored as 0. For example, 0 is
     * checked and stored as 0.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(final long orgId, int status) {
        OrgStruct orgStruct = findById(orgId, 0);
        if (orgStruct.getStatus().equals(status)) {
            return;
        }
        if (status < 1) {
            List<OrgVirtual> orgVirtuals = orgVirtualDao.findByOrgStructId(orgId);
            if (CollectionUtils.isNotEmpty(orgVirtuals)) {
                throw new IllegalArgumentException("该组织(" + orgId + ")状态不能停用，已关联虚拟组织");
            }
            this.beforeDelOrDisableOrgValidation(orgId);
        }
        orgStruct.setStatus(1 == status ? 1 : 0);

        // The flush makes the new status visible within the transaction before SAVE is published.
        orgStructDao.saveAndFlush(orgStruct);

        orgPubService.sendOrgMsg(SAVE, orgStruct);
    }

    /**
     * Loads matching orgs, adds their missing ancestors, and keeps only those under rootId when
     * one is given. It then flags admin orgs for the current user and relations for treeQuery's
     * user, and builds a tree.
     */
    public List<OrgStruct> findTreeByTenantId(OrgModel.Request.TreeQuery treeQuery) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(treeQuery.getTenantId());
        query.setStatus(treeQuery.getStatus());
        query.setModules(treeQuery.getModules());
        query.setOrgNameLike(treeQuery.getOrgName());
        query.setUserId(treeQuery.getUserId());
        query.setWithUserBoundFlag(treeQuery.getWithUserBound());
        query.setWithChildrenCount(treeQuery.getWithChildrenCount());

        Set<String> treeAttributes = treeQuery.getAttributes();
        if (treeAttributes == null) {
            treeAttributes = new HashSet<>(OrgStruct.SIMPLE_ATTRIBUTES_WITH_ORG_CODE);
        } else {
            treeAttributes.addAll(OrgStruct.SIMPLE_ATTRIBUTES_WITH_ORG_CODE);
        }
        query.setAttributes(treeAttributes);

        String filterParentIds = null;
        // The root's parentIds becomes the single subtree prefix filter for the first query.
        if (treeQuery.getRootId() != null && treeQuery.getRootId() > 0) {
            filterParentIds = orgStructDao.findCommittedParentIdsByOrgId(treeQuery.getRootId());
            if (filterParentIds != null) {
                query.setFilterParentIds(Stream.of(filterParentIds).collect(Collectors.toSet()));
            }
        }
        List<OrgStruct> orgs = this.list(query, Sort.unsorted());

        // 补全nodes
        if (!orgs.isEmpty()) {
            // Every ancestor id of the matched orgs that is not loaded yet is fetched in one more
            // query, so the tree has no gaps between matches and the top.
            Set<Long> orgIdSet = orgs.stream()
                    .map(o -> OrgUtils.findOrgIdInParentIds(o.getParentIds()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            if (!orgIdSet.isEmpty()) {
                Set<Long> selectingOrgIds = orgIdSet.stream()
                        .filter(id -> orgs.stream().noneMatch(o -> Objects.equals(id, o.getOrgId())))
                        .collect(Collectors.toSet());
                if (selectingOrgIds != null && !selectingOrgIds.isEmpty()) {
                    query = new OrgModel.Request.Query();
                    query.setTenantId(treeQuery.getTenantId());
                    query.setStatus(treeQuery.getStatus());
                    query.setModules(treeQuery.getModules());
                    query.setOrgIds(selectingOrgIds);
                    query.setWithUserBoundFlag(treeQuery.getWithUserBound());
                    query.setWithChildrenCount(treeQuery.getWithChildrenCount());

                    if (treeQuery.getAttributes() != null
                            && !treeQuery.getAttributes().isEmpty()) {
                        treeAttributes.addAll(treeQuery.getAttributes());
                    }
                    query.setAttributes(treeAttributes);

                    if (filterParentIds != null) {
                        query.setParentIds(filterParentIds);
                    }

                    List<OrgStruct> list = this.list(query, Sort.unsorted());
                    if (!list.isEmpty()) {
                        orgs.addAll(list);
                    }
                }
            }
        }
        // Prefix filtering on parentIds drops ancestors above the root. For example, with root
        // parentIds R, only orgs whose parentIds starts with R stay.
        List<OrgStruct> nodes = orgs;
        if (filterParentIds != null) {
            String finalParentIds = filterParentIds;
            nodes = orgs.stream()
                    .filter(o -> StringUtils.startsWith(o.getParentIds(), finalParentIds))
                    .collect(Collectors.toList());
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null != authorizedUser) {
            this.addCurrentOrgAdmin(nodes, authorizedUser.getId());
        }

        this.addUserOrgRel(nodes, treeQuery.getTenantId(), treeQuery.getUserId());

        return TreeUtils.buildTree(nodes, OrgStructUtils.rootPredicate);
    }

    /**
     * 查询启用状态的组织实体列表
     *
     * @param tenantId 租户id
     * @param orgCode  组织code
     * @return 返回实体列表
     */
    public List<OrgStruct> findByTenantIdAndOrgCode(long tenantId, final String orgCode) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgCode(orgCode);
        query.setStatus(1);
        Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
        List<OrgStruct> orgs = orgStructDao.findAll(specification);

        return orgs;
    }

    /**
     * Same as findByTenantIdAndOrgCode but without a status filter, so disabled orgs are included.
     */
    public List<OrgStruct> queryByTenantIdAndOrgCode(final long tenantId, final String orgCode) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgCode(orgCode);

        Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
        List<OrgStruct> orgs = orgStructDao.findAll(specification);

        return orgs;
    }

    /**
     * Lists the user's enabled orgs with the host flag. Null attributes are allowed because
     * prepareQuery adds the default attributes.
     */
    public List<OrgStruct> listByTenantIdAndUserId(final long tenantId, final long userId, String modules, Set<String> attributes) {
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(tenantId);
        orgQuery.setUserId(userId);
        orgQuery.setStatus(1);
        orgQuery.setWithIsHost(Boolean.TRUE);
        orgQuery.setModules(modules);
        orgQuery.setAttributes(attributes);

        List<OrgStruct> orgs = this.list(orgQuery, Sort.unsorted());
        return orgs;
    }

    public List<OrgStruct> listByTenantIdAndUserId(final long tenantId, final long userId, String modules) {

        return listByTenantIdAndUserId(tenantId, userId, modules, null);
    }

    /**
     * Unlike the id-only overload, this saves and publishes even when the status is unchanged.
     * Values below 1 run the same disable checks, and anything other than 1 is stored as 0.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(final Tenant tenant, final long orgId, int status) {
        OrgStruct orgStruct = findByTenantAndId(tenant, orgId);
        if (status < 1) {
            List<OrgVirtual> orgVirtuals = orgVirtualDao.findByOrgStructId(orgId);
            if (CollectionUtils.isNotEmpty(orgVirtuals)) {
                throw new IllegalArgumentException("该组织(" + orgId + ")状态不能停用，已关联虚拟组织");
            }
            this.beforeDelOrDisableOrgValidation(orgId);
        }

        if (status != 1) {
            status = 0;
        }

        orgStruct.setStatus(status);

        orgStructDao.saveAndFlush(orgStruct);

        orgPubService.sendOrgMsg(SAVE, orgStruct);
    }

    public Long findIdByTenantIdAndCode(final long tenantId, final String orgCode) {
        return orgStructDao.findIdByTenantIdAndCode(tenantId, orgCode);
    }

    /**
     * Returns true when no org in the tenant has exactly this name, so true means the name is
     * free.
     */
    public boolean checkName(final Long tenantId, final String orgName) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgName(orgName);

        Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);

        return orgStructDao.count(specification) == 0L;
    }

    /**
     * Returns a parent only when exactly one row has the row's parentOrgCode. A blank parent code,
     * or two rows sharing the code, yields null.
     */
    public OrgModel.Request.ExcelModel findParentOrgInModels(OrgModel.Request.ExcelModel orgExcel, List<OrgModel.Request.ExcelModel> excelModels) {
        List<OrgModel.Request.ExcelModel> parents = excelModels.stream().filter(Objects::nonNull).filter(excelModel -> Objects.equals(excelModel.getOrgCode(), orgExcel.getParentOrgCode())
                && StringUtils.isNotBlank(orgExcel.getParentOrgCode())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(parents) || parents.size() > 1) {
            return null;
        }
        return parents.get(0);
    }


    /**
     * Imports one Excel row. It validates fields, type, company data and audit status, then either
     * creates the org or updates an existing one with the same code. In every successful case the
     * resulting org is put into currentSaveOrgs under the row's code.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveSingle(final Long tenantId,
                           final Map<String, OrgStruct> currentSaveOrgs,
                           final OrgModel.Request.ExcelModel orgExcel,
                           final OrgStruct parentOrg) throws ImportException {
        ExcelUtils.checkField(orgExcel, validator);

        // A type that is neither company nor normal is read as a custom type id. A non-numeric
        // value makes Integer.valueOf throw NumberFormatException, and the tenant comes from the
        // current user context.
        if (StringUtils.isNotBlank(orgExcel.getOrgType())
                && !OrgType.COMPANY.equalsType(orgExcel.getOrgType())
                && !OrgType.NORMAL.equalsType(orgExcel.getOrgType())
        ) {  // 自定义类型
            orgTypeService.findById(Integer.valueOf(orgExcel.getOrgType()), UserInfoHolder.get().getTenantId());
        }

        if (StringUtils.isNotBlank(orgExcel.getOrgType())
                && OrgType.COMPANY.equalsType(orgExcel.getOrgType())) {
            checkCompany(orgExcel);
        }
        checkCurrentOrgs(parentOrg, orgExcel);
        // The org code must identify at most one org in the tenant; two or more matches abort the
        // row.
        List<OrgStruct> oldOrgs = this.orgStructDao.findByTenantIdAndOrgCode(tenantId, orgExcel.getOrgCode());
        if (oldOrgs.size() > 1) {
            throw new ImportException(Stream.of("组织code存在多个" + orgExcel.getOrgCode())
                    .collect(Collectors.toList()));
        }
        if (CollectionUtils.isEmpty(oldOrgs)) {
            OrgStruct save = saveOrg(tenantId, orgExcel, parentOrg);
            orgPubService.sendOrgMsg(SAVE, save);
            if (save != null && save.getOrgCode() != null) {
                currentSaveOrgs.put(save.getOrgCode(), save);
            }
        } else {    //更新组织的名称 组织的状态基本信息
            // An existing org's company name and tax number must equal the row's, and its org type
            // must equal the row's type string exactly.
            OrgStruct oldOrg = oldOrgs.get(0);
            // 公司更新时需要校验
            Company company = oldOrg.getCompany();
            if (null != company && (!company.getCompanyName().equals(orgExcel.getCompanyName()) || !company.getTaxNum().equals(orgExcel.getTaxNum()))) {
                throw new ImportException(Stream.of("新老组织名称或者税号不一致" + orgExcel.getOrgCode())
                        .collect(Collectors.toList()));
            }
            if (!oldOrg.getOrgType().equals(orgExcel.getOrgType())) {
                throw new ImportException(Stream.of("新老组织类型不相同" + orgExcel.getOrgCode())
                        .collect(Collectors.toList()));
            }
            // The org is rewritten only when something differs. Row company numbers are split on
            // "|" here and saved with overwrite.
            if (!this.checkCurrentDataCompareOrigin(oldOrg, orgExcel, parentOrg.getOrgId())) {
                OrgStruct updater = updateOrg(oldOrg, orgExcel, parentOrg.getOrgId());
                // 更新公司编码
                if (StringUtils.isNotBlank(orgExcel.getCompanyNo())) {
                    Set<String> companyNos = Stream.of(StringUtils.split(orgExcel.getCompanyNo(), "|"))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
                    if (!companyNos.isEmpty()) {
                        companyService.saveCompanyNos(oldOrg.getOrgId(), companyNos, true);
                    }
                }
                currentSaveOrgs.put(orgExcel.getOrgCode(), updater);
            } else {
                currentSaveOrgs.put(orgExcel.getOrgCode(), oldOrgs.get(0));
            }
        }
    }

    /**
     * True only when code, name, parent id and status all match and the row has no company number,
     * so any company number forces an update.
     */
    private boolean checkCurrentDataCompareOrigin(OrgStruct orgStruct, OrgModel.Request.ExcelModel org, Long orgId) {
        return orgStruct.getOrgCode().equals(org.getOrgCode()) && orgStruct.getOrgName().equals(org.getOrgName()) && orgId.equals(orgStruct.getParentId())
                && Objects.equals(orgStruct.getStatus(), org.getStatus()) && StringUtils.isBlank(org.getCompanyNo());
    }

    /**
     * Disabling through import is blocked only by linked virtual orgs. The parent is set from the
     * given id, and saving publishes SAVE.
     */
    private OrgStruct updateOrg(OrgStruct orgStruct, OrgModel.Request.ExcelModel orgExcel, Long orgId) {
        // 验证是否可停用
        if (null != orgStruct.getOrgId() && 0 == orgExcel.getStatus().intValue()) {
            List<OrgVirtual> orgVirtuals = orgVirtualDao.findByOrgStructId(orgStruct.getOrgId());
            if (CollectionUtils.isNotEmpty(orgVirtuals)) {
                throw new IllegalArgumentException("该组织(" + orgStruct.getOrgId() + ")状态不能停用，已关联虚拟组织");
            }
        }
        orgStruct.setOrgName(orgExcel.getOrgName());
        orgStruct.setStatus(orgExcel.getStatus());
        orgStruct.setOrgCode(orgExcel.getOrgCode());
        orgStruct.setParentId(orgId);
        saveOrgStructEntity(orgStruct); //注意更新 不需要去生成 公司 只需要更改组织名称
        return orgStruct;
    }

    /**
     * Converts an import row into a save model under the given parent and runs the main saveOrg
     * with overwrite. Company numbers in the row are split on "/", and a company-type row also
     * gets a company model with status 1.
     */
    private OrgStruct saveOrg(final Long tenantId, final OrgModel.Request.ExcelModel orgExcel, final OrgStruct parentOrg) {
        OrgModel.Request.Save testSave = new OrgModel.Request.Save();
        CompanyModel.Request.Save company = new CompanyModel.Request.Save();
        BeanUtils.copyProperties(orgExcel, testSave);
        testSave.setParentId(parentOrg.getOrgId());
        testSave.setTenantId(tenantId);
        testSave.setStatus(orgExcel.getStatus());
        testSave.setWithApplication(Boolean.FALSE);
        if (StringUtils.isNotBlank(orgExcel.getCompanyNo())) {
            testSave.setCompanyNos(Stream.of(orgExcel.getCompanyNo().split("/")).collect(Collectors.toSet()));
        }
        testSave.setOrgType(orgExcel.getOrgType());
        testSave.setParentCode(orgExcel.getParentOrgCode());
        if (orgExcel.getOrgType().equals(OrgType.COMPANY.getValueStr())) { //导入的是子公司
            BeanUtils.copyProperties(orgExcel, company);
            company.setStatus(1);
            testSave.setCompany(company);
        }

        OrgSaveInput orgSaveInput = new OrgSaveInput(tenantId, parentOrg.getOrgId(), parentOrg, new ArrayList<>());
        OrgSaveOutput orgSaveOutput = this.saveOrg(orgSaveInput, testSave, true);
        if (null == orgSaveOutput) {
            return null;
        }
        return orgSaveOutput.findFirst();
    }

    /**
     * 1、如果parent是母公司，则子项必须是公司或者是母公司
     * 2、parent的组织是否需要审核
     */
    private void checkCurrentOrgs(OrgStruct parentOrg, OrgModel.Request.ExcelModel orgExcel) throws ImportException {

        if (OrgType.GROUP.equalsType(parentOrg.getOrgType())
                && OrgType.GROUP.equalsType(orgExcel.getOrgType())
                && OrgType.COMPANY.equalsType(orgExcel.getOrgType())
        ) {
            throw new ImportException(Stream.of("父组织是母公司，子组织必须是公司或者母公司" + orgExcel.getOrgCode())
                    .collect(Collectors.toList()));
        } else {
            log.info("组织信息id{},{}状态{}", parentOrg.getOrgId(), parentOrg.getOrgType(), parentOrg.getAuditStatus());
            // A company-type parent whose audit status is null or 0 gives the row audit status 0;
            // every other parent gives 1.
            if (OrgType.COMPANY.equalsType(parentOrg.getOrgType()) && (null == parentOrg.getAuditStatus() || parentOrg.getAuditStatus() == 0)) {
                orgExcel.setAuditStatus(0);
                return;
            } else {
                orgExcel.setAuditStatus(1);
            }
        }
    }

    /**
     * A null parent code produces an empty code set, and the method returns the first match only
     * when its code is non-blank.
     */
    public OrgStruct findParentOrgType(Long tenantId, OrgModel.Request.ExcelModel orgExcel) {
        Set<String> orgCodes = Stream.of(orgExcel.getParentOrgCode()).filter(Objects::nonNull).collect(Collectors.toSet());
        List<OrgStruct> parentOrgs = orgStructDao.findByTenantIdAndOrgCodes(tenantId, orgCodes);
        if (CollectionUtils.isNotEmpty(parentOrgs) && StringUtils.isNotBlank(parentOrgs.get(0).getOrgCode())) {
            return parentOrgs.get(0);
        }
        return null;
    }

    /**
     * Collects both messages before throwing, so a row missing both name and tax number reports
     * both at once.
     */
    private void checkCompany(OrgModel.Request.ExcelModel orgExcel) throws ImportException {
        List<String> errMsg = new ArrayList<>();
        if (StringUtils.isBlank(orgExcel.getCompanyName())) {
            errMsg.add("公司名称不能为空:" + orgExcel.getOrgCode());
        }
        if (StringUtils.isBlank(orgExcel.getTaxNum())) {
            errMsg.add("公司税号不能为空:" + orgExcel.getOrgCode());
        }
        if (CollectionUtils.isNotEmpty(errMsg)) {
            throw new ImportException(errMsg);
        }
    }

    /**
     * An unknown org is only logged and the method returns normally. No message is published for
     * this change.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateParentIds(long orgId, String parentIds) {
        Optional<OrgStruct> optionalOrgStruct = orgStructDao.findById(orgId);
        if (!optionalOrgStruct.isPresent()) {
            log.warn("修改parentIds失败，orgId:{}", orgId);
            return;
        }
        OrgStruct org = optionalOrgStruct.get();
        org.setParentIds(parentIds);

        orgStructDao.saveAndFlush(org);
    }

    /**
     * Saves all models in one batch under the tenant's first root. The tenant must exist and have
     * at least one root, otherwise IllegalArgumentException is thrown. The result list keeps the
     * order of the models.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<OrgStruct> saveWithResult(long tenantId, List<OrgModel.Request.Save> models) {

        if (CollectionUtils.isEmpty(models)) {
            return Collections.emptyList();
        }

        Tenant tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("不合法的租户id(" + tenantId + ")"));
        List<OrgStruct> parents = orgStructDao.findRootsByTenantId(tenantId);
        if (CollectionUtils.isEmpty(parents)) {
            throw new IllegalArgumentException("根组织不能为空(tenantId: " + tenantId + ")");
        }
        OrgStruct parent = parents.get(0);

        List<PersistenceOrgContext> contexts = new ArrayList<>(models.size());
        models.forEach(model -> {
            PersistenceOrgContext context = PersistenceOrgContext.of()
                    .orgRequest(model)
                    .tenant(tenant)
                    .tenantId(tenantId)
                    .parentId(parent.getOrgId())
                    .build();
            contexts.add(context);
        });
        PersistenceOrgBatchContext batchContext = PersistenceOrgBatchContext.of()
                .tenantId(tenantId)
                .tenant(tenant)
                .parentId(parent.getOrgId())
                .contexts(contexts)
                .build();

        saveOrgsService.persistenceOrgs(batchContext);
        List<OrgStruct> result = batchContext.getContexts().stream().map(PersistenceOrgContext::getOrg).collect(Collectors.toList());

        return result;
    }

    /**
     * The columns needed to build OrgCompanyDTO, passed to the DAO as the attribute selection.
     */
    private static final Set<String> ORG_COMPANY_ATTRIBUTES = Stream.of("orgId", "orgCode", "orgName", "tenantId","companyId","companyCode","companyName").collect(Collectors.toSet());

    public List<OrgCompanyDTO> findOrgCompanyByTaxNum(@Valid OrgCompanyNoModel.Request.Query companyNoQuery) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTaxNum(companyNoQuery.getTaxNum());
        query.setTenantCode(companyNoQuery.getTenantCode());
        query.setAttributes(ORG_COMPANY_ATTRIBUTES);
        List<OrgStruct> orgStructs = orgStructDao.listAttributes(query,Sort.unsorted());
        if(CollectionUtils.isEmpty(orgStructs)) {
            return Collections.emptyList();
        }
        Set<Long> orgIds = orgStructs.stream()
                .map(e -> e.getId())
                .collect(Collectors.toSet());

        companyNoQuery = new OrgCompanyNoModel.Request.Query();
        companyNoQuery.setOrgIds(orgIds);
        companyNoQuery.setAttributes(OrgCompanyNo.SIMPLE_ATTRIBUTES);
        List<OrgCompanyNo> orgCompanyNos = orgCompanyNoDao.findAttributes(companyNoQuery,Sort.unsorted());

        // Company numbers are grouped per org in list form, and blank numbers are dropped.
        Map<Long,List<String>> companyNoMap = orgCompanyNos.stream()
                .filter(e -> StringUtils.isNotBlank(e.getCompanyNo()))
                .collect(Collectors.groupingBy(
                        OrgCompanyNo::getOrgStructId,
                        Collectors.mapping(
                                OrgCompanyNo::getCompanyNo,
                                Collectors.toList()
                        )
                ));

        List<OrgCompanyDTO> orgCompanyDTOS = orgStructs.stream().map(e -> {
            OrgCompanyDTO orgCompanyDTO = new OrgCompanyDTO();
            // When the map has some entries, orgs without numbers get null. When no org has any
            // number, every org gets an empty list.
            if(null != companyNoMap && !companyNoMap.isEmpty()) {
                List<String> companyNos = companyNoMap.get(e.getOrgId());
                orgCompanyDTO.setCompanyNos(companyNos);
            }else {
                orgCompanyDTO.setCompanyNos(Collections.emptyList());
            }
            orgCompanyDTO.setOrgId(e.getOrgId());
            orgCompanyDTO.setOrgName(e.getOrgName());
            orgCompanyDTO.setOrgCode(e.getOrgCode());
            orgCompanyDTO.setTenantId(e.getTenantId());
            orgCompanyDTO.setCompanyId(e.getCompanyId());
            orgCompanyDTO.setCompanyName(e.getCompanyName());
            orgCompanyDTO.setCompanyCode(e.getCompanyCode());
            return orgCompanyDTO;
        }).collect(Collectors.toList());
        return orgCompanyDTOS;
    }

    /**
     * Loads orgs by id or code and, for ANCESTOR or DESCENDANT scope, attaches flat copies of the
     * related orgs to each one. With byId, keys are trimmed and parsed as longs, so a non-numeric
     * key throws NumberFormatException.
     */
    public List<OrgStruct> listByOrgKeys(final Tenant tenant, final TreeModel.OrgScope scope, final boolean byId, final Set<String> keySet) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenant.getTenantId());
        query.setAttributes(OrgStruct.ATTRIBUTES);

        if (byId) {
            Set<Long> idSet = keySet.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
            query.setOrgIds(idSet);
        } else {
            query.setOrgCodes(keySet);
        }

        query.addTenant(tenant);

        List<OrgStruct> list = orgStructDao.listAttributes(query, Sort.unsorted());

        // SELF returns the loaded rows without attaching the tenant or running any further query.
        if (TreeModel.OrgScope.SELF.equals(scope)) {
            return list;
        }

        for (OrgStruct orgStruct : list) {
            orgStruct.setTenant(tenant);
            orgStruct.postLoadTenant(tenant);

            List<OrgStruct> orgs = null;
            switch (scope) {
                case ANCESTOR:
                    // 包含自身org节点
                    query = new OrgModel.Request.Query();
                    // Ancestor ids come from the org's own parentIds. The org itself is then
                    // filtered out of the list.
                    query.setIds(OrgUtils.findOrgIdInParentIds(orgStruct.getParentIds()));
                    query.setAttributes(OrgStruct.ATTRIBUTES);
                    query.addTenant(tenant);
                    orgs = orgStructDao.listAttributes(query, Sort.unsorted());

                    // 父级列表中不包含自身
                    orgs = orgs.stream().filter(o -> !o.getOrgId().equals(orgStruct.getOrgId())).collect(Collectors.toList());

                    List<OrgStruct> ancestors = new ArrayList<>(orgs.size());
                    for (OrgStruct o : orgs) {
                        OrgStruct copy = OrgStructMapper.INSTANCE.copy(o);
                        ancestors.add(copy);
                    }
                    orgStruct.setAncestors(ancestors);   //非树形结构
                    break;
                case DESCENDANT:
                    query = new OrgModel.Request.Query();
                    // Descendants are orgs selected by this org's parentIds value, with the org
                    // itself removed. Each org in the list costs one extra query.
                    query.setParentIds(orgStruct.getParentIds());
                    query.setAttributes(OrgStruct.ATTRIBUTES);
                    query.addTenant(tenant);
                    orgs = orgStructDao.listAttributes(query, Sort.unsorted());

                    // 子级列表中不包含自身
                    orgs = orgs.stream().filter(o -> !o.getOrgId().equals(orgStruct.getOrgId())).collect(Collectors.toList());

                    List<OrgStruct> descendants = new ArrayList<>(orgs.size());
                    for (OrgStruct o : orgs) {
                        OrgStruct copy = OrgStructMapper.INSTANCE.copy(o);
                        descendants.add(copy);
                    }
                    orgStruct.setDescendants(descendants);   //非树形结构
                    break;
                default:
                    break;
            }
        }

        return list;
    }

    public boolean existOrgId(long orgId) {
        return orgStructDao.existsById(orgId);
    }

    public boolean existByTenantIdAndOrgId(long tenantId, long orgId) {
        return orgStructDao.existsByTenantIdAndOrgId(tenantId, orgId);
    }

    public Optional<OrgStruct> findByTenantIdAndOrgId(long tenantId, long orgId) {
        return orgStructDao.findByTenantIdAndOrgId(tenantId, orgId);
    }

    public List<OrgStruct> findByTenantIdAndOrgIds(long tenantId, Set<Long> orgIds) {
        return orgStructDao.findByTenantIdAndOrgIds(tenantId, orgIds);
    }

    /**
     * Two long arguments select this overload. A call such as findById(id, 0) binds to
     * findById(long, int) instead, which runs fillOrgExtend.
     */
    public OrgStruct findById(long tenantId, long orgId) {
        return this.findByTenantIdAndOrgId(tenantId, orgId)
                .orElseThrow(() -> new IllegalArgumentException("未找到组织(id:" + orgId + ")"));
    }

    /**
     * Carries the tenant and parent into saveOrg. orgs accumulates every saved org, so one
     * instance can collect results across several calls.
     */
    @Setter
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    static class OrgSaveInput {
        private long tenantId;
        private long parentId;
        private OrgStruct parent;
        private List<OrgStruct> orgs;
    }

    /**
     * Holds the orgs saved by one saveOrg call. The list is created on the first add, and the
     * finders use the first non-null entry.
     */
    @Setter
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    static class OrgSaveOutput {
        private List<OrgStruct> orgs;

        public void addOrg(OrgStruct org) {
            if (orgs == null) {
                orgs = new ArrayList<>();
            }
            orgs.add(org);
        }

        public OrgStruct findFirst() {
            return orgs.stream().filter(Objects::nonNull).findFirst().orElse(null);
        }

        public Company findFirstCompany() {
            OrgStruct firstOrg = this.findFirst();
            if (firstOrg != null) {
                return firstOrg.getCompany();
            } else {
                return null;
            }
        }

        public Long findFirstCompanyId() {
            OrgStruct firstOrg = this.findFirst();
            if (firstOrg != null) {
                return firstOrg.getCompanyId();
            } else {
                return null;
            }
        }
    }

    /**
     * Saves the entity, then makes sure its tenant and company are loaded before SAVE is published
     * and the parent virtual orgs are related. The tenant is reloaded when it is missing or has no
     * create time; the company when it is missing or has no tax number.
     */
    public OrgStruct saveOrgStructEntity(OrgStruct orgStruct) {
        Long existDefaultRoleId = null;
        Tenant tenant = orgStruct.getTenant();
        orgStruct = orgStructDao.save(orgStruct);

        if ((tenant == null || tenant.getCreateTime() == null) && orgStruct.getTenantId() != null) {
            Optional<Tenant> optionalTenant = tenantDao.findById(orgStruct.getTenantId());
            if (optionalTenant.isPresent()) {
                tenant = optionalTenant.get();
            }
        }
        if (tenant != null) {
            orgStruct.setTenant(tenant);
        }
        Company company = orgStruct.getCompany();
        if ((company == null || company.getTaxNum() == null) && orgStruct.getCompanyId() != null) {
            Optional<Company> optionalCompany = companyDao.findById(orgStruct.getCompanyId());
            if (optionalCompany.isPresent()) {
                company = optionalCompany.get();
            }
        }
        if (company != null) {
            orgStruct.setCompany(company);
        }
        orgPubService.sendOrgMsg(SAVE, orgStruct);
        orgVirtualOrgStructService.asyncRelateParentOrgVirtual(orgStruct);
        orgStruct.postLoad();
        return orgStruct;
    }

    /**
     * A null request is ignored. Otherwise the ids are bound with the request's overwrite flag and
     * cascade enabled.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long tenantId, long orgId, final OrgModel.Request.BindUsers bindUsers) {
        if (bindUsers == null) {
            return;
        }

        bindUsers(tenantId, orgId, bindUsers.getUserIds(), bindUsers.isOverwrite());
    }

    /**
     * Passes a null tenantId, leaving it to SaveOrgService to work with the org id alone.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long orgId, final OrgModel.Request.BindUsers bindUsers) {
        if (bindUsers == null) {
            return;
        }

        bindUsers(null, orgId, bindUsers.getUserIds(), bindUsers.isOverwrite());
    }

    /**
     * The ids are copied into a HashSet, so duplicate user ids collapse before binding.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(Long tenantId, long orgId, Collection<Long> userIds, boolean isOverwrite) {
        final PersistenceOrgContext context = PersistenceOrgContext.of()
                .tenantId(tenantId)
                .orgId(orgId)
                .bindingUserIds(new HashSet<>(userIds))
                .isUserOverwrite(isOverwrite)
                .isOrgCascade(Boolean.TRUE)
                .build();

        saveOrgService.bindUsers(context);
    }

    /**
     * An empty or null id set is a no-op, and no context is built.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(long tenantId, long orgId, final OrgModel.Request.UnbindUsers unbindUsers) {
        final Set<Long> userIds = unbindUsers.getUserIds();

        if (CollectionUtils.isNotEmpty(userIds)) {
            final PersistenceOrgContext context = PersistenceOrgContext.of()
                    .tenantId(tenantId)
                    .orgId(orgId)
                    .unbindingUserIds(userIds)
                    .isOrgCascade(Boolean.TRUE)
                    .build();

            saveOrgService.unbindUsers(context);
        }
    }

    /**
     * Only the first root returned is renamed. A tenant without roots is left unchanged.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeRootName(long tenantId, String orgName) {
        List<OrgStruct> orgStructList = orgStructDao.findRootsByTenantId(tenantId);
        if (CollectionUtils.isNotEmpty(orgStructList)) {
            OrgStruct orgStruct = orgStructList.get(0);
            orgStruct.setOrgName(orgName);
            saveOrgStructEntity(orgStruct);
        }
    }

    /**
     * Returns the type id as a string, or null when the code is blank or unknown. The conversion
     * failure is logged rather than rethrown.
     */
    public String validOrgType(long tenantId, String orgType) {
        String temp = null;
        if (StringUtils.isBlank(orgType)) {
            return temp;
        } else {
            try {
                Integer type = orgTypeService.codeConvertId(tenantId, orgType);
                temp = String.valueOf(type);
            } catch (IllegalArgumentException e) {
                log.warn("验证组织类型失败：租户：{}，组织类型：{}", tenantId, e.getMessage());
            }
        }
        return temp;
    }

    /**
     * Loads the org's ancestors by the ids encoded in its parentIds, through list. treeQuery's
     * attribute set is mutated to include the simple attributes.
     */
    public List<OrgStruct> currentOrgParent(TreeModel.Request.Query treeQuery, long orgId) {
        OrgStruct orgStruct = this.findById(treeQuery.getTenantId(), orgId);
        Set<Long> parentIds = StringHelp.findNodeIdsByParentIds(orgStruct.getParentIds());
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setOrgIds(parentIds);
        if (CollectionUtils.isNotEmpty(treeQuery.getAttributes())) {
            treeQuery.getAttributes().addAll(OrgStruct.SIMPLE_ATTRIBUTES);
        } else {
            treeQuery.setAttributes(new HashSet<>(OrgStruct.SIMPLE_ATTRIBUTES));
        }
        query.setAttributes(treeQuery.getAttributes());

        return this.list(query, Sort.unsorted());
    }

    /**
     * True when the user holds an admin relation on the org or any ancestor. For example, org 9
     * with ancestors {1, 5} checks admin rows on {1, 5, 9}.
     */
    public Boolean checkUserOrgPermission(Long orgId, Long tenantId, Long userId) {
        OrgStruct org = findById(tenantId, orgId);
        String parentIds = org.getParentIds();
        // parentIds 至少包括orgId自身
        Set<Long> parentOrgIds = OrgUtils.findOrgIdInParentIds(parentIds);
        if (CollectionUtils.isEmpty(parentOrgIds)) {
            parentOrgIds.add(orgId);
        } else if (parentOrgIds.stream().noneMatch(parentOrgId -> Objects.equals(parentOrgId, orgId))) {
            parentOrgIds.add(orgId);
        }

        List<OrgUserRel> orgUserRels = orgUserRelDao.findAdminsByOrgIdsAndUserId(parentOrgIds, userId);

        return CollectionUtils.isNotEmpty(orgUserRels);
    }

    /**
     * Demotes the listed users from admin to relType 1. The lone admin of a group-type org cannot
     * be removed, and every listed user must already be an admin when the org has any admins.
     */
    @Transactional(rollbackFor = Exception.class)
    public void currentCancelOrgAdmin(Long orgId, final UserModel.Request.CancelOrgAdmin request) {
        // Called for its side effect of requiring a logged-in user before the permission check
        // runs.
        UserInfoHolder.currentUser();
        checkCurrentOperationPermission(orgId, null);

        OrgStruct org = orgStructDao.findById(orgId).orElseThrow(() -> new InvalidDataException(
                MessageFormat.format("组织({0})不存在", orgId)
        ));

        List<Long> userIdList = request.getUserIdList().stream().distinct().collect(Collectors.toList());
        List<OrgUserRel> orgUserRels = checkUserExist(orgId);

        List<OrgUserRel> admins = orgUserRels.stream()
                .filter(item -> item.getRelType() == 2)
                .collect(Collectors.toList());
        if (StringUtils.isNotBlank(org.getOrgType())
                && OrgType.GROUP.equalsType(org.getOrgType())
                && CollectionUtils.isNotEmpty(admins)
                && admins.size() == 1) {
            throw new IllegalArgumentException("唯一的租户管理员不能被取消");
        }

        if (CollectionUtils.isNotEmpty(admins)) {
            Set<Long> noneAdminIds = userIdList.stream()
                    .filter(Objects::nonNull)
                    .filter(adminId -> admins.stream()
                            .filter(Objects::nonNull)
                            .map(OrgUserRel::getUserId)
                            .noneMatch(userId -> Objects.equals(userId, adminId))
                    )
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(noneAdminIds)) {
                throw new InvalidDataException(MessageFormat.format("用户{0}不是组织管理员", noneAdminIds.stream().findFirst().orElse(null)));
            }
        }

        // Every relation of a listed user is set to relType 1, whatever type it had before.
        List<OrgUserRel> cancelOrgUserRels = orgUserRels.stream()
                .filter(rel -> userIdList.stream().anyMatch(userId -> Objects.equals(rel.getUserId(), userId)))
                .peek(rel -> rel.setRelType(1))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(cancelOrgUserRels)) {
            orgUserRelDao.saveAll(cancelOrgUserRels);
        }
    }

    private OrgUserRel buildEntity(Long orgId, Long userId, Long tenantId) {
        OrgUserRel org = new OrgUserRel();
        org.setOrgStructId(orgId);
        org.setUserId(userId);
        org.setTenantId(tenantId);
        org.setRelType(2);
        return org;
    }

    /**
     * Returns all relations of the org, of any type, for filtering by the caller.
     */
    private List<OrgUserRel> checkUserExist(Long orgId) {
        List<OrgUserRel> allRels = orgUserRelDao.findByOrgId(orgId);
        return allRels;
    }

    /**
     * Requires a user context and admin rights on the org or an ancestor. A null tenantId falls
     * back to the user's own tenant.
     */
    public void checkCurrentOperationPermission(Long orgId, Long tenantId) {
        IAuthorizedUser user = UserInfoHolder.get();
        if (user == null) {
            throw new InvalidDataException("没有合法用户上下文");
        }

        if (tenantId == null) {
            tenantId = user.getTenantId();
        }
        boolean isAdmin = this.checkUserOrgPermission(orgId, tenantId, user.getId());
        if (!isAdmin) {
            log.info("isAdmin = false, {}", "当前用户不是组织管理员");
            throw new InvalidDataException("当前用户不是组织管理员");
        }
    }

    /**
     * Each admin org's parentIds is used as a prefix: an org is flagged when its own parentIds
     * starts with one of them, so a whole admin subtree is flagged. With no admin rows, every org
     * is set to false.
     */
    private void addCurrentOrgAdmin(final Iterable<OrgStruct> orgs, Long userId) {
        if (userId == null) {
            return;
        }
        List<String> adminOrgIds = orgUserRelDao.findAdminParentOrgIds(userId);
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            orgs.forEach(org -> org.setIsOrgAdmin(Boolean.FALSE));
        } else {
            orgs.forEach(org -> org.setIsOrgAdmin(adminOrgIds.stream().anyMatch(adminOrgId -> StringUtils.startsWith(org.getParentIds(), adminOrgId))));
        }
    }

    /**
     * A null tenantId skips every check, including code uniqueness. A company-type model needs
     * company data, any other non-null type has its company removed, and a null type leaves the
     * company as given.
     */
    public void validBeforeSave(Long tenantId, final OrgModel.Request.Save model) {
        if (tenantId == null) {
            return;
        }

        if (model.getOrgType() != null) {
            if (model.getOrgType().equals(OrgType.COMPANY.getValueStr())) {
                //组织类型为子公司，需要输入公司信息
                if (model.getCompany() == null) {
                    throw new InvalidDataException("类型为公司的组织需要输入公司信息");
                }
            } else {
                // 其它类型组织忽略公司信息
                model.setCompany(null);
            }
        }

        long orgCodeCount = orgStructDao.countByTenantIdAndOrgCode(tenantId, model.getOrgCode());
        if (orgCodeCount > 0) {
            throw new IllegalInputArgumentException("USEROG0001", "组织代码：" + model.getOrgCode() + "已经存在");
        }
    }

    /**
     * Builds one tree for the tenant's orgs matching the name, after checking the user exists in
     * the tenant. Missing ancestors are loaded with the name filter cleared, so matches connect to
     * the root.
     */
    public OrgStruct findTreeByUserId(final OrgModel.Request.TreeQuery treeQuery) {
        Optional<User> existsUserOptional = userDao.findOne(UserModel.Request.Query.builder().tenantId(treeQuery.getTenantId()).userId(treeQuery.getUserId())
                .attributes(Stream.of("id").collect(Collectors.toSet())).build());
        if (!existsUserOptional.isPresent()) {
            String message = "找不到用户实体(userId:" + treeQuery.getUserId() + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        OrgModel.Request.Query query = OrgModel.Request.Query.builder().tenantId(treeQuery.getTenantId()).status(treeQuery.getStatus()).orgNameLike(treeQuery.getOrgName()).build();

        Set<String> treeAttributes = new HashSet<>(OrgStruct.TREE_ATTRIBUTES);
        if (CollectionUtils.isNotEmpty(treeQuery.getAttributes())) {
            treeAttributes.addAll(treeQuery.getAttributes());
        }
        query.setAttributes(treeAttributes);

        List<OrgStruct> orgs = this.list(query, Sort.unsorted());
        if (CollectionUtils.isNotEmpty(orgs)) {
            Set<Long> orgIdSet = orgs.stream()
                    .map(o -> OrgUtils.findOrgIdInParentIds(o.getParentIds()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            if (!orgIdSet.isEmpty()) {
                Set<Long> selectingOrgIds = orgIdSet.stream()
                        .filter(id -> orgs.stream().noneMatch(o -> Objects.equals(id, o.getOrgId())))
                        .collect(Collectors.toSet());
                if (selectingOrgIds != null && !selectingOrgIds.isEmpty()) {
                    query.setOrgNameLike(null);
                    query.setOrgIds(selectingOrgIds);
                    List<OrgStruct> list = this.list(query, Sort.unsorted());
                    if (!list.isEmpty()) {
                        orgs.addAll(list);
                    }
                }
            }
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null != authorizedUser) {
            this.addCurrentOrgAdmin(orgs, authorizedUser.getId());
        }
        this.addUserOrgRel(orgs, treeQuery.getTenantId(), treeQuery.getUserId());

        return buildTree(orgs);
    }

    /**
     * 按parentId构建组织树，返回根节点
     *
     * @param orgs
     * @return
     */
    private OrgStruct buildTree(List<OrgStruct> orgs) {

        // Duplicate ids keep the first entity, so children are attached to that instance.
        Map<Long, OrgStruct> datas = orgs.stream().collect(Collectors.toMap(OrgStruct::getOrgId, Function.identity(), (oldKey, newKey) -> oldKey));

        OrgStruct root = null;
        for (OrgStruct ele : orgs) {
            if (null == ele.getParentId()) {
                root = ele;
                continue;
            }
            OrgStruct parent = datas.get(ele.getParentId());
            if (null == parent) {
                log.error("parent数据错误：{}", ele.getParentId());
                continue;
            }
            if (CollectionUtils.isEmpty(parent.getChildren())) {
                List<OrgStruct> children = Stream.of(ele).collect(Collectors.toList());
                parent.setChildren(children);
            } else {
                parent.getChildren().add(ele);
            }
        }
        return root;
    }

    /**
     * Marks each org the user is related to as checked, with sign set to the relation type. If an
     * org has several relations, the last one listed wins.
     */
    public void addUserOrgRel(final List<OrgStruct> orgs, final Long tenantId, final Long userId) {
        if (CollectionUtils.isEmpty(orgs) || null == tenantId || null == userId) {
            return;
        }
        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                .orgIds(orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet()))
                .userId(userId)
                .tenantId(tenantId)
                .build();
        List<OrgUserRel> orgUserRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (CollectionUtils.isEmpty(orgUserRels)) {
            return;
        }
        Map<Long, OrgUserRel> orgUserRelMap = orgUserRels.stream().collect(Collectors.toMap(OrgUserRel::getOrgStructId, Function.identity(), (oldKey, newKey) -> newKey));
        for (OrgStruct ele : orgs) {
            OrgUserRel rel = orgUserRelMap.get(ele.getOrgId());
            if (null != rel) {
                ele.setChecked(true);
                ele.setSign(rel.getRelType());
            }
        }
    }

    /**
     * Runs the full page path unpaged and takes the company of the first org. It returns null when
     * no org matches or the org has no company.
     */
    public CompanyDtoResponse findCompany(OrgModel.Request.Query query) {
        CompanyDtoResponse companyDtoResponse = null;
        Page<OrgStruct> result = page(query, Pageable.unpaged());
        Optional<OrgStruct> optionalOrgStruct = result.getContent().stream().findFirst();
        if (optionalOrgStruct.isPresent()) {
            Company company = optionalOrgStruct.get().getCompany();
            companyDtoResponse = buildCompanyDtoResponse(company);
            if (null != companyDtoResponse) {
                companyDtoResponse.setOrgCode(optionalOrgStruct.get().getOrgCode());
            }
        }

        return companyDtoResponse;

    }

    /**
     * Builds the addresses by joining non-blank parts with no separator: area "X", city "Y" and
     * address "Z" give "XYZ". Blank parts are skipped, and a company with none of them gets "".
     */
    private CompanyDtoResponse buildCompanyDtoResponse(Company company) {
        CompanyDtoResponse companyDtoResponse = null;
        if (null != company) {
            String companyAddress = "";
            if (StringUtils.isNotBlank(company.getLocationArea())) {
                companyAddress = companyAddress + company.getLocationArea();
            }
            if (StringUtils.isNotBlank(company.getLocationCity())) {
                companyAddress = companyAddress + company.getLocationCity();
            }
            if (StringUtils.isNotBlank(company.getLocationAddr())) {
                companyAddress = companyAddress + company.getLocationAddr();
            }

            String registAddress = "";
            if (StringUtils.isNotBlank(company.getRegistLocationArea())) {
                registAddress = registAddress + company.getRegistLocationArea();
            }
            if (StringUtils.isNotBlank(company.getRegistLocationCity())) {
                registAddress = registAddress + company.getRegistLocationCity();
            }
            if (StringUtils.isNotBlank(company.getRegistLocationAddr())) {
                registAddress = registAddress + company.getRegistLocationAddr();
            }

            companyDtoResponse = CompanyDtoResponse.builder().companyName(company.getCompanyName()).companyTaxNo(company.getTaxNum())
                    .companyRegisteredAddress(registAddress).companyAddress(companyAddress)
                    .companyTel(company.getCompanyPhone())
                    .taxpayerQualificationType(company.getTaxpayerQualificationType())
                    .bankName(company.getBankName()).bankAccount(company.getBankNo()).invoiceType(buildInvoiceQuota(company))
                    .status(company.getStatus()).build();
        }
        return companyDtoResponse;
    }

    /**
     * Always returns six entries in a fixed order, each pairing a type code with the matching
     * quota field of the company, even when that quota is null.
     */
    private List<InvoiceQuota> buildInvoiceQuota(Company company) {
        InvoiceQuota ce = InvoiceQuota.builder().invoiceType("ce").quota(company.getCeQuota()).build();
        InvoiceQuota se = InvoiceQuota.builder().invoiceType("se").quota(company.getSeQuota()).build();
        InvoiceQuota ju = InvoiceQuota.builder().invoiceType("ju").quota(company.getJuQuota()).build();
        InvoiceQuota c = InvoiceQuota.builder().invoiceType("c").quota(company.getCquota()).build();
        InvoiceQuota s = InvoiceQuota.builder().invoiceType("s").quota(company.getSquota()).build();
        InvoiceQuota v = InvoiceQuota.builder().invoiceType("v").quota(company.getVehicleLimit()).build();

        return Arrays.asList(ce, se, ju, c, s, v);
    }


}
