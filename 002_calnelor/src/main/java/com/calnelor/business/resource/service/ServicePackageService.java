/*
 * Manages service packages and their links to resource sets, companies and roles through injected
 * DAOs, with no other shared state. Paging and listing first resolve an optional tax number into a
 * company id on the query, then fetch packages and attach resource sets when asked. Create and
 * update save the package and then reconcile its resource set bindings, optionally deleting the
 * ones the request leaves out. Deletion is refused for enabled or company-bound packages. The tree
 * view loads package, resource set and resource nodes in that order, each step keyed by the
 * previous step's ids, then links them into a nested tree by parent key.
 */
package com.calnelor.business.resource.service;

import com.google.common.base.Joiner;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.bo.ServicePackageQueryBo;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.ServicePackageExtendDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.domain.TreeNode;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.dto.resource.ServicePackageResourceSetDTO;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.ServiceResourcesetRel_;
import com.calnelor.query.ServicePackageQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
 * 服务包
 */
@Service
public class ServicePackageService {

    /**
     * Written to only by bindResourceSets and deleteById.
     */
    private static final Logger logger = LoggerFactory.getLogger(ServicePackageService.class);
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final ServicePackageDao servicePackageDao;
    private final ResourcesetDao resourcesetDao;
    private final CompanyServiceRelDao companyServiceRelDao;
    private final ResourcesetService resourcesetService;
    private final ServicePackageExtendDao servicePackageExtendDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    private final CompanyDao companyDao;

    /**
     * All eight collaborators come in through this constructor and are held in final fields.
     */
    public ServicePackageService(ServicePackageDao servicePackageDao, ServiceResourcesetRelDao serviceResourcesetRelDao
            , ResourcesetDao resourcesetDao
            , CompanyServiceRelDao companyServiceRelDao
            , ResourcesetService resourcesetService
            , ServicePackageExtendDao servicePackageExtendDao, RoleResourcesetRelDao roleResourcesetRelDao, CompanyDao companyDao) {
        this.servicePackageDao = servicePackageDao;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.resourcesetDao = resourcesetDao;
        this.companyServiceRelDao = companyServiceRelDao;
        this.resourcesetService = resourcesetService;
        this.servicePackageExtendDao = servicePackageExtendDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
        this.companyDao = companyDao;
    }

