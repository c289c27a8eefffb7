/*
 * Manages service packages and their links to resourcesets and companies, working only through
 * injected Spring Data DAOs and the resourceset service. Read paths build a query, fetch packages
 * and can attach each package's resourcesets with one extra query per package. Write paths save
 * the package first, then reconcile its resourceset relations. Deletion checks status and company
 * bindings before removing the package and its relations. The tree builds three flat node levels
 * (package, resourceset, resource) and nests them by parent key, and several methods mutate the
 * caller's query object along the way.
 */
package com.calnelor.business.resource.service;

import com.google.common.base.Joiner;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.bo.ServicePackageQueryBo;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.ServicePackageExtendDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.domain.TreeNode;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.dto.resource.ServicePackageResourceSetDTO;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.ServicePackage_;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.ServiceResourcesetRel_;
import com.calnelor.query.CompanyServiceRelQueryHelper;
import com.calnelor.query.ServicePackageQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean whose collaborators all come in through the constructor; it keeps no mutable state
 * of its own, so concurrent calls share only the DAOs.
 */
@Service
public class ServicePackageService {
    private static final Logger log = LoggerFactory.getLogger(ServicePackageService.class);

    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final ServicePackageDao servicePackageDao;
    private final ResourcesetDao resourcesetDao;
    private final CompanyServiceRelDao companyServiceRelDao;
    private final ResourcesetService resourcesetService;
    private final ServicePackageExtendDao servicePackageExtendDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    private final CompanyDao companyDao;
    private final OrgStructDao orgStructDao;

    public ServicePackageService(
            ServicePackageDao servicePackageDao,
            ServiceResourcesetRelDao serviceResourcesetRelDao,
            ResourcesetDao resourcesetDao,
            CompanyServiceRelDao companyServiceRelDao,
            ResourcesetService resourcesetService,
            ServicePackageExtendDao servicePackageExtendDao,
            RoleResourcesetRelDao roleResourcesetRelDao,
            CompanyDao companyDao,
            OrgStructDao orgStructDao
    ) {
        this.servicePackageDao = servicePackageDao;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.resourcesetDao = resourcesetDao;
        this.companyServiceRelDao = companyServiceRelDao;
        this.resourcesetService = resourcesetService;
        this.servicePackageExtendDao = servicePackageExtendDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
        this.companyDao = companyDao;
        this.orgStructDao = orgStructDao;
    }

