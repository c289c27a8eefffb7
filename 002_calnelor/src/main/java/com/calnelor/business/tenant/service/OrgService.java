/*
 * Queries, builds trees for, creates, updates, enables, disables and deletes organization records
 * in a multi-tenant directory. It also manages their company numbers, extensions, user bindings
 * and administrator relations. Most reads fill an OrgModel.Request.Query and run it through list
 * or page, which load either a tuple projection or entities with the "Org.graph" entity graph and
 * then pass the rows to fillOrgExtend for optional counts, names, extensions and admin flags.
 * Writes go either through a PersistenceOrgContext handed to SaveOrgService or SaveOrgsService, or
 * through saveOrgStructEntity, which saves the entity, reattaches its tenant and company,
 * publishes a "save" message and relates virtual organizations. Several paths read the current
 * user from UserInfoHolder to scope queries or check admin rights. Tree methods work from each
 * org's parentIds string, from which OrgUtils extracts ancestor ids.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.bo.org.OrgUserStatisticsQueryBo;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.excel.company.OrgCompanyNumberDTO;
import com.calnelor.business.messagebus.OrgPubService;
import com.calnelor.business.org.context.PersistenceOrgBatchContext;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.org.service.SaveOrgsService;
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
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgCompanyNo_;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgStruct_;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.OrgVirtual;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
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
import io.geewit.core.utils.tree.TreeUtils;
import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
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

@Service
@Validated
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

    /**
     * Injected as optional (required = false in the constructor). It is the outlet for the org
     * "save" and "delete" messages that the write paths publish.
     */
    private final OrgPubService orgPubService;

    private final TenantPolicyService tenantPolicyService;

    private final RoleUserRelDao roleUserRelDao;

    private final RoleDao roleDao;

    private final TenantCompanyRelDao tenantCompanyRelDao;

    private final OrgTypeService orgTypeService;

    /**
     * Persists a single org and binds or unbinds its users, each driven by a PersistenceOrgContext
     * built in this class.
     */
    private final SaveOrgService saveOrgService;

    /**
     * Persists many orgs at once from a PersistenceOrgBatchContext; used by saveWithResult.
     */
    private final SaveOrgsService saveOrgsService;

    /**
     * Set by the container through setApplicationEventPublisher rather than by the constructor, so
     * it is not final.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Action names passed to orgPubService.sendOrgMsg. Some paths pass the literal "save" instead
     * of this constant; the value is the same.
     */
    private static final String SAVE = "save";

    private static final String DELETE = "delete";

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Constructor injection of every collaborator. Only orgPubService is allowed to be missing
     * from the context.
     */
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
                      OrgTypeService orgTypeService,
                      SaveOrgService saveOrgService,
                      SaveOrgsService saveOrgsService) {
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
     * Runs a paged org search. When a positive tenant id and a comma-separated modules value are
     * given, the org codes in modules are turned into the parentIds of the matching orgs. That set
     * replaces any filterParentIds already on the query, unlike list, which intersects the two. An
     * orgType code is converted to the tenant's numeric type id, and a failed conversion yields an
     * empty page rather than an unfiltered one.
     */
    public Page<OrgStruct> page(OrgModel.Request.Query query, Pageable pageable) {
        if (query.getTenantId() != null && query.getTenantId() > 0 && StringUtils.isNotBlank(query.getModules())) {
            // StringUtils.split drops empty tokens, so ",," gives an empty array and the parentIds
            // lookup is skipped.
            final String[] orgCodes = StringUtils.split(query.getModules(), ",");
            if (ArrayUtils.isNotEmpty(orgCodes)) {
                final List<String> filteringParentIdsList = orgStructDao.findParentIdsByTenantIdAndOrgCodes(
                        query.getTenantId(), Stream.of(orgCodes).collect(Collectors.toSet()));
                query.setFilterParentIds(new HashSet<>(filteringParentIdsList));
            }
            if (StringUtils.isNotBlank(query.getOrgType())) {
                // validOrgType returns null for a blank or unknown type code, which ends the
                // search with an empty page.
                String orgType = validOrgType(query.getTenantId(), query.getOrgType());
                if (StringUtils.isBlank(orgType)) {
                    return Page.empty(pageable);
                }
                query.setOrgType(orgType);
            }
        }
        //如果传入tenantId和orgType，那么将orgType转化为数字类型再根据tenantId和orgType查询
        if (StringUtils.isNotBlank(query.getOrgType()) && query.getTenantId() != null && query.getTenantId() > 0) {
            String orgType = validOrgType(query.getTenantId(), query.getOrgType());
            if (StringUtils.isBlank(orgType)) {
                return Page.empty(pageable);
            }
            query.setOrgType(orgType);
        }

        // buildCurrentQuery copies the current user's modules onto the query only after the
        // module-based filter above has been computed. If it throws InvalidParameterException, the
        // warning is logged and an empty page is returned.
        try {
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            buildCurrentQuery(query, authorizedUser);
        } catch (InvalidParameterException e) {
            log.warn(e.getMessage());
            return Page.empty(pageable);
        }

        final Page<OrgStruct> page;
        // With a tuple selection only the requested attributes are fetched. Otherwise full
        // entities are loaded through the OrgQueryHelper specification and the "Org.graph" entity
        // graph.
        if (query.isTupleSelection()) {
            page = orgStructDao.findAttributes(query, pageable);
        } else {
            final Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
            page = orgStructDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
        }
        if (page == null) {
            return Page.empty(pageable);
        }
        // fillOrgExtend may return copies rather than the loaded entities. The total from the
        // original page keeps the page metadata consistent with the database count.
        List<OrgStruct> contents = fillOrgExtend(page.getContent(), query);
        return new PageImpl<>(contents, pageable, page.getTotalElements());
    }
    /**
     * Unpaged search that returns entities or tuple-mapped partial orgs. Module codes are resolved
     * to parentIds and combined with any filterParentIds already on the query. No orgType
     * conversion happens here.
     */
    public List<OrgStruct> list(OrgModel.Request.Query query, Sort sort) {
        if (query.getTenantId() != null && query.getTenantId() > 0 && StringUtils.isNotBlank(query.getModules())) {
            final String[] orgCodes = StringUtils.split(query.getModules(), ",");
            if (ArrayUtils.isNotEmpty(orgCodes)) {
                final List<String> filteringParentIdsList = orgStructDao.findParentIdsByTenantIdAndOrgCodes(
                        query.getTenantId(), Stream.of(orgCodes).collect(Collectors.toSet()));
                Set<String> filterParentIds;
                // With no existing filter, the module-derived set is used as is.
                if (query.getFilterParentIds() == null || query.getFilterParentIds().isEmpty()) {
                    filterParentIds = new HashSet<>(filteringParentIdsList);
                } else {
                    filterParentIds = query.getFilterParentIds();
                    // Both sets present: keep only ids found in both. Example: existing {A, B} and
                    // modules giving [B, C] result in {B}. If the modules lookup returns nothing,
                    // the existing {A, B} is kept unchanged.
                    if (filteringParentIdsList != null && !filteringParentIdsList.isEmpty()) {
                        filterParentIds = filterParentIds.stream()
                                .filter(i -> filteringParentIdsList.stream().anyMatch(p -> p.equals(i)))
                                .collect(Collectors.toSet());
                    }
                }
                query.setFilterParentIds(filterParentIds);
            }
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        try {
            // Any InvalidParameterException from query building produces an empty list.
            buildCurrentQuery(query, authorizedUser);
        } catch (InvalidParameterException e) {
            return Collections.emptyList();
        }
        List<OrgStruct> list;
        if (query.isTupleSelection()) {
            // Tuples hold only the selected columns, and OrgQueryHelper.tupleMapper turns each one
            // into a partially filled OrgStruct.
            List<Tuple> tuples = orgStructDao.findTuples(query, sort);
            list = tuples.stream().map(OrgQueryHelper.tupleMapper(query)).collect(Collectors.toList());
        } else {
            final Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
            list = orgStructDao.findAll(specification, sort, EntityGraphs.named("Org.graph"));
        }
        // Adds the extra data requested in withExtendParams; with none requested the list passes
        // through unchanged.
        list = fillOrgExtend(list, query);
        return list;
    }

    /**
     * Returns active root orgs with children counts and user-bound flags. It mutates the caller's
     * query to force those settings before delegating to list.
     */
    public List<OrgStruct> roots(OrgModel.Request.Query query) {
        query.setRootOrg(true);
        query.setStatus(1);
        query.setWithChildrenCount(true);
        query.setWithUserBoundFlag(true);
        List<OrgStruct> roots = this.list(query, Sort.unsorted());
        return roots;
    }

    /**
     * Scopes a lazy-load query to the current user. The tenant comes from
     * UserInfoHolder.currentUser(), the tree attributes are forced in and status is fixed to 1.
     * Unless the query asks for root orgs, the user id is set and filterParentIds is limited to
     * the parentIds of orgs the user belongs to. When both the caller's set and the user's set are
     * non-empty, only their intersection is kept. If the user's set is null or empty, it replaces
     * the caller's set. The result is passed through OrgUtils.compressParentIdsCollection before
     * being stored.
     */
    private void buildLazyLoadCurrentQuery(OrgModel.Request.Query query) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        query.setTenantId(tenantId);
        Set<String> treeAttributes = Stream.of("orgId", "orgName", "parentId", "orgType").collect(Collectors.toSet());
        if (query.getAttributes() == null || query.getAttributes().isEmpty()) {
            query.setAttributes(treeAttributes);
        } else {
            // addAll changes the caller's attribute set in place, so that set must be mutable.
            query.getAttributes().addAll(treeAttributes);
        }
        query.setStatus(1);
        if (query.getRootOrg() == null || !query.getRootOrg()) {
            Long userId = authorizedUser.getId();
            query.setUserId(userId);
            // Parent-id strings of every org the user is bound to in this tenant; they bound what
            // the user may see.
            Set<String> filterParentIds = orgStructDao.findParentIdsByTenantIdAndUserId(tenantId, userId);
            if (query.getFilterParentIds() != null &&
                    !query.getFilterParentIds().isEmpty() && filterParentIds != null &&
                    !filterParentIds.isEmpty()) {
                Set<String> filterParentIdsSet = filterParentIds;
                filterParentIds = query.getFilterParentIds().stream().filter(i -> filterParentIdsSet.stream().anyMatch(p -> p.equals(i))).collect(Collectors.toSet());
            }
            filterParentIds = OrgUtils.compressParentIdsCollection(filterParentIds);
            query.setFilterParentIds(filterParentIds);
        }
    }

    /**
     * Loads a user-scoped tree level with children counts as a projection. Unlike the roots and
     * children variants, it does not apply fillOrgExtend.
     */
    public List<OrgStruct> lazyLoadCurrentUserOrgTrees(OrgModel.Request.Query query) {
        query.setTree(true);
        query.setWithChildrenCount(true);
        buildLazyLoadCurrentQuery(query);
        List<OrgStruct> list = orgStructDao.findAttributes(query, Sort.unsorted());
        return list;
    }

    /**
     * Finds the orgs one level below parentId on the user's own org paths. The query must carry
     * tenantId, userId and parentId. OrgUtils derives the next-level ids from the user's
     * parentIds, and only those ids are loaded, with status 1.
     */
    public List<OrgStruct> findNextOrgsByParentId(OrgModel.Request.Query query) {
        Set<String> filterParentIds = orgStructDao.findParentIdsByTenantIdAndUserId(query.getTenantId(), query.getUserId());
        Set<Long> nextOrgIds = OrgUtils.findNextOrgIdInParentIdsByParentId(filterParentIds, query.getParentId());
        // Collected into a mutable set so the caller's extra attributes can be merged in.
        Set<String> treeAttributes = Stream.of("orgId", "orgName", "parentId", "orgType").collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            treeAttributes.addAll(query.getAttributes());
        }
        // No next-level ids means the user has no org under this parent, so nothing is queried.
        if (nextOrgIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The new query is keyed only by org ids and carries no tenant id; scoping comes from the
        // ids derived from the user's paths.
        OrgModel.Request.Query newQuery = OrgModel.Request.Query.builder()
                .orgIds(nextOrgIds)
                .status(1)
                .withChildrenCount(query.getWithChildrenCount())
                .attributes(treeAttributes)
                .build();
        List<OrgStruct> list = orgStructDao.findAttributes(newQuery, Sort.unsorted());
        // Extensions follow the caller's original query, so its withExtendParams still apply to
        // the narrower result.
        return fillOrgExtend(list, query);
    }

    /**
     * Loads the current user's root orgs as a tree projection with children counts, then applies
     * any requested extra data. A null status is defaulted to 1 before the shared builder runs.
     */
    public List<OrgStruct> lazyLoadCurrentUserOrgRoots(OrgModel.Request.Query query) {
        query.setRootOrg(true);
        query.setTree(true);
        query.setWithChildrenCount(true);
        final int status = query.getStatus() == null ? 1 : query.getStatus();
        query.setStatus(status);
        buildLazyLoadCurrentQuery(query);
        List<OrgStruct> list = orgStructDao.findAttributes(query, Sort.unsorted());
        list = fillOrgExtend(list, query);
        return list;
    }

    /**
     * Same pipeline as the roots variant, but without forcing rootOrg. Whatever parent filter the
     * caller put on the query is combined with the user's own paths.
     */
    public List<OrgStruct> lazyLoadCurrentUserOrgChildren(OrgModel.Request.Query query) {
        query.setTree(true);
        query.setWithChildrenCount(true);
        buildLazyLoadCurrentQuery(query);
        List<OrgStruct> list = orgStructDao.findAttributes(query, Sort.unsorted());
        list = fillOrgExtend(list, query);
        return list;
    }

    /**
     * Loads a name-filtered subtree for the current user and adds the ancestors needed to connect
     * each hit back to the requested root. When rootId is given, the query is limited by the
     * root's committed parentIds. The root's own ancestors (all ids in those parentIds except
     * rootId) are excluded from the ancestor fill, so nothing above the root is fetched.
     */
    public List<OrgStruct> lazyLoadCurrentUserOrgDescendants(OrgModel.Request.TreeQuery treeQuery) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(treeQuery.getTenantId());
        query.setTree(true);
        query.setOrgNameLike(treeQuery.getOrgName());
        query.setWithChildrenCount(treeQuery.getWithChildrenCount());
        query.setWithUserBoundFlag(treeQuery.getWithUserBound());
        Set<Long> excludeParentIds;
        if (treeQuery.getRootId() != null && treeQuery.getRootId() > 0) {
            String parentIds = orgStructDao.findCommittedParentIdsByOrgId(treeQuery.getRootId());
            query.setParentIds(parentIds);
            excludeParentIds = OrgUtils
                    .findOrgIdInParentIds(parentIds)
                    .stream()
                    .filter(id -> !id.equals(treeQuery.getRootId()))
                    .collect(Collectors.toSet());
        } else {
            excludeParentIds = new HashSet<>();
        }
        // parentIds must be among the selected attributes because the ancestor step below reads it
        // from every loaded row.
        Set<String> treeAttributes = Stream.of("orgId", "orgName", "parentId", "orgType", "parentIds").collect(Collectors.toSet());
        if (query.getAttributes() == null || query.getAttributes().isEmpty()) {
            query.setAttributes(treeAttributes);
        } else {
            query.getAttributes().addAll(treeAttributes);
        }
        // The tenant id and user scoping are then overwritten from the current user, so the tenant
        // from treeQuery is replaced here.
        buildLazyLoadCurrentQuery(query);
        List<OrgStruct> list = orgStructDao.findAttributes(query, Sort.unsorted());
        Set<String> parentIdsSet = list.stream().map(OrgStruct::getParentIds).collect(Collectors.toSet());
        Set<Long> loadedOrgIds = list.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
        excludeParentIds.addAll(loadedOrgIds);
        // Ancestor ids from every loaded row, minus the excluded ids and the rows already loaded.
        // Example: root 5 has ancestors 1 and 3, so {1, 3} is excluded. A hit 9 whose parentIds
        // hold 1, 3, 5, 7 and 9 then needs 5 and 7, because 9 is already loaded.
        Set<Long> orgIds = parentIdsSet.stream()
                .map(parentIdsValue -> OrgUtils.findOrgIdInParentIds(parentIdsValue))
                .flatMap(Collection::stream)
                .filter(id -> excludeParentIds.stream().noneMatch(excludeParentId -> excludeParentId.equals(id)))
                .collect(Collectors.toSet());
        // The second query is keyed by org id only. It applies neither user scoping nor a status
        // filter, so disabled ancestors are still returned to complete the paths.
        if (orgIds != null && !orgIds.isEmpty()) {
            query = new OrgModel.Request.Query();
            query.setTenantId(treeQuery.getTenantId());
            query.setOrgIds(orgIds);
            query.setAttributes(treeAttributes);
            query.setWithChildrenCount(treeQuery.getWithChildrenCount());
            query.setWithUserBoundFlag(treeQuery.getWithUserBound());
            query.setTree(true);
            List<OrgStruct> parentOrgs = orgStructDao.findAttributes(query, Sort.unsorted());
            list.addAll(parentOrgs);
        }
        list = fillOrgExtend(list, query);
        return list;
    }

    /**
     * Copies the authorized user's modules onto the query. A null user leaves the query untouched.
     * A user with no modules sets modules to null, replacing whatever the caller set.
     */
    public void buildCurrentQuery(OrgModel.Request.Query query, IAuthorizedUser authorizedUser) {
        if (authorizedUser == null) {
            return;
        }
        String modules = authorizedUser.getModules();
        query.setModules(modules);
    }

    /**
     * Decorates orgs with extra data chosen by the comma-separated withExtendParams names. Each
     * enabled option runs one batch lookup keyed by org id (or parent id for parent names). Each
     * org is then copied into a fresh OrgStruct without its companyNos and orgUserRels and filled
     * from those lookups. When nothing is enabled the input list itself is returned. Otherwise a
     * new list is returned that leaves out null orgs and orgs without a positive id.
     */
    private List<OrgStruct> fillOrgExtend(final List<OrgStruct> orgs,
                                          final OrgModel.Request.Query query) {
        if (orgs == null || orgs.isEmpty()) {
            return orgs;
        }
        // A blank withExtendParams returns early even when withChildrenCount is true, so that flag
        // alone never produces children counts here.
        if (StringUtils.isBlank(query.getWithExtendParams())) {
            return orgs;
        }
        boolean enableUserCount = false;
        boolean enableParentName = false;
        boolean enableExtensions = false;
        boolean enableCompanyNos = false;
        boolean enableParentOrgs = false;
        boolean enableAdministrator = false;
        boolean enableIsOrgAdmin = false;

        // withChildrenCount can switch children counts on by itself once at least one name is
        // given in withExtendParams.
        boolean enableChildrenCount = (boolean) ObjectUtils.defaultIfNull(query.getWithChildrenCount(), false);
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            String[] withExtendParamsArray = StringUtils.split(query.getWithExtendParams(), ",");
            // Names match case-insensitively and unknown names are ignored, but tokens are not
            // trimmed. "userCount,parentName" enables both, while "userCount, parentName" enables
            // only userCount.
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
        if (!enableUserCount && !enableParentName && !enableExtensions && !enableCompanyNos &&
                !enableParentOrgs && !enableChildrenCount && !enableAdministrator && !enableIsOrgAdmin) {
            return orgs;
        }
        List<OrgStruct> result = new ArrayList<>(orgs.size());

        Set<Long> orgIds = new HashSet<>(orgs.size());
        // Disabled options keep empty maps, so the getOrDefault calls below fall back to 0, "" or
        // empty collections.
        Map<Long, Long> orgUserStatisticsDTOMap = Collections.emptyMap();
        Map<Long, String> orgParentDTOMap = Collections.emptyMap();
        Map<Long, Set<String>> orgCompanyNoMap = new HashMap<>();
        Map<Long, List<UserDto>> orgUserMap = new HashMap<>();
        Map<Long, Set<OrgExtensionDto>> orgExtensionMap = Collections.emptyMap();
        Map<Long, Long> childrenCountMaps = Collections.emptyMap();
        Set<Long> orgParentIds = new HashSet<>(orgs.size());
        // Ids and parent ids are gathered once so each lookup is a single batch query over all
        // orgs.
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
        if (enableParentName) {
            orgParentDTOMap = orgStructDao.findOrgParentNameByOrgParentIds(orgParentIds);
        }
        if (enableExtensions) {
            orgExtensionMap = findOrgExtensionByOrgIds(orgIds);
        }
        if (enableChildrenCount) {
            // Collectors.toMap throws IllegalStateException if the DAO returns the same org id
            // twice.
            List<Pair<Long, Long>> childrenCountPairs = orgStructDao.findChildrenCountMapsByOrgIds(orgIds);
            childrenCountMaps = childrenCountPairs.stream().collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        }
        if (enableCompanyNos) {
            OrgCompanyNoModel.Request.Query companyNoQuery = new OrgCompanyNoModel.Request.Query();
            companyNoQuery.setOrgIds(orgIds);
            List<OrgCompanyNo> orgCompanyRels = orgCompanyNoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(companyNoQuery));
            // Groups company numbers per org and skips blank ones; repeated numbers collapse
            // because each value is a set.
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
        // relType 2 marks an administrator relation throughout this class (1 is an ordinary
        // member). Only the listed user-facing columns are projected.
        if (enableAdministrator) {
            List<OrgUserRel> orgAdminRels = orgUserRelDao.findAttributes(OrgUserRelModel.Request.Query
                    .builder()
                    .orgIds(orgIds)
                    .relType(2)
                    .attributes(Stream.of("orgStructId", "userName", "username", "email", "telPhone").collect(Collectors.toSet()))
                    .build(), Sort.unsorted());
            if (CollectionUtils.isNotEmpty(orgAdminRels)) {
                // groupingBy yields one list of admin users per org; orgs without an admin fall
                // back to an empty list later.
                orgUserMap = orgAdminRels
                        .stream()
                        .collect(Collectors.groupingBy(OrgUserRel::getOrgStructId,
                                Collectors.mapping(OrgUserRel::getUser, Collectors.toList())));
            }
        }
        if (enableUserCount || enableChildrenCount || enableParentName ||
                enableExtensions || enableParentOrgs || enableCompanyNos || enableAdministrator || enableIsOrgAdmin) {
            for (OrgStruct org : orgs) {
                if (org == null ||
                        org.getOrgId() == null ||
                        org.getOrgId() <= 0) {
                    continue;
                }
                OrgStruct resultOrg = new OrgStruct();
                // These associations are left out of the copy, so the result rows do not carry
                // them.
                Set<String> ignoreProperties = Stream.of("companyNos", "orgUserRels").collect(Collectors.toSet());
                BeanUtils.copyProperties(org, resultOrg, ignoreProperties.stream().toArray(String[]::new));
                if (enableUserCount) {
                    resultOrg.setUserCount(orgUserStatisticsDTOMap.getOrDefault(org.getOrgId(), 0L));
                }
                if (enableChildrenCount) {
                    resultOrg.setChildrenCount(childrenCountMaps.getOrDefault(org.getOrgId(), 0L));
                }
                if (enableParentName) {
                    // Root orgs (parent id null or not positive) get an empty parent name instead
                    // of a lookup.
                    if (org.getParentId() != null && 0 < org.getParentId()) {
                        resultOrg.setParentName(orgParentDTOMap.getOrDefault(org.getParentId(), ""));
                    } else {
                        resultOrg.setParentName("");
                    }
                }
                if (enableExtensions) {
                    Set<OrgExtensionDto> orgExtensions = orgExtensionMap.getOrDefault(org.getOrgId(), Collections.emptySet());
                    resultOrg.setExtensions(orgExtensions);
                }

                // Builds the ancestor chain from parentIds. An ancestor already in this batch is
                // reused as a copy without parentOrgs or children, which keeps the nesting one
                // level deep. Any other ancestor costs one findById call per id.
                if (enableParentOrgs) {
                    Set<Long> parentOrgIds = OrgUtils.findOrgIdInParentIds(org.getParentIds());
                    List<OrgStruct> parentOrgs = new ArrayList<>();
                    for (Long parentOrgId : parentOrgIds) {
                        Optional<OrgStruct> orgOptional = orgs.stream().filter(o -> o.getOrgId().equals(parentOrgId)).findAny();
                        if (orgOptional.isPresent()) {
                            OrgStruct parentOrg = new OrgStruct();
                            BeanUtils.copyProperties(orgOptional.get(), parentOrg, Stream.of("parentOrgs", "children").toArray(String[]::new));
                            parentOrgs.add(parentOrg);
                        } else {
                            // findById(id, 0) throws IllegalArgumentException when the ancestor no
                            // longer exists, which aborts the whole decoration.
                            OrgStruct parentOrg = findById(parentOrgId, 0);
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
        // Admin flags are set on the decorated copies, not on the input orgs.
        if(enableIsOrgAdmin){
            addCurrentOrgAdmin(result);
        }
        return result;
    }

    /**
     * Groups extension rows by owning org id. An empty or null id collection returns an empty map
     * without a query. The element type T is taken on trust from the DAO's generic result.
     */
    public <T extends OrgExtensionDto> Map<Long, Set<T>> findOrgExtensionByOrgIds(
            final Collection<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        List<T> orgExtensionList = orgExtensionDao.findByOrgIds(orgIds);
        return orgExtensionList.stream().collect(Collectors.groupingBy(
                OrgExtensionDto::getOrgStructId, Collectors.toSet()));
    }

    /**
     * Maps each org id to its non-blank company numbers. Orgs with no numbers are absent from the
     * map, and null or empty input returns an empty map.
     */
    public Map<Long, Set<String>> findOrgCompanyNosByOrgIds(final List<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        OrgCompanyNoModel.Request.Query query = new OrgCompanyNoModel.Request.Query();
        query.setOrgIds(new HashSet<>(orgIds));
        final List<OrgCompanyNo> list = orgCompanyNoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(query));
        return list.stream()
                .filter(e -> StringUtils.isNoneBlank(e.getCompanyNo()))
                .collect(Collectors.groupingBy(OrgCompanyNo::getOrgStructId,
                        Collectors.mapping(OrgCompanyNo::getCompanyNo, Collectors.toSet())));
    }
    /**
     * Maps org id to its user total from one aggregate query. Empty input or an empty result gives
     * an empty map, and a repeated org id in the result makes toMap throw.
     */
    public Map<Long,Long> findOrgUserStatisticsByOrgIds(final Set<Long> orgIds) {
        if(CollectionUtils.isEmpty(orgIds)){
            return Collections.emptyMap();
        }
        final OrgUserStatisticsQueryBo queryBo = new OrgUserStatisticsQueryBo();
        queryBo.setOrgIds(orgIds);
        final List<OrgUserStatisticsDTO> list = orgStructDao.findUserStatisticsByOrgIds(queryBo);
        if(CollectionUtils.isEmpty(list)){
            return Collections.emptyMap();
        }
        return list.stream().collect(Collectors.toMap(OrgUserStatisticsDTO::getOrgId, OrgUserStatisticsDTO::getUserTotalNum));
    }

    public Page<OrgStruct> page(Specification<OrgStruct> specification, Pageable pageable) {
        return orgStructDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
    }

    /**
     * Finds orgs by tax number and company, always with company numbers attached through the
     * "companyNos" extension. A positive tenantId wins. Otherwise tenantCode is resolved to an id
     * so the query filters by id only and tenantCode is cleared. With neither, no tenant filter is
     * applied.
     */
    public List<OrgStruct> findByTaxNumAndCompanyIdAndTenantId(String taxNum, Long companyId, Long tenantId, Long orgId, String tenantCode, boolean withHost, Boolean hostTenantOnly, Integer status) {
        final OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTaxNum(taxNum);
        query.setCompanyId(companyId);
        query.setWithIsHost(withHost);
        query.setOrgId(orgId);
        query.setWithExtendParams("companyNos");

        if (tenantId != null && tenantId > 0) {
            query.setTenantId(tenantId);
            query.setTenantCode(null);
        } else if (StringUtils.isNotBlank(tenantCode)) {
            //tenantCode 转tenantId
            tenantId = tenantDao.findTenantIdByTenantCode(tenantCode);
            query.setTenantId(tenantId);
            query.setTenantCode(null);
        }
        if (status != null) {
            query.setStatus(status);
        }
        // Requests the root, company and tenant attributes; the org is then loaded through list.
        query.setAttributes(Stream.of("root", "company", "tenant").collect(Collectors.toSet()));
        final List<OrgStruct> orgs = this.list(query, Sort.unsorted());
        return orgs;
    }

    /**
     * Single-result lookup using the one-row specification; the caller picks the entity graph.
     */
    public Optional<OrgStruct> findOne(OrgModel.Request.Query query, EntityGraph entityGraph) {
        final Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
        return orgStructDao.findOne(specification, entityGraph);
    }

    public Optional<OrgStruct> findOne(OrgModel.Request.Query query) {
        final Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
        return orgStructDao.findOne(specification);
    }

    /**
     * Lists active company-type orgs as flat tenant-company rows. A non-numeric tenantId makes
     * Long.valueOf throw NumberFormatException. An org with several company numbers reports only
     * the first one its collection yields.
     */
    public List<OrgModel.Response.CmsTenantCompany> listFromCms(String tenantId, String taxNum) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        if(!StringUtils.isEmpty(tenantId)){
            query.setTenantId(Long.valueOf(tenantId));
        }
        if(!StringUtils.isEmpty(taxNum)) {
            query.setTaxNum(taxNum);
        }
        query.setOrgType(OrgType.COMPANY.getValueStr());
        query.setStatus(1);

        List<OrgModel.Response.CmsTenantCompany> companyRelList = new ArrayList<>();
        final Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
        final List<OrgStruct> list = orgStructDao.findAll(specification, EntityGraphs.named("Org.graph"));
        for (OrgStruct org : list) {
            OrgModel.Response.CmsTenantCompany companyRelDto = new OrgModel.Response.CmsTenantCompany();
            companyRelDto.setCompanyName(org.getCompanyName());
            companyRelDto.setTaxNo(org.getTaxNum());
            companyRelDto.setCompanyCode(org.getCompanyCode());
            companyRelDto.setTenantName(org.getTenantName());
            companyRelDto.setTenantCode(org.getTenantCode());
            if(CollectionUtils.isNotEmpty(org.getCompanyNos())){
                companyRelDto.setCompanyNo(org.getCompanyNos().stream().findFirst().orElse(null));
            }
            companyRelList.add(companyRelDto);
        }

        return companyRelList;
    }

    public Long countByTenantIdAndOrgCode(long tenantId, String orgCode){
        long orgCodeCount = orgStructDao.countByTenantIdAndOrgCode(tenantId, orgCode);
        return orgCodeCount;
    }
    /**
     * Finishes an org after SaveOrgService has run. It attaches the context's tenant and company,
     * loads company numbers when none are attached and the org is already persisted, then calls
     * postLoad so derived fields are filled from those associations. A context without an org is
     * ignored.
     */
    private void postLoadOrg(PersistenceOrgContext context){
        final Tenant tenant = context.getTenant();
        OrgStruct org = context.getOrg();
        if(org == null){
            return;
        }
        if(tenant != null){
            org.setTenant(tenant);
        }
        final Company company = context.getCompany();
        if(company != null){
            org.setCompany(company);
        }
        // Company numbers are fetched only when missing, so an already loaded collection is kept
        // as is.
        if(org.getOrgCompanyNos() == null && org.getOrgId() != null && org.getId() > 0){
            final List<OrgCompanyNo> orgCompanyNos = orgCompanyNoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(
                    OrgCompanyNoModel.Request.Query.builder().orgId(org.getOrgId()).build()
            ));
            org.setOrgCompanyNos(orgCompanyNos);
        }
        org.postLoad();
    }

    /**
     * Loads the org with the full entity graph and applies the save model. It throws
     * IllegalArgumentException when the id is unknown, and any exception rolls the transaction
     * back.
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgStruct update(final long orgId,
                            final OrgModel.Request.Save model) {
        final Specification<OrgStruct> specification = (root, query, criteriaBuilder) ->
                criteriaBuilder.equal(root.get(OrgStruct_.orgId), orgId);
        final OrgStruct existEntity = orgStructDao.findOne(specification, EntityGraphs.named("Org.graph.full")).orElseThrow(() ->
                new IllegalArgumentException("未找到组织实体"));
        return update(existEntity, model);
    }

    /**
     * Shared update path. A given tax number must already exist as a company, otherwise
     * IllegalArgumentException is thrown before anything is written. The context asks
     * SaveOrgService to merge the company and overwrite the org, but not to overwrite secondary
     * company data. The result is read back from the context after persistence.
     */
    private OrgStruct update(final OrgStruct existEntity, final OrgModel.Request.Save model) {
        // 稅號是否存在
        if(null != model.getCompany() && StringUtils.isNotBlank(model.getCompany().getTaxNum())){
            companyDao.findIdByTaxNum(model.getCompany().getTaxNum()).orElseThrow(() ->
                    new IllegalArgumentException("税号不存在："+model.getCompany().getTaxNum()));
        }
        PersistenceOrgContext context = PersistenceOrgContext.of()
                .orgRequest(model)
                .tenant(existEntity.getTenant())
                .tenantId(existEntity.getTenantId())
                .isMergeCompany(Boolean.TRUE)
                .isOverwrite(Boolean.TRUE)
                .isOverwriteSecondaryCompany(Boolean.FALSE)
                .org(existEntity)
                .build();
        saveOrgService.persistenceOrg(context);
        postLoadOrg(context);
        final OrgStruct result = context.getOrg();
        return result;
    }

    /**
     * Loads an org with the full graph and throws IllegalArgumentException when it is missing.
     * extraInfoDimension is a bit set tested with BinaryUtils.is against OrgExtraInfo flags, so 0
     * adds nothing. One flag loads extensions and another loads direct children. Children are
     * loaded only when the org has a positive tenant id.
     */
    public OrgStruct findById(final long orgId, final int extraInfoDimension) {
        OrgStruct org = orgStructDao.findById(orgId, EntityGraphs.named(
                "Org.graph.full"
        )).orElseThrow(() ->
                new IllegalArgumentException("未找到组织实体(orgId:" + orgId + ")"));
        if (BinaryUtils.is(OrgExtraInfo.extentions, extraInfoDimension)) {
            List<OrgExtension> extentions = orgExtensionService.findByOrgId(orgId);
            org.setExtensions(new HashSet<>(extentions));
        }
        if (BinaryUtils.is(OrgExtraInfo.children, extraInfoDimension) && org.getTenantId() != null && org.getTenantId() > 0) {
            final OrgModel.Request.Query childrenQuery = new OrgModel.Request.Query();
            childrenQuery.setTenantId(org.getTenantId());
            childrenQuery.setParentId(org.getOrgId());
            final Specification<OrgStruct> childrenSpecification = OrgQueryHelper.querySpecification(childrenQuery);
            final List<OrgStruct> children = orgStructDao.findAll(childrenSpecification, EntityGraphs.named("Org.graph"));
            org.setChildren(children);
        }
        return org;
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long orgId) {
        // Unlike deleteByTenantIdAndId, this one loads by primary key without a tenant check.
        final OrgStruct org = orgStructDao.findById(orgId).orElseThrow(() ->
                new IllegalArgumentException("未找到组织(" + orgId + ")实体"));
        deleteOrgWithValidation(org);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(long tenantId, long orgId) {
        final OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        // Tenant and org id together ensure an org of another tenant is reported as not found
        // rather than deleted.
        final Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
        Optional<OrgStruct> existOptional = orgStructDao.findOne(specification);
        if (!existOptional.isPresent()) {
            String message = "未找到组织实体(tenantId: " + tenantId + ", orgId:" + orgId + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        final OrgStruct existOrg = existOptional.get();
        //验证后删除
        deleteOrgWithValidation(existOrg);
    }

    private void beforeDelOrDisableOrgValidation(final long orgId) {
        // Any child at all blocks the operation, so a subtree has to be removed bottom-up.
        long childrenCount = orgStructDao.countChildren(orgId);
        if (childrenCount > 0) {
            String message = "该组织(" + orgId + ")存在子组织无法删除或禁用";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Deletion is allowed only for a leaf with no bound users. The children check runs first, then
     * the user count, then the delete.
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
     * Deletes the org row, publishes a delete message, removes its extensions and, when both ids
     * are positive, its tenant-company relation. All of this runs in the caller's transaction.
     */
    private void deleteOrg(OrgStruct org) {
        orgStructDao.delete(org);
        orgPubService.sendOrgMsg(DELETE, org);
        orgExtensionDao.deleteByOrgId(org.getOrgId());
        if (org.getTenantId() != null && org.getTenantId() > 0 && org.getCompanyId() != null && org.getCompanyId() > 0) {
            tenantCompanyRelDao.deleteByTenantIdAndCompanyId(org.getTenantId(), org.getCompanyId());
        }
    }


    /**
     * Despite the name, this disables the tenant's orgs for the company rather than deleting them.
     * It then removes their user relations and extensions and publishes a "save" message for each
     * org found.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndCompanyId(long tenantId, long companyId) {
        final List<OrgStruct> orgs = orgStructDao.findAll((final Root<OrgStruct> root,
                                                           final CriteriaQuery<?> criteriaQuery,
                                                           final CriteriaBuilder criteriaBuilder) ->
                criteriaBuilder.and(
                        criteriaBuilder.equal(root.get(OrgStruct_.tenantId), tenantId),
                        criteriaBuilder.equal(root.get(OrgStruct_.companyId), companyId)
                ));
        final Set<Long> orgIds = orgs.stream().filter(Objects::nonNull).map(OrgStruct::getOrgId).collect(Collectors.toSet());
        // Bulk status update by id; the entities in the orgs list were loaded before this call.
        orgStructDao.disableByIds(orgIds);
        // 删除用户关联关系
        final OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                .orgIds(orgIds)
                .build();
        final List<OrgUserRel> orgUserRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (!orgUserRels.isEmpty()) {
            orgUserRelDao.deleteAll(orgUserRels);
        }
        // 删除扩展属性
        orgExtensionDao.deleteByOrgIds(orgIds);

        orgs.stream().forEach(org -> {
                    orgPubService.sendOrgMsg("save", org);
                });

    }

    /**
     * Updates an org within its tenant after two checks. Disabling (status 0) is refused when a
     * virtual org references it. A changed org code must not already exist in the tenant.
     */
    @Transactional(rollbackFor = Exception.class)
    public OrgStruct updateByTenantId(long tenantId, long orgId,
                                      OrgModel.Request.Save model) {
        final OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        final Optional<OrgStruct> existOptional = this.findOne(query, EntityGraphs.named("Org.graph.tenant"));
        final OrgStruct existEntity = existOptional.<IllegalArgumentException>orElseThrow(() ->
                new IllegalArgumentException("未找到组织实体(tenantId:" + tenantId + ", orgId:" + orgId + ")"));
        if (model.getStatus() != null && 0 == model.getStatus()) {
            List<OrgVirtual> orgVirtuals = orgVirtualDao.findByOrgStructId(orgId);
            if (CollectionUtils.isNotEmpty(orgVirtuals)) {
                throw new IllegalArgumentException("该组织(" + orgId + ")状态不能停用，已关联虚拟组织");
            }
        }
        // 当前新修改的orgCode是否已经存在
        if (StringUtils.isNotEmpty(model.getOrgCode())) {
            // The comparison ignores case, so renaming "ab" to "AB" skips the uniqueness count
            // entirely.
            if (!model.getOrgCode().equalsIgnoreCase(existEntity.getOrgCode())) {
                long orgCodeCount = orgStructDao.countByTenantIdAndOrgCode(tenantId, model.getOrgCode());
                if (orgCodeCount > 0) {
                    throw new IllegalInputArgumentException("USEROG0001", "组织代码：" + model.getOrgCode() + "已经存在");
                }
            }
        }

        final OrgStruct result = this.update(existEntity, model);
        return result;
    }

    /**
     * Returns the org with its parent's name and entity attached (looked up without a tenant
     * check) and all of its extensions. A missing org throws, while a missing parent is silently
     * skipped.
     */
    public OrgStruct info(long tenantId, long orgId) {
        OrgStruct org = findByTenantIdAndId(tenantId, orgId);
        if (org.getParentId() != null && org.getParentId() > 0) {
            Optional<OrgStruct> optionalOrgStruct = orgStructDao.findById(org.getParentId());
            if (optionalOrgStruct.isPresent()) {
                final OrgStruct parent = optionalOrgStruct.get();
                org.setParentName(parent.getOrgName());
                org.setParent(parent);
            }
        }
        List<OrgExtension> extentions = orgExtensionService.findByOrgId(org.getOrgId());
        org.setExtensions(new HashSet<>(extentions));
        return org;
    }

    /**
     * Throws IllegalArgumentException with both ids in the message when no org matches.
     */
    public OrgStruct findByTenantIdAndId(final long tenantId, final long orgId) {
        final OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        final Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
        final Optional<OrgStruct> existOptional = orgStructDao.findOne(specification, EntityGraphs.named(
                "Org.graph.full"
        ));
        final String message = "未找到组织实体(tenantId:" + tenantId + ", orgId:" + orgId + ")";
        final OrgStruct org = existOptional.orElseThrow(() -> new IllegalArgumentException(message));
        return org;
    }

    public List<OrgStruct> findDescendantsById(long orgId) {
        return orgStructDao.findDescendantsById(orgId);
    }

    /**
     * Builds the tree of active orgs a user belongs to, with the tenant taken from the user
     * record. An unknown user id throws IllegalArgumentException. TreeUtils.buildTree nests the
     * flat list by parent.
     */
    public List<OrgStruct> findTreeByUserId(long userId, String modules) {
        Optional<User> existsUserOptional = userDao.findById(userId);
        if (!existsUserOptional.isPresent()) {
            String message = "找不到用户实体(userId:" + userId + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        final OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(existsUserOptional.get().getTenantId());
        query.setUserId(userId);
        query.setModules(modules);
        query.setStatus(1);
        final List<OrgStruct> orgs = this.list(query, Sort.unsorted());
        return TreeUtils.buildTree(orgs);
    }


        /**
         * Creates or updates one org from a save model. First it saves the company, if one is
         * given, and links it to the tenant. Then it looks for an existing org by id, by tenant
         * and org code (active first), and, when uniqueCompany is set, by company. With no match
         * it starts a new org. It then resolves the parent, copies the model, saves through
         * saveOrgStructEntity, and stores company numbers and extensions. The saved org is
         * appended to orgSaveInput.orgs and returned in the output.
         */
        @Transactional(rollbackFor = Exception.class)
    public OrgSaveOutput saveOrg(OrgSaveInput orgSaveInput, OrgModel.Request.Save model, boolean isOverwrite) {
        // Converts the org type code to the tenant's numeric id before anything is written.
        final Integer orgType = orgTypeService.codeConvertId(model.getTenantId(), model.getOrgType());
        final CompanyModel.Request.Save companyCreate = model.getCompany();
        Company company = null;
        Long companyId = null;
        OrgSaveOutput orgSaveOutput = new OrgSaveOutput();
        if (companyCreate != null) {
            log.info("companyCreate != null");
            // The company is registered with the importing tenant as its host tenant.
            companyCreate.setHostTenantId(orgSaveInput.tenantId);
            company = companyService.save(companyCreate, isOverwrite, Boolean.FALSE);
            companyId = company.getCompanyId();
        }
        if (companyId != null) {
            // Optional.get throws NoSuchElementException when the tenant id does not exist.
            final Tenant tenant = tenantDao.findById(orgSaveInput.tenantId).get();
            companyService.saveTenantCompany(tenant, company);
        }
        OrgStruct orgStruct = null;
        boolean isNew = false;
        if (model.getOrgId() != null && model.getOrgId() > 0) {
            orgStruct = orgStructDao.findById(model.getOrgId()).orElse(null);
        }
        if (orgStruct == null && StringUtils.isNotBlank(model.getOrgCode())) {
            List<OrgStruct> orgStructs = orgStructDao.findByTenantIdAndOrgCode(orgSaveInput.tenantId, model.getOrgCode());
            if (!orgStructs.isEmpty()) {
                // Several rows can share a code. An active row (status 1) wins; otherwise the
                // first row with status 0 or null is used.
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

        if (companyId != null && companyId > 0 && model.getUniqueCompany() != null && model.getUniqueCompany()) {
            // 查询当前公司下是否存在组织
            final OrgModel.Request.Query query = new OrgModel.Request.Query();
            query.setCompanyId(companyId);
            query.setTenantId(orgSaveInput.tenantId);
            final List<OrgStruct> exsitCompanyOrgs = orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
            // Every iteration replaces orgStruct, and inactive ones are set to status 1 in memory.
            // Unless a row matches the model's org id, which stops the loop, the last company org
            // returned is the one updated. Example: rows [A active, B inactive] pick B and mark it
            // active.
            for (OrgStruct exsitCompanyOrg : exsitCompanyOrgs) {
                if (model.getOrgId() != null && model.getOrgId().equals(exsitCompanyOrg.getOrgId())) {
                    orgStruct = exsitCompanyOrg;
                    break;
                }
                if (exsitCompanyOrg.getStatus() != null && exsitCompanyOrg.getStatus() == 1) {
                    orgStruct = exsitCompanyOrg;
                } else {
                    exsitCompanyOrg.setStatus(1);
                    orgStruct = exsitCompanyOrg;
                }
            }
        }
        if (orgStruct == null) {
            isNew = true;
            // A new org takes the caller's parent id, and an org id of 0 becomes null so the
            // database assigns the id.
            if (orgSaveInput.parentId > 0) {
                model.setParentId(orgSaveInput.parentId);
            }
            if (model.getOrgId() != null && model.getOrgId() == 0) {
                model.setOrgId(null);
            }
            model.setTenantId(orgSaveInput.tenantId);
            orgStruct = new OrgStruct();
        } else {
            // An existing disabled org is reactivated only when the model explicitly asks for
            // status 1.
            if (orgStruct.getStatus() != null && orgStruct.getStatus() == 0 &&
                    model.getStatus() != null && model.getStatus() == 1) {
                orgStruct.setStatus(1);
            }
        }

        // Parent resolution overrides earlier parent ids. A parent code must resolve in the
        // tenant, or IllegalArgumentException is thrown. Without a code the tenant's first root is
        // used. Example: when the tenant has root 10 and no parent code is given, the parent
        // becomes 10 even if orgSaveInput.parentId was something else.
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
            if (!rootIds.isEmpty()) {
                parentId = rootIds.get(0);
            }
        }
        if (parentId > 0) {
            model.setParentId(parentId);
        }
        // A parent id of 0 is stored as null, which findRoots treats the same as a root.
        if (model.getParentId() != null && model.getParentId() == 0) {
            model.setParentId(null);
        }
        // Blank code and name are normalized to null before the property copy.
        if (StringUtils.isBlank(model.getOrgCode())) {
            model.setOrgCode(null);
        }
        if (StringUtils.isBlank(model.getOrgName())) {
            model.setOrgName(null);
        }
        // The org id, the associations and the collections are excluded, so an existing org keeps
        // its id and these are handled separately below.
        BeanUtils.copyProperties(model, orgStruct, Stream.of("orgId", "company", "tenant", "companyNos", "extensions").toArray(String[]::new));
        // Stores the converted numeric type id as a string.
        orgStruct.setOrgType(String.valueOf(orgType));
        // An existing company id is never replaced; the new company is only filled in when the org
        // has none.
        if (orgStruct.getCompanyId() == null &&
                companyId != null && companyId > 0) {
            orgStruct.setCompanyId(companyId);
        }
        // 保存组织
        orgStruct = this.saveOrgStructEntity(orgStruct);
        // Reattaches the saved company when saveOrgStructEntity could not load one.
        if (company != null && orgStruct.getCompany() == null) {
            orgStruct.setCompany(company);
        }
        orgSaveInput.orgs.add(orgStruct);
        orgSaveOutput.addOrg(orgStruct);
        // Company numbers are stored only for company-type orgs.
        if (OrgType.COMPANY.equalsType(orgStruct.getOrgType())) {
            companyService.saveCompanyNos(orgStruct.getOrgId(), model.getCompanyNos(), isOverwrite);
        }
        Set<OrgExtension> extensions = orgExtensionService.batchSave(orgStruct.getOrgId(), model.getExtensions(), isOverwrite);
        if (CollectionUtils.isNotEmpty(extensions)) {
            // Saved extensions are attached only when the org had none, keeping an already
            // populated collection.
            if (orgStruct.getExtensions() == null) {
                Set<OrgExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toSet());
                orgStruct.setExtensions(extensionDtos);
            }
        }
        return orgSaveOutput;
    }

    /**
     * All orgs of a tenant linked to one company; no status filter is applied.
     */
    public List<OrgStruct> findByTenantIdAndCompanyId(long tenantId, long companyId) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setCompanyId(companyId);
        return list(query, Sort.unsorted());
    }

    /**
     * Pages active root orgs across all tenants. A root is an org whose parent id is null or 0.
     * The where clause is set on the CriteriaQuery and its combined restriction is returned as the
     * predicate.
     */
    public Page<OrgStruct> findRoots(Pageable pageable) {
        Specification<OrgStruct> specification = (Specification<OrgStruct>) (root, criteriaQuery, builder) -> {
            criteriaQuery.where(
                    builder.or(
                            builder.isNull(root.get(OrgStruct_.parentId)),
                            builder.equal(root.get(OrgStruct_.parentId), 0)),
                    builder.equal(root.get(OrgStruct_.status), 1));

            return criteriaQuery.getRestriction();
        };
        return orgStructDao.findAll(specification, pageable);
    }

    /**
     * Same root rule limited to one tenant.
     */
    public Page<OrgStruct> findRoots(long tenantId, Pageable pageable) {
        Specification<OrgStruct> specification = findRootsSpecification(tenantId);
        return orgStructDao.findAll(specification, pageable);
    }

    public List<OrgStruct> findAllRoots(long tenantId, Sort sort) {
        Specification<OrgStruct> specification = findRootsSpecification(tenantId);
        return orgStructDao.findAll(specification, sort);
    }

    /**
     * Conditions are ANDed: the tenant matches, status is 1, and the parent is null or 0.
     */
    private Specification<OrgStruct> findRootsSpecification(long tenantId) {
        Specification<OrgStruct> specification =
                (Specification<OrgStruct>) (root, criteriaQuery, builder) -> {
                    criteriaQuery.where(builder.equal(root.get(OrgStruct_.tenantId), tenantId),
                            builder.equal(root.get(OrgStruct_.status), 1),
                            builder.or(
                                    builder.isNull(root.get(OrgStruct_.parentId)),
                                    builder.equal(root.get(OrgStruct_.parentId), 0)));
                    return criteriaQuery.getRestriction();
                };
        return specification;
    }

    /**
     * Sets the status of an org looked up by id alone. It returns early when the status is
     * unchanged. Any value other than 1 is stored as 0. The virtual-org and children checks run
     * only for values below 1. The change is flushed and then a save message is published.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(final long orgId, final int status) {
        OrgStruct orgStruct = findById(orgId, 0);
        if (orgStruct.getStatus().equals(status)) {
            return;
        }
        if (status < 1) {
            List<OrgVirtual> orgVirtuals = orgVirtualDao.findByOrgStructId(orgId);
            if (CollectionUtils.isNotEmpty(orgVirtuals)) {
                throw new IllegalArgumentException("该组织(" + orgId + ")状态不能停用，已关联虚拟组织");
            }
            beforeDelOrDisableOrgValidation(orgId);
        }
        orgStruct.setStatus(1 == status ? 1 : 0);
        orgStructDao.saveAndFlush(orgStruct);
        orgPubService.sendOrgMsg(SAVE, orgStruct);
    }


    /**
     * Builds a tenant's org tree, optionally limited to the branch under rootId, user, modules,
     * status and name. Orgs matched by the query are completed with their missing ancestors so
     * every node connects to the tree. Admin flags for the current user are set on all nodes
     * before nesting with TreeUtils.buildTree.
     */
    public List<OrgStruct> findTreeByTenantId(final OrgModel.Request.TreeQuery treeQuery) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(treeQuery.getTenantId());
        query.setStatus(treeQuery.getStatus());
        query.setModules(treeQuery.getModules());
        query.setOrgNameLike(treeQuery.getOrgName());
        query.setUserId(treeQuery.getUserId());
        query.setWithUserBoundFlag(treeQuery.getWithUserBound());
        query.setWithChildrenCount(treeQuery.getWithChildrenCount());

        // These attributes, parentIds included, are always selected because the ancestor step and
        // tree building depend on them; caller attributes are added on top.
        Set<String> treeAttributes = Stream.of("orgId", "orgName", "parentId", "orgType", "parentIds", "orgCode").collect(Collectors.toSet());
        if (treeQuery.getAttributes() != null && !treeQuery.getAttributes().isEmpty()) {
            treeAttributes.addAll(treeQuery.getAttributes());
        }
        query.setAttributes(treeAttributes);
        query.setTree(true);
        String filterParentIds = null;
        if (treeQuery.getRootId() != null && treeQuery.getRootId() > 0) {
            // The root's committed parentIds becomes the single filter entry; a null result leaves
            // the tree unrestricted.
            filterParentIds = orgStructDao.findCommittedParentIdsByOrgId(treeQuery.getRootId());
            if (filterParentIds != null) {
                query.setFilterParentIds(Stream.of(filterParentIds).collect(Collectors.toSet()));
            }
        }
        List<OrgStruct> orgs = this.list(query, Sort.unsorted());
        if (!orgs.isEmpty()) {
            // Every ancestor id named in any loaded org's parentIds.
            Set<Long> orgIdSet = orgs.stream().map(o -> OrgUtils.findOrgIdInParentIds(o.getParentIds())).flatMap(Collection::stream).collect(Collectors.toSet());
            if (!orgIdSet.isEmpty()) {
                Set<Long> selectedOrgIds = orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
                // ancestor ids that are not loaded yet
                Set<Long> selectingOrgIds = orgIdSet.stream().filter(id ->
                                orgs.stream().noneMatch(o -> {
                                    return Objects.equals(id, o.getOrgId());
                                }))
                        .collect(Collectors.toSet());
                // Ancestors not loaded yet. Example: a match 9 under 1 and 7 with only 9 loaded
                // gives {1, 7}, fetched with the same tenant, status and modules.
                if (selectingOrgIds != null && !selectingOrgIds.isEmpty()) {
                    query = new OrgModel.Request.Query();
                    query.setTenantId(treeQuery.getTenantId());
                    query.setStatus(treeQuery.getStatus());
                    query.setModules(treeQuery.getModules());
                    query.setOrgIds(selectingOrgIds);
                    query.setWithUserBoundFlag(treeQuery.getWithUserBound());
                    query.setWithChildrenCount(treeQuery.getWithChildrenCount());
                    if (treeQuery.getAttributes() != null && !treeQuery.getAttributes().isEmpty()) {
                        treeAttributes.addAll(treeQuery.getAttributes());
                    }
                    query.setAttributes(treeAttributes);
                    query.setTree(true);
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
        List<OrgStruct> nodes = orgs;
        if (filterParentIds != null) {
            String finalParentIds = filterParentIds;
            nodes = orgs.stream().filter(o -> StringUtils.startsWith(o.getParentIds(), finalParentIds)).collect(Collectors.toList());
        }
        // Runs on the merged list, so ancestor nodes also get isOrgAdmin set.
        addCurrentOrgAdmin(orgs);
        return TreeUtils.buildTree(orgs);
    }


    /**
     * Active orgs with the code in the tenant; more than one can be returned.
     */
    public List<OrgStruct> findByTenantIdAndOrgCode(long tenantId, String orgCode) {
        final OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgCode(orgCode);
        query.setStatus(1);
        final Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);
        final List<OrgStruct> orgs = orgStructDao.findAll(specification);
        return orgs;
    }

    /**
     * Active orgs the user belongs to in a tenant, with host flags. attributes may be null.
     */
    public List<OrgStruct> listByTenantIdAndUserId(long tenantId, long userId, String modules, Set<String> attributes) {
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(tenantId);
        orgQuery.setUserId(userId);
        orgQuery.setStatus(1);
        orgQuery.setWithIsHost(Boolean.TRUE);
        orgQuery.setModules(modules);
        orgQuery.setAttributes(attributes);
        List<OrgStruct> orgs = list(orgQuery, Sort.unsorted());
        return orgs;
    }

    public List<OrgStruct> listByTenantIdAndUserId(long tenantId, long userId, String modules) {
        return listByTenantIdAndUserId(tenantId, userId, modules, null);
    }

    /**
     * Tenant-scoped status change. Unlike the single-id overload, it has no early return, so an
     * unchanged status is still saved and a save message is still published.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(final long tenantId, final long orgId, final int status) {
        final OrgStruct orgStruct = findByTenantIdAndId(tenantId, orgId);
        if (status < 1) {
            List<OrgVirtual> orgVirtuals = orgVirtualDao.findByOrgStructId(orgId);
            if (CollectionUtils.isNotEmpty(orgVirtuals)) {
                throw new IllegalArgumentException("该组织(" + orgId + ")状态不能停用，已关联虚拟组织");
            }
            beforeDelOrDisableOrgValidation(orgId);
        }
        orgStruct.setStatus(1 == status ? 1 : 0);
        orgStructDao.saveAndFlush(orgStruct);
        orgPubService.sendOrgMsg(SAVE, orgStruct);
    }

    public Long findIdByTenantIdAndCode(long tenantId, String orgCode) {
        return orgStructDao.findIdByTenantIdAndCode(tenantId, orgCode);
    }

    /**
     * True when no org in the tenant has exactly this name.
     */
    public boolean checkName(Long tenantId, String orgName) {
        final OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgName(orgName);
        final Specification<OrgStruct> specification = OrgQueryHelper.queryOneSpecification(query);
        final long count = orgStructDao.count(specification);
        return count == 0;
    }

    /**
     * Returns the row whose org code equals this row's parent code, but only when exactly one row
     * matches. A blank parent code, no match or several matches all give null.
     */
    public OrgModel.Request.ExcelModel findParentOrgInModels(OrgModel.Request.ExcelModel excelOrg, List<OrgModel.Request.ExcelModel> excelModels) {
        List<OrgModel.Request.ExcelModel> parents = excelModels.stream().filter(Objects::nonNull).
                filter(excelModel ->
                        excelModel.getOrgCode() != null &&
                                excelModel.getOrgCode().equals(excelOrg.getParentOrgCode())
                                && StringUtils.isNotBlank(excelOrg.getParentOrgCode())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(parents) && parents.size() <= 1) {
            return parents.get(0);
        }
        return null;
    }

    /**
     * Imports one spreadsheet row. It validates fields, the org type and company data, and sets
     * the audit status from the parent. It then creates the org when its code is new in the
     * tenant, or updates the single existing one when name, parent, status or company numbers
     * differ. The saved or unchanged org is recorded in currentSaveOrgs under its code for later
     * rows. parentOrg must not be null, because its id is read in both branches.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveSingle(final Long tenantId,
                           final Map<String, OrgStruct> currentSaveOrgs,
                           final OrgModel.Request.ExcelModel excelOrg,
                           final OrgStruct parentOrg) throws ImportException {
        // Runs bean validation on the row before any lookup.
        ExcelUtils.checkField(excelOrg, validator);
        //验证组织类型是否存在
        if (StringUtils.isNotBlank(excelOrg.getOrgType())
                && !OrgType.COMPANY.equalsType(excelOrg.getOrgType())
                && !OrgType.NORMAL.equalsType(excelOrg.getOrgType())) {
            // Custom types must be numeric ids existing in the current user's tenant (not the
            // tenantId argument). A non-numeric type makes Integer.valueOf throw.
            orgTypeService.findById(Integer.valueOf(excelOrg.getOrgType()), UserInfoHolder.get().getTenantId());
        }
        if (StringUtils.isNotBlank(excelOrg.getOrgType())
                && OrgType.COMPANY.equalsType(excelOrg.getOrgType())) {
            this.checkCompany(excelOrg);
        }
        checkCurrentOrgs(parentOrg, excelOrg);
        final List<OrgStruct> oldOrgs = orgStructDao.findByTenantIdAndOrgCode(tenantId, excelOrg.getOrgCode());
        // Duplicate codes in the tenant make the row ambiguous and fail the import.
        if (oldOrgs.size() > 1) {
            throw new ImportException(Stream.of("组织code存在多个" + excelOrg.getOrgCode()).collect(Collectors.toList()));
        }
        if (CollectionUtils.isEmpty(oldOrgs)) {
            final OrgStruct save = saveOrg(tenantId, excelOrg, parentOrg);
            // A save message is published here in addition to the one saveOrgStructEntity sends
            // during the save.
            orgPubService.sendOrgMsg(SAVE, save);
            if (save != null && save.getOrgCode() != null) {
                currentSaveOrgs.put(save.getOrgCode(), save);
            }
        } else {
            final OrgStruct oldOrg = oldOrgs.get(0);
            final Company company = oldOrg.getCompany();
            if (null != company) {
                // An existing company must match the row's company name and tax number exactly.
                if (!company.getCompanyName().equals(excelOrg.getCompanyName()) ||
                        !company.getTaxNum().equals(excelOrg.getTaxNum())) {
                    throw new ImportException(Stream.of("新老组织名称或者税号不一致" + excelOrg.getOrgCode()).collect(Collectors.toList()));
                }
            }
            // The type must be the same string as stored, which is the numeric id as text.
            if (!oldOrg.getOrgType().equals(excelOrg.getOrgType())) {
                throw new ImportException(Stream.of("新老组织类型不相同" + excelOrg.getOrgCode()).collect(Collectors.toList()));
            }
            if (!checkCurrentDataCompareOrigin(oldOrg, excelOrg, parentOrg.getOrgId())) {
                final OrgStruct updater = updateOrg(oldOrg, excelOrg, parentOrg.getOrgId());
                if(StringUtils.isNotBlank(excelOrg.getCompanyNo())){
                    // Company numbers are separated by "/". StringUtils.split drops empty tokens,
                    // so "A//B" gives {A, B}, and existing numbers are overwritten.
                    Set<String> companyNos = Stream.of(StringUtils.split(excelOrg.getCompanyNo(),"/")).filter(Objects::nonNull).collect(Collectors.toSet());
                    if(!companyNos.isEmpty()){
                        companyService.saveCompanyNos(oldOrg.getOrgId(), companyNos,true);
                    }
                }
                currentSaveOrgs.put(excelOrg.getOrgCode(), updater);
            } else {
                currentSaveOrgs.put(excelOrg.getOrgCode(), oldOrgs.get(0));
            }
        }
    }

    /**
     * Equal when code, name, parent id and status all match and the row brings no company numbers.
     */
    private boolean checkCurrentDataCompareOrigin(OrgStruct orgStruct, OrgModel.Request.ExcelModel excelOrg, Long orgId) {
        // A non-blank company number always counts as a change, which routes the row through
        // updateOrg so saveSingle can store the numbers.
        return orgStruct.getOrgCode().equals(excelOrg.getOrgCode()) &&
                orgStruct.getOrgName().equals(excelOrg.getOrgName()) && orgId.equals(orgStruct.getParentId()) &&
                Objects.equals(orgStruct.getStatus(), excelOrg.getStatus()) && StringUtils.isBlank(excelOrg.getCompanyNo());
    }

    /**
     * Overwrites name, status, code and parent from the row, then saves through
     * saveOrgStructEntity, which also publishes. Setting status 0 is refused when a virtual org
     * references this org. excelOrg.getStatus() is unboxed, so the row must carry a status.
     */
    private OrgStruct updateOrg(OrgStruct orgStruct, OrgModel.Request.ExcelModel excelOrg, Long orgId) {
        if (null != orgStruct.getOrgId() && 0 == excelOrg.getStatus()) {
            List<OrgVirtual> orgVirtuals = orgVirtualDao.findByOrgStructId(orgStruct.getOrgId());
            if (CollectionUtils.isNotEmpty(orgVirtuals)) {
                throw new IllegalArgumentException("该组织(" + orgStruct.getOrgId() + ")状态不能停用，已关联虚拟组织");
            }
        }
        orgStruct.setOrgName(excelOrg.getOrgName());
        orgStruct.setStatus(excelOrg.getStatus());
        orgStruct.setOrgCode(excelOrg.getOrgCode());
        orgStruct.setParentId(orgId);
        saveOrgStructEntity(orgStruct);
        return orgStruct;
    }

    /**
     * Turns a spreadsheet row into a save model and runs it through saveOrg with overwrite on. The
     * row's parent org supplies the parent id and its tenant. Because the parent code is copied
     * too, saveOrg resolves the parent by that code whenever the row has one.
     */
    private OrgStruct saveOrg(final Long tenantId, final OrgModel.Request.ExcelModel excelOrg, OrgStruct parentOrg) {
        final OrgModel.Request.Save testSave = new OrgModel.Request.Save();
        final CompanyModel.Request.Save company = new CompanyModel.Request.Save();
        BeanUtils.copyProperties(excelOrg, testSave);

        testSave.setParentId(parentOrg.getOrgId());
        testSave.setTenantId(tenantId);
        testSave.setStatus(excelOrg.getStatus());
        testSave.setWithApplication(Boolean.FALSE);
        if (StringUtils.isNotBlank(excelOrg.getCompanyNo())) {
            // String.split keeps interior empty tokens, so "A//B" becomes {"A", "", "B"} here,
            // unlike the update path.
            testSave.setCompanyNos(Stream.of(excelOrg.getCompanyNo().split("/")).collect(Collectors.toSet()));
        }
        testSave.setOrgType(excelOrg.getOrgType());
        testSave.setParentCode(excelOrg.getParentOrgCode());

        // Company rows copy the row fields into a company model, which is saved as active (status
        // 1).
        if (excelOrg.getOrgType().equals(OrgType.COMPANY.getValueStr())) {
            BeanUtils.copyProperties(excelOrg, company);
            company.setStatus(1);
            testSave.setCompany(company);
        }
        OrgSaveInput orgSaveInput = new OrgSaveInput(tenantId, parentOrg.getOrgId(), parentOrg, new ArrayList<>());
        final OrgSaveOutput orgSaveOutput = saveOrg(orgSaveInput, testSave, true);
        if (null == orgSaveOutput) {
            return null;
        }
        // The first non-null org saveOrg recorded.
        return orgSaveOutput.findFirst();
    }

    private void checkCurrentOrgs(OrgStruct parentOrg, OrgModel.Request.ExcelModel excelOrg) throws ImportException {
        if (OrgType.GROUP.equalsType(parentOrg.getOrgType()) &&
                OrgType.GROUP.equalsType(excelOrg.getOrgType()) &&
                OrgType.COMPANY.equalsType(excelOrg.getOrgType())) {
            throw new ImportException(Stream.of("父组织是母公司，子组织必须是公司或者母公司" + excelOrg.getOrgCode()).collect(Collectors.toList()));
        }
        log.info("组织信息id{},{}状态{}", parentOrg.getOrgId(), parentOrg.getOrgType(), parentOrg.getAuditStatus());

        // A child of a company-type parent whose audit status is null or 0 is marked unaudited
        // (0); every other row gets 1. The row is changed in place.
        if (OrgType.COMPANY.equalsType(parentOrg.getOrgType()) && (null == parentOrg.getAuditStatus() || parentOrg.getAuditStatus() == 0)) {
            excelOrg.setAuditStatus(0);
            return;
        }
        excelOrg.setAuditStatus(1);
    }

    /**
     * Returns the first org in the tenant carrying the row's parent code, if that org has a
     * non-blank code. A null parent code gives an empty code set.
     */
    public OrgStruct findParentOrgType(Long tenantId, OrgModel.Request.ExcelModel excelOrg) {
        Set<String> orgCodes = Stream.of(excelOrg.getParentOrgCode()).filter(Objects::nonNull).collect(Collectors.toSet());
        List<OrgStruct> parentOrgs = orgStructDao.findByTenantIdAndOrgCodes(tenantId, orgCodes);
        if (CollectionUtils.isNotEmpty(parentOrgs) && StringUtils.isNotBlank(parentOrgs.get(0).getOrgCode())) {
            return parentOrgs.get(0);
        }
        return null;
    }

    /**
     * Both checks run before throwing, so one ImportException lists every missing company field
     * for the row.
     */
    private void checkCompany(final OrgModel.Request.ExcelModel excelOrg) throws ImportException {
        List<String> errMsg = new ArrayList<>();
        if (StringUtils.isBlank(excelOrg.getCompanyName())) {
            errMsg.add("公司名称不能为空:" + excelOrg.getOrgCode());
        }
        if (StringUtils.isBlank(excelOrg.getTaxNum())) {
            errMsg.add("公司税号不能为空:" + excelOrg.getOrgCode());
        }
        if (CollectionUtils.isNotEmpty(errMsg)) {
            throw new ImportException(errMsg);
        }
    }

    /**
     * Overwrites the stored ancestor path of one org and flushes. An unknown id is only logged.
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
     * Saves a batch of orgs under the tenant's first root in one transaction. An empty model list
     * returns immediately, without checking the tenant. An unknown tenant or a tenant without a
     * root throws IllegalArgumentException. One context per model keeps the input order, so the
     * result lines up with models after SaveOrgsService has filled each context's org.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<OrgStruct> saveWithResult(long tenantId, List<OrgModel.Request.Save> models) {
        if (CollectionUtils.isEmpty(models)) {
            return Collections.emptyList();
        }
        Tenant tenant = tenantDao.findById(tenantId).orElseThrow(() ->
                new IllegalArgumentException("不合法的租户id(" + tenantId + ")"));
        List<OrgStruct> parents = orgStructDao.findRootsByTenantId(tenantId);
        if (CollectionUtils.isEmpty(parents)) {
            throw new IllegalArgumentException("根组织不能为空(tenantId: " + tenantId + ")");
        }
        OrgStruct parent = parents.get(0);
        List<PersistenceOrgContext> contexts = new ArrayList<>(models.size());
        final PersistenceOrgBatchContext batchContext;
        models.forEach(model -> {
            final PersistenceOrgContext context = PersistenceOrgContext.of()
                    .orgRequest(model)
                    .tenant(tenant)
                    .tenantId(tenantId)
                    .parentId(parent.getOrgId())
                    .build();
            contexts.add(context);
        });
        batchContext = PersistenceOrgBatchContext.of()
                .tenantId(tenantId)
                .tenant(tenant)
                .parentId(parent.getOrgId())
                .contexts(contexts)
                .build();
        saveOrgsService.persistenceOrgs(batchContext);
        final List<OrgStruct> result = batchContext.getContexts().stream().map(PersistenceOrgContext::getOrg).collect(Collectors.toList());
        return result;
    }

    public List<OrgCompanyDTO> findOrgCompanyByTaxNum(@Valid OrgCompanyNoModel.Request.Query orgQuery) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTaxNum(orgQuery.getTaxNum());
        query.setTenantCode(orgQuery.getTenantCode());

        List<OrgStruct> orgStructs = orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
        if (CollectionUtils.isEmpty(orgStructs)) {
            return Collections.emptyList();
        }
        Set<Long> orgIds = orgStructs.stream().map(e -> e.getId()).collect(Collectors.toSet());

        orgQuery = new OrgCompanyNoModel.Request.Query();
        orgQuery.setOrgIds(orgIds);
        List<OrgCompanyNo> orgCompanyNos = orgCompanyNoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(orgQuery));
        // When this map has entries, an org without numbers gets a null list below; when it is
        // empty, every org gets an empty list.
        Map<Long, List<String>> companyNoMap = orgCompanyNos
                .stream()
                .filter(e -> StringUtils.isNotBlank(e.getCompanyNo()))
                .collect(Collectors.groupingBy(OrgCompanyNo::getOrgStructId, Collectors.mapping(OrgCompanyNo::getCompanyNo, Collectors.toList())));

        List<OrgCompanyDTO> orgCompanyDTOS = orgStructs.stream().map(e -> {
            OrgCompanyDTO orgCompanyDTO = new OrgCompanyDTO();
            BeanUtils.copyProperties(e, orgCompanyDTO);
            if (null != companyNoMap && !companyNoMap.isEmpty()) {
                List<String> companyNos = companyNoMap.get(orgCompanyDTO.getOrgId());
                orgCompanyDTO.setCompanyNos(companyNos);
            } else {
                orgCompanyDTO.setCompanyNos(Collections.emptyList());
            }
            return orgCompanyDTO;
        }).collect(Collectors.toList());
        return orgCompanyDTOS;
    }

    /**
     * Looks up one company-number row by org id and/or number. With neither given, the
     * specification throws IllegalArgumentException when findOne evaluates it.
     */
    public Optional<OrgCompanyNo> findOrgComNum(final OrgCompanyNumberDTO orgCompanyNumberDTO) {
        final Specification<OrgCompanyNo> specification = new Specification<OrgCompanyNo>() {
            @Override
            public Predicate toPredicate(Root<OrgCompanyNo> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> predicates = new ArrayList<>();
                if (orgCompanyNumberDTO.getOrgId() != null) {
                    predicates.add(cb.equal(root.get(OrgCompanyNo_.orgStructId), orgCompanyNumberDTO.getOrgId()));
                }
                if (StringUtils.isNotBlank(orgCompanyNumberDTO.getCompanyNumber())) {
                    predicates.add(cb.equal(root.get(OrgCompanyNo_.companyNo), orgCompanyNumberDTO.getCompanyNumber()));
                }
                if (predicates.isEmpty()) {
                    throw new IllegalArgumentException("参数错误");
                }
                return query.where(predicates.toArray(new Predicate[predicates.size()])).getRestriction();
            }
        };
        return orgCompanyNoDao.findOne(specification);
    }

    /**
     * Loads orgs by id or code within a tenant and, depending on scope, attaches ancestor or
     * descendant copies. With byId, every key is trimmed and parsed as a long, so a non-numeric
     * key throws NumberFormatException. SELF returns the loaded orgs directly. The other scopes
     * run one extra query per org, and a scope not handled by the switch leaves the orgs
     * undecorated.
     */
    public List<OrgStruct> listByOrgKeys(final Long tenantId, final TreeModel.OrgScope scope, final boolean byId, final Set<String> keySet) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        if (byId) {
            final Set<Long> idSet = keySet.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
            query.setOrgIds(idSet);
        } else {
            query.setOrgCodes(keySet);
        }
        final List<OrgStruct> models = orgStructDao.findAll(OrgQueryHelper.querySpecification(query), EntityGraphs.named("Org.graph.tenant"));
        if (TreeModel.OrgScope.SELF.equals(scope)) {
            return models;
        }
        for (OrgStruct orgStruct : models) {
            List<OrgStruct> orgs = null;
            switch (scope) {
                case ANCESTOR:
                    query = new OrgModel.Request.Query();
                    // Ancestor ids come from the org's parentIds. The query has no tenant, and the
                    // org itself is filtered out of its own ancestors.
                    query.setIds(OrgUtils.findOrgIdInParentIds(orgStruct.getParentIds()));
                    orgs = orgStructDao.findAll(OrgQueryHelper.querySpecification(query), EntityGraphs.named("Org.graph"));
                    orgs = orgs.stream().filter(o -> !o.getOrgId().equals(orgStruct.getOrgId())).collect(Collectors.toList());
                    List<OrgStruct> ancestors = new ArrayList<>(orgs.size());
                    for (OrgStruct o : orgs) {
                        OrgStruct o2 = new OrgStruct();
                        // The copies omit their own ancestors list, so the nesting stops at one
                        // level.
                        BeanUtils.copyProperties(o, o2, Stream.of("ancestors").toArray(String[]::new));
                        ancestors.add(o2);
                    }
                    orgStruct.setAncestors(ancestors);
                    break;
                case DESCENDANT:
                    query = new OrgModel.Request.Query();
                    // Descendants are found through the org's parentIds value; the org itself is
                    // removed from the result.
                    query.setParentIds(orgStruct.getParentIds());
                    orgs = orgStructDao.findAll(OrgQueryHelper.querySpecification(query), EntityGraphs.named("Org.graph"));
                    orgs = orgs.stream().filter(o -> !o.getOrgId().equals(orgStruct.getOrgId())).collect(Collectors.toList());
                    List<OrgStruct> descendants = new ArrayList<>(orgs.size());
                    for (OrgStruct o : orgs) {
                        OrgStruct o2 = new OrgStruct();
                        BeanUtils.copyProperties(o, o2, Stream.of("descendants").toArray(String[]::new));
                        descendants.add(o2);
                    }
                    orgStruct.setDescendants(descendants);
                    break;
            }
        }
        return models;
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

    public OrgStruct findById(long tenantId, long orgId) {
        return findByTenantIdAndOrgId(tenantId, orgId).orElseThrow(() ->
                new IllegalArgumentException("未找到组织(id:" + orgId + ")"));
    }


    /**
     * Input to saveOrg: the tenant, the default parent id and parent org, and a list to which
     * every saved org is appended.
     */
    @Getter
    @Setter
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
     * Result of saveOrg. The list is created lazily on the first addOrg call.
     */
    @Getter
    @Setter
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

        /**
         * First non-null saved org, or null. It assumes addOrg was called at least once, since the
         * list starts out null.
         */
        public OrgStruct findFirst() {
            return orgs.stream().filter(Objects::nonNull).findFirst().orElse(null);
        }


        public Company findFirstCompany() {
            OrgStruct firstOrg = findFirst();
            if (firstOrg != null) {
                return firstOrg.getCompany();
            }
            return null;
        }

        public Long findFirstCompanyId() {
            OrgStruct firstOrg = findFirst();
            if (firstOrg != null) {
                return firstOrg.getCompanyId();
            }
            return null;
        }
    }

    /**
     * Saves an org and prepares it for callers and listeners. The tenant is captured before the
     * save because save may return a different managed instance. Tenant and company are reloaded
     * by id when missing or only partly loaded, detected through a null create time or a null tax
     * number. Then a save message is published, virtual-org relations are updated asynchronously,
     * and postLoad fills derived fields.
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
        orgPubService.sendOrgMsg("save", orgStruct);
        orgVirtualOrgStructService.asyncRelateParentOrgVirtual(orgStruct);
        orgStruct.postLoad();
        return orgStruct;
    }


    /**
     * Binds users to an org within a tenant. A null request is ignored.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(final long tenantId,
                          final long orgId,
                          final OrgModel.Request.BindUsers bindUsers) {
        if (bindUsers == null) {
            return;
        }
        this.bindUsers(tenantId, orgId, bindUsers.getUserIds(), bindUsers.isOverwrite());
    }

    /**
     * Same as the tenant variant but passes a null tenant id to the context.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(final long orgId,
                          final OrgModel.Request.BindUsers bindUsers) {
        if (bindUsers == null) {
            return;
        }
        this.bindUsers(null, orgId, bindUsers.getUserIds(), bindUsers.isOverwrite());
    }

    /**
     * Hands the binding to SaveOrgService with cascading enabled. userIds must not be null because
     * it is copied into a HashSet. isOverwrite chooses between replacing and adding bindings.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(final Long tenantId,
                          final long orgId,
                          final Collection<Long> userIds,
                          boolean isOverwrite){
        PersistenceOrgContext context = PersistenceOrgContext.of()
                .tenantId(tenantId)
                .orgId(orgId)
                .bindingUserIds(new HashSet<>(userIds))
                .isUserOverwrite(isOverwrite)
                .isOrgCascade(Boolean.TRUE)
                .build();
        saveOrgService.bindUsers(context);
    }

    /**
     * Unbinds the listed users with cascading enabled. An empty or null id set skips the call.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(final long tenantId,
                            final long orgId,
                            final OrgModel.Request.UnbindUsers unbindUsers) {
        final Set<Long> userIds = unbindUsers.getUserIds();
        if (CollectionUtils.isNotEmpty(userIds)) {
             PersistenceOrgContext context = PersistenceOrgContext.of()
                     .tenantId(tenantId)
                     .orgId(orgId)
                     .unbindingUserIds(userIds)
                     .isOrgCascade(Boolean.TRUE)
                     .build();
             saveOrgService.unbindUsers(context);
        }

    }

    /**
     * Renames the tenant's first root org, if any, through saveOrgStructEntity so a save message
     * is published.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeRootName(long tenantId, String orgName) {
        final List<OrgStruct> orgStructList = orgStructDao.findRootsByTenantId(tenantId);
        if (CollectionUtils.isNotEmpty(orgStructList)) {
            OrgStruct orgStruct = orgStructList.get(0);
            orgStruct.setOrgName(orgName);
            saveOrgStructEntity(orgStruct);
        }
    }

    /**
     * Converts a tenant's org type code to its numeric id as a string. A blank code returns null.
     * Other exceptions propagate.
     */
    public String validOrgType(long tenantId, String orgType) {
        String temp = null;
        if (StringUtils.isBlank(orgType)) {
            return temp;
        }
        try {
            final Integer type = orgTypeService.codeConvertId(tenantId, orgType);
            temp = String.valueOf(type);
        } catch (IllegalArgumentException e) {
            log.warn("验证组织类型失败：租户：{}，组织类型：{}", tenantId, e.getMessage());
        }
        return temp;
    }

    /**
     * The current user's tenant wins over the tenant in the model; with no user in context, the
     * model's value is used.
     */
    public Long getTenantId(OrgModel.Request.Save model) {
        Long tenantId = model.getTenantId();
        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
        }
        return tenantId;
    }

    /**
     * Lists the ancestors of an org in a tenant, as named in its parentIds, with tree attributes
     * plus any requested ones. The org must exist, otherwise findById throws.
     */
    public List<OrgStruct> currentOrgParent(final TreeModel.Request.Query treeQuery,
                                            long orgId) {
        OrgStruct orgStruct = findById(treeQuery.getTenantId(), orgId);
        Set<Long> parentIds = StringHelp.findNodeIdsByParentIds(orgStruct.getParentIds());
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setOrgIds(parentIds);
        Set<String> treeAttributes = Stream.of("orgId", "orgName", "parentId", "orgType", "parentIds").collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(treeQuery.getAttributes())) {
            treeAttributes.addAll(treeQuery.getAttributes());
        }
        query.setAttributes(treeAttributes);
        return this.list(query, Sort.unsorted());
    }

    /**
     * True when the user is an administrator of the org or of any of its ancestors. The org's own
     * id is added to the ancestor set when parentIds does not already contain it.
     */
    public Boolean checkUserOrgPermission(Long orgId,
                                          Long tenantId,
                                          Long userId){
        OrgStruct org = this.findById(tenantId, orgId);
        String parentIds = org.getParentIds();
        Set<Long> parentOrgIds = OrgUtils.findOrgIdInParentIds(parentIds);
        if(CollectionUtils.isEmpty(parentOrgIds)){
            parentOrgIds.add(orgId);
        }else if(parentOrgIds.stream().noneMatch(item -> item.equals(orgId))){
            parentOrgIds.add(orgId);
        }
        List<OrgUserRel> orgUserRels = orgUserRelDao.findAdminsByOrgIdsAndUserId(parentOrgIds, userId);
        return CollectionUtils.isNotEmpty(orgUserRels);
    }

    /**
     * Makes users administrators of an org; the caller must already administer it or one of its
     * ancestors. Requested ids are deduplicated, and checkUserExist requires every one of them to
     * be a member. When overwrite is false, matching members with relType 1 are promoted to 2.
     * When overwrite is true or null, exactly one user is accepted and promoted.
     */
    @Transactional(rollbackFor = Exception.class)
    public void currentSetAdmin(Long orgId,
                                UserModel.Request.SetOrgAdmin request) {
        this.checkCurrentOperationPermission(orgId, null);
        OrgStruct org = orgStructDao.findById(orgId).orElseThrow(() ->
                new InvalidDataException(MessageFormat.format("组织({0})不存在", orgId))
        );
        List<Long> userIdList = request.getUserIdList().stream().distinct().collect(Collectors.toList());
        List<OrgUserRel> list = checkUserExist(userIdList, orgId);
        // A null overwrite takes the overwrite path below.
        if (request.getOverwrite() != null && !request.getOverwrite()) {
            //不允许同时拥有多个，可以新增（如果用户已经拥有多个组织管理员，则列表中的用户都是新组织的管理员)
            if (CollectionUtils.isEmpty(list)) {
                List<OrgUserRel> dataList = new ArrayList<>();
                userIdList.forEach(item -> dataList.add(buildEntity(orgId, item, org.getTenantId())));
                orgUserRelDao.saveAllAndFlush(dataList);
                return;
            }
            List<OrgUserRel> dataList = list.stream().filter(element -> element.getRelType() == 1)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(dataList)) {
                return;
            }
            // Only ordinary members are promoted; existing admins are left as they are.
            dataList.forEach(item -> item.setRelType(2));
            orgUserRelDao.saveAllAndFlush(dataList);
            return;
        }
        List<OrgUserRel> update = new ArrayList<>();
        //不允许同时拥有多个，可以覆盖原版数据：传参列表中的用户才是组织管理员，其他在组织内的用户都会变为普通员工
        if (userIdList.size() > 1) {
            // The overwrite path accepts only one user per call.
            throw new InvalidDataException("当前组织仅允许设置一个管理员");
        }
        if (CollectionUtils.isEmpty(list)) {
            OrgUserRel orgUser = buildEntity(orgId, userIdList.get(0), org.getTenantId());
            orgUserRelDao.saveAndFlush(orgUser);
           return;
        }
        // The target's relation comes from the rows checkUserExist returned and is promoted from 1
        // to 2 only when needed.
        Long userId = userIdList.get(0);
        OrgUserRel orgUser = list.stream().filter(item -> item.getUserId().equals(userId))
                .findFirst()
                .orElseThrow(() -> new InvalidDataException("用户不存在"));
        list.remove(orgUser);
        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(item -> item.setRelType(1));
            orgUserRelDao.saveAllAndFlush(list);
        }
        if (orgUser.getRelType().equals(1)) {
            orgUser.setRelType(2);
            orgUserRelDao.saveAndFlush(orgUser);
        }

    }


    /**
     * Demotes the listed admins to ordinary members (relType 1). The current user cannot demote
     * themselves. The caller must administer the org or an ancestor, and every listed user must be
     * a member.
     */
    @Transactional(rollbackFor = Exception.class)
    public void currentCancelOrgAdmin(Long orgId, UserModel.Request.CancelOrgAdmin request) {
        IAuthorizedUser user = UserInfoHolder.currentUser();
        if(user != null) {
            if(request.getUserIdList().contains(user.getId())){
                throw new InvalidDataException("不能取消自己在当前组织的管理员");
            }
        }
        this.checkCurrentOperationPermission(orgId, null);
        OrgStruct org = orgStructDao.findById(orgId).orElseThrow(() ->
                new InvalidDataException(MessageFormat.format("组织({0})不存在", orgId))
        );
        List<Long> userIdList = request.getUserIdList().stream().distinct().collect(Collectors.toList());
        List<OrgUserRel> orgUserRels = checkUserExist(userIdList, orgId);
        List<OrgUserRel> admins = orgUserRels.stream().filter(item -> item.getRelType() == 2).collect(Collectors.toList());
        // For an org of type "0", the request is refused when exactly one of the requested
        // relations is an admin one.
        if (StringUtils.isNotBlank(org.getOrgType()) && org.getOrgType().equals("0")) {
            if (CollectionUtils.isNotEmpty(admins) && admins.size() == 1) {
                throw new IllegalArgumentException("唯一的租户管理员不能被取消");
            }
        }
        // When any requested user is an admin, all must be. Example: users [7, 8] with only 7 an
        // admin throws; when none is an admin, the rows are saved as 1 unchanged.
        if (CollectionUtils.isNotEmpty(admins)) {
            if (admins.size() != userIdList.size()) {
                throw new InvalidDataException("传入的用户不是组织管理员");
            }
        }
        orgUserRels.forEach(item -> item.setRelType(1));// 改为普通用户
        orgUserRelDao.saveAllAndFlush(orgUserRels);
    }

    /**
     * Unsaved relation making the user an administrator (relType 2) of the org in the given
     * tenant.
     */
    private OrgUserRel buildEntity(Long orgId, Long userId, Long tenantId) {
        OrgUserRel org = new OrgUserRel();
        org.setOrgStructId(orgId);
        org.setUserId(userId);
        org.setTenantId(tenantId);
        org.setRelType(2);
        return org;
    }

    /**
     * Returns the org's relations for the requested users, but only when the count of matching
     * relations equals the number of requested ids. Example: ids [7, 8] with only 7 a member
     * throws InvalidDataException, and so does a list with no members at all.
     */
    private List<OrgUserRel> checkUserExist(List<Long> userIds, Long orgId) {
        List<OrgUserRel> allRels = orgUserRelDao.findByOrgId(orgId);
        List<OrgUserRel> rels = allRels.stream().filter(rel -> userIds.stream().anyMatch(userId -> userId.equals(rel.getUserId()))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(rels)) {
            if (rels.size() == userIds.size()) {
                return rels;
            }
            throw new InvalidDataException("用户不存在");
        }
        throw new InvalidDataException("用户不存在");
    }

    /**
     * Throws InvalidDataException unless the current user administers the org or one of its
     * ancestors. A null tenant defaults to the user's own.
     */
    public void checkCurrentOperationPermission(Long orgId, Long tenantId) {
        IAuthorizedUser user = UserInfoHolder.currentUser();
        if(tenantId == null){
            tenantId = user.getTenantId();
        }
        boolean isAdmin = this.checkUserOrgPermission(orgId, tenantId, user.getId());
        if(!isAdmin){
            throw new InvalidDataException("当前用户不是组织管理员");
        }
    }

    /**
     * Sets isOrgAdmin on each org for the current user; with no user the orgs are left untouched.
     * An org counts when its parentIds starts with any parent-id string the user administers.
     * Example: an admin entry "P" flags every org whose parentIds begins with "P", which covers
     * the whole branch.
     */
    private void addCurrentOrgAdmin(List<OrgStruct> orgs){
        IAuthorizedUser user = UserInfoHolder.get();
        if(user == null){
            return;
        }
        List<String> adminOrgIds = orgUserRelDao.findAdminParentOrgIds(user.getId());
        if(CollectionUtils.isEmpty(adminOrgIds)){
            orgs.forEach(org -> org.setIsOrgAdmin(Boolean.FALSE));
        }else{
            orgs.forEach(org -> org.setIsOrgAdmin(
                    adminOrgIds.stream().anyMatch(item -> org.getParentIds().startsWith(item))
                ));
        }
    }

    /**
     * Pre-save checks for a tenant; a null tenant skips them all. A company-type model must carry
     * company data, and any other non-null type drops it. The org code must not already exist in
     * the tenant, otherwise IllegalInputArgumentException with code USEROG0001 is thrown.
     */
    public void validBeforeSave(Long tenantId,
                                OrgModel.Request.Save model) {
        if(tenantId == null){
            return;
        }
        if (model.getOrgType() != null) {
            if (model.getOrgType().equals(OrgType.COMPANY.getValueStr())) {
                if (model.getCompany() == null) {
                    throw new InvalidDataException("类型为公司的组织需要输入公司信息");
                }
            }
            else{
                model.setCompany(null);
            }
        }
        // 当前新修改的orgCode是否已经存在
        long orgCodeCount = orgStructDao.countByTenantIdAndOrgCode(tenantId, model.getOrgCode());
        if (orgCodeCount > 0) {
            throw new IllegalInputArgumentException("USEROG0001", "组织代码：" + model.getOrgCode() + "已经存在");
        }

    }

}