    /**
     * checkTaxNum may write a company id into the caller's query; a tax number with no matching
     * company gives an empty page without any package query.
     */
    public Page<ServicePackage> page(ServicePackageModel.Request.Query query, Pageable pageable) {
        if (!checkTaxNum(query)) {
            return Page.empty(pageable);
        }
        Page<ServicePackage> page;
        if (query.isTupleSelection()) {
            page = servicePackageDao.findAttributes(query, pageable);
        } else {
            Specification<ServicePackage> specification = ServicePackageQueryHelper.querySpecification(query);
            page = servicePackageDao.findAll(specification, pageable);
        }
        for (ServicePackage servicePackage : page) {
            // A null flag counts as true, so resource sets are loaded by default, filtered by the
            // query status, with one lookup per package on the page.
            boolean withResourceSet = query.getWithResourceSet() == null || query.getWithResourceSet();
            if (withResourceSet) {
                List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackage.getServicePackageId(), query.getStatus());
                servicePackage.setResourcesets(new HashSet<>(resourcesets));
            }
        }
        // When withExtendParams asks for resource sets, this replaces sets loaded above with the
        // status-1 sets for any package that has some.
        fillServicePackageExtensions(query, page);
        return page;
    }

    /**
     * The tenant id is written into the caller's query object, so it overrides whatever tenant the
     * query carried.
     */
    public Page<ServicePackage> page(long tenantId, ServicePackageModel.Request.Query query, Pageable pageable) {
        query.setTenantId(tenantId);
        return page(query, pageable);
    }

    public List<ServicePackage> list(Specification<ServicePackage> specification, Sort sort) {
        return servicePackageDao.findAll(specification, sort);
    }

    /**
     * Unlike page, this skips the tax number check and never loads resource sets unless
     * withExtendParams asks for them.
     */
    public List<ServicePackage> list(ServicePackageModel.Request.Query query, Sort sort) {
        List<ServicePackage> list = servicePackageDao.findAttributes(query, sort);
        fillServicePackageExtensions(query, list);
        return list;
    }

    /**
     * Returns early on a null or empty iterable, so callers may pass an empty page or list.
     */
    private void fillServicePackageExtensions(ServicePackageModel.Request.Query query, Iterable<ServicePackage> servicePackages) {
        if (servicePackages == null || !servicePackages.iterator().hasNext()) {
            return;
        }
        boolean needResourcesets = false;
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            // Tokens are not trimmed, so "a, resourcesets" yields " resourcesets", which does not
            // match; the match itself ignores case.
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
                // Status is fixed at 1 here, and a package with no sets keeps whatever
                // resourcesets value it already had.
                List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackage.getServicePackageId(), 1);
                if (resourcesets != null && !resourcesets.isEmpty()) {
                    servicePackage.setResourcesets(new HashSet<>(resourcesets));
                }
            }
        }

    }

    /**
     * Both findOne and count build their filter with queryOneSpecification, so they match the same
     * rows for a given query.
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
     * saveAndFlush runs before binding so the package's id is set when the binding rows are built;
     * any exception rolls back both steps.
     */
    @Transactional(rollbackFor = Exception.class)
    public ServicePackage create(ServicePackageModel.Request.Save model) {
        ServicePackage entity = new ServicePackage();

        BeanUtils.copyProperties(model, entity);

        entity = servicePackageDao.saveAndFlush(entity);

        if (model.getBindResourceSets() != null) {
            bindResourceSets(entity, model.getBindResourceSets());
        }
        return entity;
    }

    /**
     * findById throws IllegalArgumentException when the id is unknown, so nothing is copied or
     * saved in that case.
     */
    @Transactional(rollbackFor = Exception.class)
    public ServicePackage update(long servicePackageId, ServicePackageModel.Request.Save model) {
        ServicePackage existEntity = findById(servicePackageId);

        // Blank code and name become null before the copy, so an empty or whitespace string is
        // never copied as is.
        if (StringUtils.isBlank(model.getServicePackageCode())) {
            model.setServicePackageCode(null);
        }
        if (StringUtils.isBlank(model.getServicePackageName())) {
            model.setServicePackageName(null);
        }
        BeanUtils.copyProperties(model, existEntity);

        existEntity = servicePackageDao.saveAndFlush(existEntity);

        if (model.getBindResourceSets() != null) {
            bindResourceSets(existEntity, model.getBindResourceSets());
        }
        return existEntity;
    }

    /**
     * 解绑
     *
     * @param servicePackageId 服务包ID
     * @param resourceSetId    功能ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void unBindResourceSets(Long servicePackageId, Long resourceSetId) {
        // If no row links the two ids, this throws; otherwise only the first matching row is
        // deleted.
        List<ServiceResourcesetRel> rels = serviceResourcesetRelDao.findByServicePackageIdAndResourcesetId(servicePackageId, resourceSetId);
        if (CollectionUtils.isEmpty(rels)) {
            throw new IllegalArgumentException("服务包与功能未绑定");
        }

        try {
            serviceResourcesetRelDao.delete(rels.get(0));

        } catch (RuntimeException e) {
            // Any runtime failure from the delete is reported as IllegalArgumentException, and the
            // original exception is not attached.
            throw new IllegalArgumentException("解绑数据失败");
        }
    }


    /**
     * 为服务包绑定权限相关的接口
     *
     * @param servicePackage   服务包
     * @param bindResourceSets 绑定关系
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(ServicePackage servicePackage, ServicePackageModel.Request.BindResourceSets bindResourceSets) {
        // A null request or a null id list returns before any reads, so existing bindings stay
        // untouched even when overwrite is set.
        if (bindResourceSets == null) {
            return;
        }
        List<Long> bindResourcesetIds = bindResourceSets.getResourcesetIds();
        if (bindResourcesetIds == null) {
            return;
        }
        logger.info("bindResourcesetIds = " + bindResourcesetIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        // Existing bindings are read once, before inserts, and that same snapshot decides both
        // what to insert and what to delete.
        List<ServiceResourcesetRel> rels = serviceResourcesetRelDao.findByServicePackageId(servicePackage.getServicePackageId());
        logger.info("exist sericepackage-resourceset-rels.size = " + rels.size());
        // Null ids, ids already bound and ids with no stored resource set are skipped silently.
        // The existing list is read once; a repeated id in the request produces one row.
        List<ServiceResourcesetRel> insertingRels = bindResourcesetIds.stream().filter(Objects::nonNull).distinct()
                .filter(resourcesetId -> rels.stream().map(ServiceResourcesetRel::getResourcesetId).noneMatch(resourcesetDtoId -> resourcesetDtoId.equals(resourcesetId)))
                .map(resourcesetId -> {
                    Optional<Resourceset> resourceOptional = resourcesetDao.findById(resourcesetId);
                    if (resourceOptional.isPresent()) {
                        ServiceResourcesetRel rel = new ServiceResourcesetRel();
                        rel.setResourcesetId(resourcesetId);
                        rel.setServicePackageId(servicePackage.getServicePackageId());
                        return rel;
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toList());
        // New rows are saved before any deletion, within the same transaction.
        bindResourceSets(insertingRels);
        // With overwrite, existing bindings whose id is absent from the request are deleted.
        // Example: bound {1,2}, request {2,3} inserts 3 if it exists and deletes 1. An empty id
        // list with overwrite deletes every binding.
        if (bindResourceSets.isOverwrite()) {
            rels.stream()
                    .filter(rel -> !bindResourcesetIds.contains(rel.getResourcesetId()))
                    .forEach(rel -> {
                        logger.info("deleting Service-Resourceset-Rel record, {}", rel);
                        try {
                            serviceResourcesetRelDao.deleteById(rel.getId());

                        } catch (Exception e) {
                            // A failed delete is logged and skipped, so the remaining deletions
                            // still run.
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    /**
     * 逐条保存服务包与功能的绑定关系
     *
     * @param rels 绑定关系
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Collection<ServiceResourcesetRel> rels) {
        // A null or empty collection does nothing; each row is saved and flushed on its own.
        if (!CollectionUtils.isEmpty(rels)) {
            rels.forEach(serviceResourcesetRelDao::saveAndFlush);
        }
    }

    public ServicePackage findById(long servicePackageId) {
        ServicePackage servicePackage = servicePackageDao.findById(servicePackageId).orElseThrow(() -> new IllegalArgumentException("未找到实体"));
        if (servicePackage != null) {
            // A null status loads sets of every status; null entries are dropped and duplicates
            // collapse in the set.
            List<Resourceset> resourcesets = resourcesetService.listByServicePackageId(servicePackageId, null);

            servicePackage.setResourcesets(resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
        }
        return servicePackage;
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long servicePackageId) {
        // Looked up by a specification on servicePackageId; an unknown id throws before any check
        // or delete.
        Optional<ServicePackage> optionalServicePackage = servicePackageDao.findOne((Specification<ServicePackage> & Serializable) (root, query, builder) -> builder.equal(root.get("servicePackageId"), servicePackageId));
        if (!optionalServicePackage.isPresent()) {
            throw new IllegalArgumentException("错误的服务包id");
        }
        ServicePackage servicePackage = optionalServicePackage.get();
        // Status 1 blocks deletion; a null or any other status lets the next check run.
        if (servicePackage.getStatus() != null && servicePackage.getStatus() == 1) {
            throw new IllegalArgumentException("禁用的服务包才可以被删除");
        }
        // Any company binding, counted regardless of its status, blocks deletion.
        long count = companyServiceRelDao.countByServicePackageId(servicePackageId);
        if (count > 0) {
            throw new IllegalArgumentException("该服务包已经绑定过公司服务包不能删除");
        }
        // Failures in these deletes are logged and rethrown.
        try {
            // Deletes run package first, then its resource set links, then any company links;
            // rethrowing keeps the transaction rolling back on failure.
            servicePackageDao.deleteById(servicePackageId);
            serviceResourcesetRelDao.deleteByPackageId(servicePackageId);
            List<CompanyServiceRel> rels = companyServiceRelDao.findByServicePackageIdEquals(servicePackageId);
            if (!rels.isEmpty()) {
                companyServiceRelDao.deleteAllInBatch(rels);
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            throw e;
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long servicePackageId, int status) {
        // Any int is accepted as the new status; only an unknown id is rejected.
        Optional<ServicePackage> optionalServicePackage = servicePackageDao.findById(servicePackageId);
        if (!optionalServicePackage.isPresent()) {
            throw new IllegalArgumentException("错误的服务包id");
        }
        ServicePackage servicePackage = optionalServicePackage.get();
        servicePackage.setStatus(status);
        servicePackageDao.saveAndFlush(servicePackage);
    }


    /**
     * 服务包 功能绑定关系
     *
     * @param servicePackageId
     * @param resourcesetId
     * @param operateUserName
     * @return
     */
    public boolean saveResourcesetRel(Long servicePackageId, Long resourcesetId, String operateUserName) {
        // The specification sets its predicates on the query itself and returns the resulting
        // restriction, matching rows on both ids.
        List<ServiceResourcesetRel> list = serviceResourcesetRelDao.findAll((Specification<ServiceResourcesetRel> & Serializable) (root, query, builder) -> {
            query.where(builder.equal(root.get(ServiceResourcesetRel_.servicePackageId), servicePackageId),
                    builder.equal(root.get(ServiceResourcesetRel_.resourcesetId), resourcesetId));
            return query.getRestriction();
        });
        // Returns false when it had to create the link, and true when the link already existed and
        // nothing was written.
        if (list.isEmpty()) {
            ServiceResourcesetRel serviceResourcesetRel = new ServiceResourcesetRel();
            serviceResourcesetRel.setServicePackageId(servicePackageId);
            serviceResourcesetRel.setResourcesetId(resourcesetId);
            serviceResourcesetRel.setCreateUserName(operateUserName);
            // The operator name is stored as the creator of the new link row.
            serviceResourcesetRelDao.saveAndFlush(serviceResourcesetRel);
            return false;
        }
        return true;
    }

    /**
     * A blank tax number returns true and leaves the query alone; a known one sets companyId and
     * returns true; an unknown one returns false.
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
     * 服务包与资源一览画面
     *
     * @param pageable
     * @param queryBo
     * @return
     */
    public Page<ServicePackageResourceSetDTO> pagingByResourceSet(Pageable pageable, ServicePackageQueryBo queryBo) {
        // Delegates the whole query, paging included, to the extend DAO.
        return servicePackageExtendDao.pagingByResourceSet(pageable, queryBo);
    }

    /**
     * 服务包一览画面
     *
     * @param pageable
     * @param queryBo
     * @return
     */
    public Page<ServicePackageDTO> pagingBy(Pageable pageable, ServicePackageQueryBo queryBo) {
        // Same delegation as pagingByResourceSet, returning package rows instead of
        // package-resource pairs.
        return servicePackageExtendDao.pagingBy(pageable, queryBo);
    }

    /**
     * 服务包管理树结构
     *
     * @param tenantId
     * @param query
     * @return
     */
    public List<TreeNode> tree(Long tenantId, ServicePackageModel.Request.Query query) {
        // 查询服务包列表
        List<TreeNode> packageNodes = servicePackageDao.treePackageNodeList(tenantId, query);

        // An empty result at any of the three levels returns an empty list, so no partial tree is
        // ever returned.
        if (CollectionUtils.isEmpty(packageNodes)) {
            return Collections.emptyList();
        }

        // Package keys feed the resource set query, and resource set keys feed the resource query.
        List<Long> packageIds = packageNodes.stream().map(TreeNode::getKey).collect(Collectors.toList());

        // 查询资源集列表
        List<TreeNode> resourcesetNodes = servicePackageDao.treeResourcesetNodeList(packageIds);

        if (CollectionUtils.isEmpty(resourcesetNodes)) {
            return Collections.emptyList();
        }

        // A set, so a resource set linked to several packages is queried once.
        Set<Long> resourcesetIds = resourcesetNodes.stream().map(TreeNode::getKey).collect(Collectors.toSet());

        // 查询资源列表
        List<TreeNode> resourceNodes = servicePackageDao.treeResourceNodeList(resourcesetIds);

        if (CollectionUtils.isEmpty(resourceNodes)) {
            return Collections.emptyList();
        }

        // All three levels go into one flat list, which the marking call then nests under root
        // parent key "PG_0", starting from an empty path.
        int treeNodeSize = packageNodes.size() + resourcesetNodes.size() + resourceNodes.size();
        List<TreeNode> treeNodes = new ArrayList<>(treeNodeSize);
        treeNodes.addAll(packageNodes);
        treeNodes.addAll(resourcesetNodes);
        treeNodes.addAll(resourceNodes);

        //重新保存父子节点关系
        treeNodes = markResourceTreeRecursiveCall(treeNodes, "PG_0", "");

        return treeNodes;
    }

    /**
     * 资源目录树标记
     *
     * @param treeNodes
     * @param parentKey
     * @param parentPath
     * @return
     */
    public List<TreeNode> markResourceTreeRecursiveCall(List<TreeNode> treeNodes, String parentKey, String parentPath) {
        // Each call scans the whole flat list for nodes whose parentKey equals the given key, so
        // every level of the tree costs a full pass.
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Collections.emptyList();
        }

        // The nodes collected here are sorted by id as strings before return, so "10" sorts before
        // "9".
        List<TreeNode> nodes = new ArrayList<>();

        for (TreeNode treeNode : treeNodes) {
            if (parentKey.equals(treeNode.getParentKey())) {
                String targetPath;
                // RESOURCE nodes are leaves: they get a path but no children, and keep their own
                // hasPermission.
                if ("RESOURCE".equals(treeNode.getType())) {
                    targetPath = setResourcePath(parentPath, treeNode.getId());
                    treeNode.setPath(targetPath);
                    nodes.add(treeNode);
                } else {
                    targetPath = setResourcePath(parentPath, treeNode.getId());
                    // A non-resource node's id becomes the parent key for the next level, and its
                    // path becomes the parent path.
                    List<TreeNode> children = markResourceTreeRecursiveCall(treeNodes, treeNode.getId(), targetPath);
                    treeNode.setChildren(children);
                    //设置权限路径
                    treeNode.setPath(targetPath);
                    //设置hasPermission
                    boolean hasPermission = children.stream().allMatch(TreeNode::isHasPermission);
                    // allMatch on an empty list is true, so a node with no children is marked as
                    // having permission.
                    treeNode.setHasPermission(hasPermission);

                    // 当node为ServicePackage且子节点为空时 去掉这种节点
                    if ("SERVICE_PACKAGE".equals(treeNode.getType())
                            && CollectionUtils.isEmpty(children)) {
                        // Only SERVICE_PACKAGE nodes without children are dropped; resource set
                        // nodes with no resources are kept.
                        continue;
                    }
                    nodes.add(treeNode);
                }
            }
        }
        // 直接对当层treeNode排序
        nodes.sort(Comparator.comparing(TreeNode::getId));
        return nodes;
    }

    /**
     * 补充path属性设置
     *
     * @param path 当前路径
     * @param id   节点id
     * @return java.lang.String
     */
    private String setResourcePath(String path, String id) {
        // Only null parts are skipped, not empty ones: path "" and id "a" give "||a", and a child
        // "b" then gives "||a||b".
        return Joiner.on("||").skipNulls().join(path, id);
    }

    /**
     * 根据产品服务包代码查询
     *
     * @param servicePackageCode 产品服务包代码
     * @return 匹配到的产品服务包信息
     */
    public Optional<ServicePackage> findByServicePackageCode(String servicePackageCode) {
        // No match gives an empty Optional, exactly one gives that package, and more than one
        // throws.
        List<ServicePackage> servicePackageList = servicePackageDao.findByServicePackageCode(servicePackageCode);
        if (CollectionUtils.isEmpty(servicePackageList)) {
            return Optional.empty();
        } else if (servicePackageList.size() > 1) {
            throw new IllegalArgumentException("【"+servicePackageCode+"】产品服务包数据存在不唯一记录");
        } else {
            return Optional.of(servicePackageList.get(0));
        }
    }

    /**
     * 用租户id和公司id列表, 查询绑定的产品包id列表
     */
    public Set<Long> listPackageIdsByTenantIdAndCompanyIds(Long tenantId, Set<Long> companyIds) {
        // Assert throws IllegalArgumentException for a null or non-positive tenant; a null or
        // empty company set returns an empty set without a query.
        Assert.isTrue(tenantId != null && tenantId > 0L, "租户id不能为空或不大于0");
        if (CollectionUtils.isEmpty(companyIds)) {
            return Collections.emptySet();
        }

        CompanyServiceRelModel.Request.Query companyServiceRelQuery = CompanyServiceRelModel.Request.Query.builder()
                .tenantId(tenantId)
                .status(1)
                .companyIds(companyIds)
                .attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
                .build();

        // Only status-1 links are read, and only their servicePackageId column is loaded; null ids
        // are dropped and repeats collapse.
        List<CompanyServiceRel> rels = companyServiceRelDao.findAttributes(companyServiceRelQuery, Sort.unsorted());
        return rels.stream()
                .map(CompanyServiceRel::getServicePackageId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Groups each link's package under its company id, keeping the links' order within each
     * company's list.
     */
    private Map<Long, List<ServicePackage>> listToMap(List<CompanyServiceRel> rels) {
        Map<Long, List<ServicePackage>> companyPackagesMap = new HashMap<>();
        for (CompanyServiceRel rel : rels) {
            List<ServicePackage> companyPackages = companyPackagesMap.getOrDefault(rel.getCompanyId(), new ArrayList<>());
            companyPackages.add(rel.getServicePackage());
            companyPackagesMap.put(rel.getCompanyId(), companyPackages);
        }
        return companyPackagesMap;
    }

    /**
     * 校验服务包变更涉及的功能是否被角色占用
     *
     * @param packageId
     * @param resourcesetIdSet
     * @return key resourcesetId, value 是否被角色绑定
     */
    public Map<Long, Boolean> validResourcesetsBound(long packageId, Set<Long> resourcesetIdSet) {
        // Ids bound now to this one package, fetched through the multi-package query with a
        // single-element list.
        List<Long> existRresourcesetIds = serviceResourcesetRelDao.findResourcesetIdsByServicePackageIds(Stream.of(packageId).collect(Collectors.toList()));
        // Keeps only the ids currently bound to this package that are missing from the request.
        // Example: bound {1,2} and requested {2,3} leaves {1}.
        Set<Long> deletingResourcesetIds = existRresourcesetIds.stream().filter(id -> !resourcesetIdSet.contains(id)).collect(Collectors.toSet());
        // Each row is read as a map whose resourcesetId and cnt values are cast to BigInteger.
        List<Map<String, Object>> pairs = roleResourcesetRelDao.countResourcesetsWereBoundByRole(packageId, deletingResourcesetIds);
        // Only ids returned by the role query appear as keys; toMap throws IllegalStateException
        // if the same resourcesetId comes back twice.
        Map<Long, Boolean> validation = pairs.stream()
                .collect(Collectors.toMap(
                        pair -> ((BigInteger) pair.get("resourcesetId")).longValue()
                        ,
                        pair -> ((BigInteger) pair.get("cnt")).longValue() > 0)
                );
        return validation;
    }

    /**
     * 服务包管理--树结构
     * @param tenantId
     * @return
     */
    public List<TreeNode> treeTenantPackageNodeList(Long tenantId) {
        // Runs the tenant package query directly, without the resource set and resource steps of
        // tree.
        List<TreeNode> packageNodes = servicePackageDao.treeTenantPackageNodeList(tenantId);
        return packageNodes;
    }

    /**
     * 服务包管理--树结构查询资源集
     * @param packageIds
     * @return
     */
    public List<TreeNode> treeResourcesetNodeList(List<Long> packageIds) {
        // The same resource set query that tree runs, exposed for callers that build the tree
        // themselves.
        List<TreeNode> resourcesetNodes = servicePackageDao.treeResourcesetNodeList(packageIds);
        return resourcesetNodes;
    }

    /**
     * 服务包管理--树结构查询资源
     * @param resourcesetIds
     * @return
     */
    public List<TreeNode> treeResourceNodeList(Set<Long> resourcesetIds) {
        // The same resource query that tree runs, taking the resource set ids from the previous
        // step.
        List<TreeNode> resourceNodes = servicePackageDao.treeResourceNodeList(resourcesetIds);
        return resourceNodes;
    }
}