    /**
     * checkTaxNum runs first because it may overwrite query.companyId. Resourcesets may then be
     * loaded twice: once here, filtered by query.getStatus(), and again in
     * fillServicePackageExtensions with status 1, which replaces the first set whenever it finds
     * any rows.
     */
    public Page<ServicePackage> page(ServicePackageModel.Request.Query query, Pageable pageable) {
        // An unknown tax number gives an empty page with the caller's paging, rather than dropping
        // the filter and returning unrelated packages.
        if (!checkTaxNum(query)) {
            return Page.empty(pageable);
        }
        Page<ServicePackage> page;
        // The tuple path loads only the requested attributes through the DAO's projection query;
        // otherwise full entities are matched by the specification built from the same query.
        if (query.isTupleSelection()) {
            page = servicePackageDao.findAttributes(query, pageable);
        } else {
            Specification<ServicePackage> specification = ServicePackageQueryHelper.querySpecification(query);
            page = servicePackageDao.findAll(specification, pageable);
        }
        for (ServicePackage servicePackage : page) {
            // 是否有包含权限明细
            boolean withResourceSet = query.getWithResourceSet() == null || query.getWithResourceSet();
            // A null flag counts as true, so resourcesets are loaded unless the caller passes
            // false explicitly; this costs one query per package on the page.
            if (withResourceSet) {
                List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackage.getServicePackageId(),
                        query.getStatus());
                // Copying into a HashSet collapses rows that Resourceset's equals treats as
                // duplicates.
                servicePackage.setResourcesets(new HashSet<>(resourcesets));
            }
        }
        // 添加扩展属性
        fillServicePackageExtensions(query, page);
        return page;
    }

    /**
     * The tenant id is written into the caller's query object, so the caller sees that change
     * after the call.
     */
    public Page<ServicePackage> page(long tenantId, ServicePackageModel.Request.Query query, Pageable pageable) {
        query.setTenantId(tenantId);
        return this.page(query, pageable);
    }

    public List<ServicePackage> list(Specification<ServicePackage> specification, Sort sort) {
        return servicePackageDao.findAll(specification, sort);
    }

    /**
     * Unlike page, this always uses the attribute projection and never applies checkTaxNum;
     * resourcesets are attached only through withExtendParams.
     */
    public List<ServicePackage> list(ServicePackageModel.Request.Query query, Sort sort) {
        List<ServicePackage> servicePackages = servicePackageDao.findAttributes(query, sort);
        fillServicePackageExtensions(query, servicePackages);
        return servicePackages;
    }

    /**
     * Looks for a "resourcesets" token in the comma-separated withExtendParams, ignoring case:
     * "app,ResourceSets" matches. Split tokens are not trimmed, so "app, resourcesets" with a
     * space does not match. On a match, every package gets its status-1 resourcesets.
     */
    private void fillServicePackageExtensions(ServicePackageModel.Request.Query query, Iterable<ServicePackage> servicePackages) {
        // The emptiness check uses a fresh iterator, so the for-each below still sees every
        // element of a Page or List.
        if (servicePackages != null && servicePackages.iterator().hasNext()) {
            boolean needResourcesets = false;
            if (StringUtils.isNotBlank(query.getWithExtendParams())) {
                String[] withExtendParams = StringUtils.split(query.getWithExtendParams(), ",");
                for (String withExtendParam : withExtendParams) {
                    if ("resourcesets".equalsIgnoreCase(withExtendParam)) {
                        needResourcesets = true;
                        break;
                    }
                }
            }
            if (needResourcesets) {
                for (ServicePackage servicePackage : servicePackages) {
                    List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackage.getServicePackageId(), 1);
                    // An empty result leaves the package's existing set in place, for example the
                    // one page() assigned with a different status filter.
                    if (resourcesets != null && !resourcesets.isEmpty()) {
                        servicePackage.setResourcesets(new HashSet<>(resourcesets));
                    }
                }
            }
        }
    }

    /**
     * Uses the same specification builder as count, so count(query) matches the number of rows
     * this lookup considers.
     */
    public Optional<ServicePackage> findOne(ServicePackageModel.Request.Query query) {
        Specification<ServicePackage> specification = ServicePackageQueryHelper.queryOneSpecification(query);
        return servicePackageDao.findOne(specification);
    }

    public long count(ServicePackageModel.Request.Query query) {
        Specification<ServicePackage> specification = ServicePackageQueryHelper.queryOneSpecification(query);
        return servicePackageDao.count(specification);
    }

    /**
     * Resolves tenant and company names from the org structure, then lists the company's enabled
     * package bindings. An IllegalArgumentException is thrown when no org row matches the tenant
     * and company.
     */
    public CompanyModel.Request.CompanyPackageDetail<ServicePackage> findCompanyPackageDetail(long tenantId, long companyId) {
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(tenantId);
        orgQuery.setCompanyId(companyId);
        orgQuery.setAttributes(Stream.of("companyName", "tenantName").collect(Collectors.toSet()));
        List<OrgStruct> orgs = orgStructDao.listAttributes(orgQuery, Sort.unsorted());
        // 租户公司信息
        if (orgs.isEmpty()) {
            throw new IllegalArgumentException("找不到对应的组织信息");
        }
        // The org rows are unsorted, so if several match, which one supplies both names is not
        // fixed.
        OrgStruct org1 = orgs.stream().findFirst().get();
        ServicePackageModel.Request.Query packageQuery = new ServicePackageModel.Request.Query();
        packageQuery.setTenantId(tenantId);
        packageQuery.setCompanyId(companyId);
        packageQuery.setWithExtendParams("resourcesets");
        packageQuery.setAttributes(Stream.of("root", "app").collect(Collectors.toSet()));
        packageQuery.setStatus(1);
        // 直接查询公司绑定的服务包
        CompanyServiceRelModel.Request.Query query = CompanyServiceRelModel.Request.Query.builder()
                .tenantId(tenantId)
                .companyId(companyId)
                .status(1)
                .attributes(Stream.of("servicePackageId", "servicePackageCode", "servicePackageName", "createTime",
                        "createUserName", "appName").collect(Collectors.toSet()))
                .build();
        List<CompanyServiceRel> companyServiceRels = companyServiceRelDao.findAttributes(query, Sort.unsorted());
        // The packages are plain in-memory objects filled from the relation row's own copies of
        // id, code, name, creator, create time and app name. Fields outside that attribute set
        // stay unset.
        List<ServicePackage> packages = companyServiceRels.stream().map(rel -> {
            ServicePackage sp = new ServicePackage();
            sp.setServicePackageId(rel.getServicePackageId());
            sp.setServicePackageName(rel.getServicePackageName());
            sp.setServicePackageCode(rel.getServicePackageCode());
            sp.setCreaterName(rel.getCreateUserName());
            sp.setCreateTime(rel.getCreateTime());
            sp.setAppName(rel.getAppName());
            return sp;
        }).collect(Collectors.toList());

        // 封装返回
        CompanyModel.Request.CompanyPackageDetail<ServicePackage> companyPackageDetail = new CompanyModel.Request.CompanyPackageDetail<>();
        companyPackageDetail.setCompanyId(companyId);
        companyPackageDetail.setCompanyName(org1.getCompanyName());
        companyPackageDetail.setTenantId(tenantId);
        companyPackageDetail.setTenantName(org1.getTenantName());
        companyPackageDetail.setPackages(packages);

        return companyPackageDetail;
    }

    /**
     * Exceptions of any type roll back the whole method, so a failure while binding resourcesets
     * also undoes the package insert.
     */
    @Transactional(rollbackFor = Exception.class)
    public ServicePackage create(ServicePackageModel.Request.Save model) {
        ServicePackage entity = new ServicePackage();
        BeanUtils.copyProperties(model, entity);
        // The flush makes the generated servicePackageId available before bindResourceSets uses it
        // for the relation rows.
        entity = servicePackageDao.saveAndFlush(entity);
        if (model.getBindResourceSets() != null) {
            this.bindResourceSets(entity, model.getBindResourceSets());
        }
        return entity;
    }

    @Transactional(rollbackFor = Exception.class)
    public ServicePackage update(long servicePackageId, ServicePackageModel.Request.Save model) {
        ServicePackage existEntity = this.findById(servicePackageId);
        // Blank code and name are replaced with null on the caller's model object itself, before
        // the properties are copied.
        if (StringUtils.isBlank(model.getServicePackageCode())) {
            model.setServicePackageCode(null);
        }
        if (StringUtils.isBlank(model.getServicePackageName())) {
            model.setServicePackageName(null);
        }
        BeanUtils.copyProperties(model, existEntity);
        existEntity = servicePackageDao.saveAndFlush(existEntity);
        if (model.getBindResourceSets() != null) {
            this.bindResourceSets(existEntity, model.getBindResourceSets());
        }
        return existEntity;
    }

    @Transactional(rollbackFor = Exception.class)
    public void unBindResourceSets(Long servicePackageId, Long resourceSetId) {
        List<ServiceResourcesetRel> rels = serviceResourcesetRelDao.findByServicePackageIdAndResourcesetId(servicePackageId, resourceSetId);
        if (CollectionUtils.isEmpty(rels)) {
            throw new IllegalArgumentException("服务包与功能未绑定");
        }
        try {
            serviceResourcesetRelDao.delete(rels.get(0));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("解绑数据失败");
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(ServicePackage servicePackage, ServicePackageModel.Request.BindResourceSets bindResourceSets) {
        if (bindResourceSets == null) {
            return;
        }
        List<Long> bindResourcesetIds = bindResourceSets.getResourcesetIds();
        // A null request or null id list leaves relations untouched even with overwrite; an empty
        // list with overwrite deletes every existing relation.
        if (bindResourcesetIds == null) {
            return;
        }
        log.info("bindResourcesetIds = " + bindResourcesetIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        // This snapshot is taken before inserting, so the overwrite step below only ever considers
        // relations that existed beforehand.
        List<ServiceResourcesetRel> rels = serviceResourcesetRelDao.findByServicePackageId(servicePackage.getServicePackageId());
        log.info("exist sericepackage-resourceset-rels.size = " + rels.size());

        // Ids repeated in the request are collapsed here, so a new id listed twice produces
        // one relation row.
        List<ServiceResourcesetRel> insertingRels = bindResourcesetIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .filter(resourcesetId -> rels.stream()
                        .map(ServiceResourcesetRel::getResourcesetId)
                        .noneMatch(resourcesetDtoId -> resourcesetDtoId.equals(resourcesetId)))
                .map(resourcesetId -> {
                    // One lookup per new id. Ids with no resourceset row map to null and are
                    // filtered out without any error.
                    Optional<Resourceset> resourceOptional = resourcesetDao.findById(resourcesetId);
                    if (resourceOptional.isPresent()) {
                        ServiceResourcesetRel rel = new ServiceResourcesetRel();
                        rel.setResourcesetId(resourcesetId);
                        rel.setServicePackageId(servicePackage.getServicePackageId());
                        return rel;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // This is a direct call on this, not through the Spring proxy, so the overload runs inside
        // the current transaction rather than starting its own.
        this.bindResourceSets(insertingRels);

        // Each failed delete is logged and the loop continues with the next relation instead of
        // aborting the method.
        if (bindResourceSets.isOverwrite()) {
            rels.stream()
                    .filter(rel -> !bindResourcesetIds.contains(rel.getResourcesetId()))
                    .forEach(rel -> {
                        log.info("deleting Service-Resourceset-Rel record, {}", rel);
                        try {
                            serviceResourcesetRelDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                    });
        }

    }

    /**
     * Each relation is saved and flushed one at a time; an empty or null collection does nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Collection<ServiceResourcesetRel> rels) {
        if (!CollectionUtils.isEmpty(rels)) {
            rels.forEach(serviceResourcesetRelDao::saveAndFlush);
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown id. The resourceset lookup passes a null
     * status, unlike the status 1 used by fillServicePackageExtensions.
     */
    public ServicePackage findById(long servicePackageId) {
        ServicePackage servicePackage = servicePackageDao.findById(servicePackageId)
                .orElseThrow(() -> new IllegalArgumentException("未找到实体"));
        if (servicePackage != null) {
            List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackageId, null);
            // Null entries from the service are dropped before the set is built.
            servicePackage.setResourcesets(resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        }
        return servicePackage;
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long servicePackageId) {
        // The intersection cast makes the lambda specification Serializable as well as a
        // Specification.
        Optional<ServicePackage> optionalServicePackage = this.servicePackageDao.findOne((Specification<ServicePackage> & Serializable) (root, criteriaQuery, builder) -> builder.equal(root.get(ServicePackage_.servicePackageId), servicePackageId));
        if (!optionalServicePackage.isPresent()) {
            throw new IllegalArgumentException("错误的服务包id");
        }
        ServicePackage servicePackage = optionalServicePackage.get();
        // Only status 1 blocks deletion; a null status or any other value passes.
        if (servicePackage.getStatus() != null && servicePackage.getStatus() == 1) {
            throw new IllegalArgumentException("禁用的服务包才可以被删除");
        }
        // The query sets only servicePackageId, so company relations of every status and tenant
        // count toward the block.
        long count = companyServiceRelDao.count(CompanyServiceRelQueryHelper.querySpecification(CompanyServiceRelModel.Request.Query.builder()
                .servicePackageId(servicePackageId)
                .build()));
        if (count > 0) {
            throw new IllegalArgumentException("该服务包已经绑定过公司服务包不能删除");
        }
        // Failures in these deletes are logged and rethrown to the caller.
        try {
            this.servicePackageDao.deleteById(servicePackageId);
            this.serviceResourcesetRelDao.deleteByPackageId(servicePackageId);
            List<CompanyServiceRel> rels = this.companyServiceRelDao.findAll(CompanyServiceRelQueryHelper.querySpecification(CompanyServiceRelModel.Request.Query.builder()
                    .servicePackageId(servicePackageId)
                    .build()));
            if (!rels.isEmpty()) {
                this.companyServiceRelDao.deleteAllInBatch(rels);
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            // Runtime exceptions pass through unchanged and checked ones are wrapped, so the
            // transaction rolls back in both cases.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long servicePackageId, int status) {
        Optional<ServicePackage> optionalServicePackage = this.servicePackageDao.findById(servicePackageId);
        if (!optionalServicePackage.isPresent()) {
            throw new IllegalArgumentException("错误的服务包id");
        }
        ServicePackage servicePackage = optionalServicePackage.get();
        servicePackage.setStatus(status);
        servicePackageDao.saveAndFlush(servicePackage);
    }

    /**
     * Returns true when the pair was already related and nothing was written, and false after
     * inserting a new relation. There is no transactional annotation here, unlike the other write
     * methods.
     */
    public boolean saveResourcesetRel(Long servicePackageId, Long resourcesetId, String operateUserName) {
        // The lambda writes its predicates into the criteria query's where clause and returns the
        // resulting restriction as the specification's predicate.
        List<ServiceResourcesetRel> list = serviceResourcesetRelDao.findAll((Specification<ServiceResourcesetRel> & Serializable) (root, query, builder) -> {
            query.where(
                    builder.equal(root.get(ServiceResourcesetRel_.servicePackageId), servicePackageId),
                    builder.equal(root.get(ServiceResourcesetRel_.resourcesetId), resourcesetId)
            );
            return query.getRestriction();
        });
        if (list.isEmpty()) {
            ServiceResourcesetRel serviceResourcesetRel = new ServiceResourcesetRel();
            serviceResourcesetRel.setServicePackageId(servicePackageId);
            serviceResourcesetRel.setResourcesetId(resourcesetId);
            serviceResourcesetRel.setCreaterName(operateUserName);
            serviceResourcesetRelDao.saveAndFlush(serviceResourcesetRel);
            return false;
        }
        return true;
    }

    /**
     * A blank tax number leaves the query unchanged and returns true. A known one replaces
     * query.companyId with the company found by tax number. An unknown one returns false, so
     * callers should skip the query.
     */
    private boolean checkTaxNum(ServicePackageModel.Request.Query query) {
        if (StringUtils.isNotBlank(query.getTaxNum())) {
            Optional<Long> companyIdOptional = companyDao.findIdByTaxNum(query.getTaxNum());
            if (!companyIdOptional.isPresent()) {
                return false;
            }
            query.setCompanyId(companyIdOptional.get());
        }
        return true;
    }

    /**
     * Thin delegates to the extended DAO; paging and filtering are entirely the DAO's.
     */
    public Page<ServicePackageResourceSetDTO> pagingByResourceSet(Pageable pageable, ServicePackageQueryBo queryBo) {
        return servicePackageExtendDao.pagingByResourceSet(pageable, queryBo);
    }

    public Page<ServicePackageDTO> pagingBy(Pageable pageable, ServicePackageQueryBo queryBo) {
        return servicePackageExtendDao.pagingBy(pageable, queryBo);
    }

    /**
     * Each level is queried with the keys of the level above. If any level comes back empty, the
     * whole result is empty, so packages whose resourcesets have no resources give no tree at all.
     */
    public List<TreeNode> tree(Long tenantId, ServicePackageModel.Request.Query query) {
        List<TreeNode> packageNodes = servicePackageDao.treePackageNodeList(tenantId, query);
        if (CollectionUtils.isEmpty(packageNodes)) {
            return Collections.emptyList();
        }
        // Level queries use the numeric getKey, while nesting below relies on the string getId and
        // getParentKey.
        List<Long> packageIds = packageNodes.stream().map(TreeNode::getKey).collect(Collectors.toList());

        List<TreeNode> resourcesetNodes = servicePackageDao.treeResourcesetNodeList(packageIds);
        if (CollectionUtils.isEmpty(resourcesetNodes)) {
            return Collections.emptyList();
        }
        Set<Long> resourcesetIds = resourcesetNodes.stream().map(TreeNode::getKey).collect(Collectors.toSet());

        List<TreeNode> resourceNodes = servicePackageDao.treeResourceNodeList(resourcesetIds);
        if (CollectionUtils.isEmpty(resourceNodes)) {
            return Collections.emptyList();
        }
        // The list is presized to the exact total, since all three levels are copied in before
        // nesting.
        int treeNodeSize = packageNodes.size() + resourcesetNodes.size() + resourceNodes.size();
        List<TreeNode> treeNodes = new ArrayList<>(treeNodeSize);
        treeNodes.addAll(packageNodes);
        treeNodes.addAll(resourcesetNodes);
        treeNodes.addAll(resourceNodes);
        // Nodes whose parent key equals "PG_0" become the top level, and they start with an empty
        // path.
        treeNodes = markResourceTreeRecursiveCall(treeNodes, "PG_0", "");
        return treeNodes;
    }

    /**
     * Each call scans the whole flat list for nodes whose parentKey equals parentKey. RESOURCE
     * nodes are treated as leaves; any other node recurses with its own id as the new parent, so
     * parent links must not form a cycle or the recursion never ends. Nodes unreachable from the
     * starting key are left out of the result.
     */
    public List<TreeNode> markResourceTreeRecursiveCall(List<TreeNode> treeNodes, String parentKey, String parentPath) {
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Collections.emptyList();
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (TreeNode treeNode : treeNodes) {
            if (parentKey.equals(treeNode.getParentKey())) {
                if ("RESOURCE".equals(treeNode.getType())) {
                    // With an empty starting path, a node with id "a" gets path "||a" and its
                    // child "b" gets "||a||b", because Joiner skips only null, not an empty
                    // string.
                    String targetPath = setResourcePath(parentPath, treeNode.getId());
                    treeNode.setPath(targetPath);
                    nodes.add(treeNode);
                } else {
                    String targetPath = setResourcePath(parentPath, treeNode.getId());
                    List<TreeNode> children = markResourceTreeRecursiveCall(treeNodes, treeNode.getId(), targetPath);
                    treeNode.setChildren(children);
                    treeNode.setPath(targetPath);
                    // allMatch on an empty list is true, so a non-resource node with no children
                    // reports hasPermission as true.
                    boolean hasPermission = children.stream().allMatch(TreeNode::isHasPermission);
                    treeNode.setHasPermission(hasPermission);
                    // 没有子节点的服务包不返回
                    if ("SERVICE_PACKAGE".equals(treeNode.getType()) && (CollectionUtils.isEmpty(children))) {
                        continue;
                    }
                    nodes.add(treeNode);
                }
            }
        }
        // 节点排序
        nodes.sort(Comparator.comparing(TreeNode::getId));
        return nodes;
    }

    /**
     * A null path yields just the id; any other path, even an empty one, is joined to the id with
     * "||".
     */
    private String setResourcePath(String path, String id) {
        return Joiner.on("||").skipNulls().join(path, id);
    }

    /**
     * No match gives empty and one match is returned. More than one match throws
     * IllegalArgumentException instead of picking one.
     */
    public Optional<ServicePackage> findByServicePackageCode(String servicePackageCode) {
        List<ServicePackage> servicePackageList = servicePackageDao.findByServicePackageCode(servicePackageCode);
        if (CollectionUtils.isEmpty(servicePackageList)) {
            return Optional.empty();
        } else if (servicePackageList.size() > 1) {
            throw new IllegalArgumentException("【" + servicePackageCode + "】产品服务包数据存在不唯一记录");
        } else {
            return Optional.of(servicePackageList.get(0));
        }
    }

    /**
     * The tenant id is validated before the empty check, so a null or non-positive tenant throws
     * even when companyIds is empty.
     */
    public Set<Long> listPackageIdsByTenantIdAndCompanyIds(Long tenantId, Set<Long> companyIds) {
        Assert.isTrue(tenantId != null && tenantId > 0, "租户id不能为空或不大于0");
        if (CollectionUtils.isEmpty(companyIds)) {
            return Collections.emptySet();
        }
        CompanyServiceRelModel.Request.Query companyServiceRelQuery = CompanyServiceRelModel.Request.Query.builder()
                .tenantId(tenantId)
                .status(1)
                .companyIds(companyIds)
                .attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
                .build();
        // Only enabled relations count, and only servicePackageId is fetched; null ids are dropped
        // and duplicates across companies collapse in the set.
        List<CompanyServiceRel> rels = companyServiceRelDao.findAttributes(companyServiceRelQuery, Sort.unsorted());
        return rels.stream().map(CompanyServiceRel::getServicePackageId).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Only ids currently bound to the package that are missing from the input are checked. For
     * example, bound {1,2} and input {2,3} checks only {1}. In the result, true means at least one
     * role still uses the resourceset. Ids the query does not return are absent from the map, and
     * a repeated id keeps its first entry.
     */
    public Map<Long, Boolean> validResourcesetsBound(long packageId, Set<Long> resourcesetIdSet) {
        List<Long> existRresourcesetIds = serviceResourcesetRelDao.findResourcesetIdsByServicePackageIds(Stream.of(packageId).collect(Collectors.toList()));
        // When every bound id appears in the input, the set passed to the role query is empty.
        Set<Long> deletingResourcesetIds = existRresourcesetIds.stream().filter(id -> resourcesetIdSet.stream().noneMatch(id::equals)).collect(Collectors.toSet());
        // Each row is expected to hold BigInteger values under "resourcesetId" and "cnt"; any
        // other numeric type makes the casts below throw ClassCastException.
        List<Map<String, Object>> pairs = roleResourcesetRelDao.countResourcesetsWereBoundByRole(packageId, deletingResourcesetIds);
        Map<Long, Boolean> validation = pairs.stream().collect(
                Collectors.toMap(
                        pair -> ((BigInteger) pair.get("resourcesetId")).longValue(),
                        pair -> ((BigInteger) pair.get("cnt")).longValue() > 0,
                        (oldKey, newKey) -> oldKey
                ));
        return validation;
    }

    /**
     * Unlike tree, these three methods return one raw level each, with no nesting, paths or
     * permission marking applied.
     */
    public List<TreeNode> treeTenantPackageNodeList(Long tenantId) {
        List<TreeNode> packageNodes = servicePackageDao.treeTenantPackageNodeList(tenantId);
        return packageNodes;
    }

    public List<TreeNode> treeResourcesetNodeList(List<Long> packageIds) {
        List<TreeNode> resourcesetNodes = servicePackageDao.treeResourcesetNodeList(packageIds);
        return resourcesetNodes;
    }

    public List<TreeNode> treeResourceNodeList(Set<Long> resourcesetIds) {
        List<TreeNode> resourceNodes = servicePackageDao.treeResourceNodeList(resourcesetIds);
        return resourceNodes;
    }
}
