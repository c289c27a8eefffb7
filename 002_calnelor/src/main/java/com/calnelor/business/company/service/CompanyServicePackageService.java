/*
 * Manages the links between companies and service packages inside a tenant, stored as
 * CompanyServiceRel rows, and announces changes through CompanyServicePackagePubService. The bind
 * flows check the tenant, the companies and the packages, insert the missing relation rows and,
 * when asked, remove rows not named in the request. They then build messages tagged "I" for
 * inserted rows and "D" for removed rows, using maps of packages and companies keyed by id, and
 * send them with the tenant copied into a response model. A migration path creates or reuses a
 * per-tenant package from resource sets and binds it to the tenant's companies. Export and history
 * methods read relations back and join in tenant, company, package and app details.
 */
package com.calnelor.business.company.service;

import com.google.common.collect.Sets;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.CompnayResourceSetModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.business.audit.AuditService;
import com.calnelor.business.excel.company.CompanyPackageDTO;
import com.calnelor.business.messagebus.CompanyServicePackagePubService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.impl.BatchServiceDaoImpl;
import com.calnelor.domain.company.CompanyPackageExportDto;
import com.calnelor.domain.company.CompanyServicePackageAuditDto;
import com.calnelor.entity.App;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.CompanyServiceRel_;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.Tenant;
import com.calnelor.query.CompanyQueryHelper;
import com.calnelor.query.CompanyServiceRelQueryHelper;
import com.calnelor.query.TenantQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state beyond its injected collaborators. Each public write method is transactional with
 * rollback on any Exception, so an exception thrown after rows are saved or deleted undoes them.
 */
@Service
public class CompanyServicePackageService {

    private static final Logger logger = LoggerFactory.getLogger(CompanyServicePackageService.class);

    private final CompanyServiceRelDao companyServiceRelDao;

    private final ServicePackageDao servicePackageDao;

    private final OrgStructDao orgStructDao;

    private final CompanyService companyService;

    /**
     * Used only by the migration path, to remove a package's resource-set links and to insert the
     * new links in one batch.
     */
    private final BatchServiceDaoImpl batchServiceDaoImpl;

    /**
     * Every publishing path calls buildCompanyServiceMessage first, then sendMessage with the
     * built list.
     */
    private final CompanyServicePackagePubService companyServicePackagePubService;

    private final TenantDao tenantDao;

    private final CompanyDao companyDao;

    private final AuditService auditService;

    public CompanyServicePackageService(
            CompanyServiceRelDao companyServiceRelDao,
            ServicePackageDao servicePackageDao,
            OrgStructDao orgStructDao, CompanyService companyService, BatchServiceDaoImpl batchServiceDaoImpl,
            CompanyServicePackagePubService companyServicePackagePubService, TenantDao tenantDao, CompanyDao companyDao, AuditService auditService) {
        this.companyServiceRelDao = companyServiceRelDao;
        this.servicePackageDao = servicePackageDao;
        this.orgStructDao = orgStructDao;
        this.companyService = companyService;
        this.batchServiceDaoImpl = batchServiceDaoImpl;
        this.companyServicePackagePubService = companyServicePackagePubService;
        this.tenantDao = tenantDao;
        this.companyDao = companyDao;
        this.auditService = auditService;
    }

    /**
     * Resolves the company from a tax number, then hands the actual binding to
     * CompanyService.bindPackages. The tenant id is passed through without being checked here.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindCompanyAndPackage(Long tenantId, CompanyModel.Request.BindTaxNumAndPackage bindPackage) {
        // A blank tax number is rejected before any lookup, so the company query never runs with
        // an empty filter.
        if (StringUtils.isBlank(bindPackage.getTaxNum())) {
            throw new IllegalArgumentException("税号不能为空");
        }
        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setTaxNum(bindPackage.getTaxNum());
        // The query is unsorted, so when several companies share the tax number, which one is used
        // depends on the order the store returns.
        List<Company> companies = companyService.list(query, Sort.unsorted());
        if (CollectionUtils.isEmpty(companies)) {
            throw new IllegalArgumentException("公司税号(" + bindPackage.getTaxNum() + ")不存在");
        }
        // Takes the first non-null company id. A result whose ids are all null fails with this
        // separate message rather than the "does not exist" one.
        Long companyId = companies.stream().map(Company::getCompanyId).filter(Objects::nonNull).findFirst().orElseThrow(() -> new IllegalArgumentException("不存在companyId"));
        companyService.bindPackages(tenantId, companyId ,bindPackage);
    }

    /**
     * Migration entry point. It builds one package from the resource sets of all elements, then
     * binds that package to the tenant's companies. Only the first element's tenant id and app id
     * are used further on. The size comparisons below reject a request in which only some elements
     * lack a value.
     */
    @Transactional(rollbackFor = Exception.class)
    public void createServicePackageAndBindCompanyFromResourceSet(List<CompnayResourceSetModel.Request.CompanyPackageBind> companyPackageBindRequest) {
        List<Long> tenantIds = companyPackageBindRequest.stream().map(CompnayResourceSetModel.Request.CompanyPackageBind::getTenantId).filter(Objects::nonNull).collect(Collectors.toList());
        // Example: three elements, one with a null tenant id, give tenantIds of size 2, which is
        // not 3, so the call throws. An empty request gives an empty list and also throws.
        if (CollectionUtils.isEmpty(tenantIds) || companyPackageBindRequest.size() != tenantIds.size()) {
            throw new IllegalArgumentException("租户id不能为空");
        }
        List<Long> resourcesetIds = companyPackageBindRequest.stream().map(CompnayResourceSetModel.Request.CompanyPackageBind::getResourceSetId).filter(Objects::nonNull).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(resourcesetIds) || companyPackageBindRequest.size() != resourcesetIds.size()) {
            throw new IllegalArgumentException("功能集id不能为空");
        }
        // The package must exist first, because its generated or reused id is written onto every
        // relation created next.
        Long servicePackageId = createServicePackage(companyPackageBindRequest);

        bindServicePackageAndCompany(servicePackageId,companyPackageBindRequest);
    }

    /**
     * Replaces this package's relations in the tenant with one relation per company found through
     * the tenant's org structure. Existing rows for the package are batch-deleted before the
     * insert, so running the migration again does not duplicate them.
     */
    private void bindServicePackageAndCompany(final Long servicePackageId,List<CompnayResourceSetModel.Request.CompanyPackageBind> binds) {
        Long tenantId = binds.get(0).getTenantId();
        List<Company> companies = orgStructDao.findCompaniesByTenantId(tenantId);
        // When the tenant has no companies, the method returns before the delete, so any earlier
        // relations of the package are left as they were.
        if (CollectionUtils.isEmpty(companies)) {
            return ;
        }
        List<CompanyServiceRel> rels = companyServiceRelDao.findByPackageIdAndTenantId(servicePackageId, tenantId);
        companyServiceRelDao.deleteAllInBatch(rels);

        // The lambda parameter is a Company from the org lookup, not a request element; each
        // company yields one relation.
        List<CompanyServiceRel> companyServices = companies.stream().map(bind -> {
            Long companyId = bind.getCompanyId();
            CompanyServiceRel companyServiceRel = new CompanyServiceRel();
            companyServiceRel.setCompanyId(companyId);
            companyServiceRel.setServicePackageId(servicePackageId);
            companyServiceRel.setRemarks("数据迁移自动绑定");
            companyServiceRel.setTenantId(tenantId);
            // Status 1 is the value the export methods in this class show as enabled.
            companyServiceRel.setStatus(1);
            companyServiceRel.setOperateReason("数据迁移自动绑定" + tenantId);
            return companyServiceRel;
        }).collect(Collectors.toList());
        companyServiceRelDao.saveAllAndFlush(companyServices);
    }

    /**
     * 创建服务包，如果存在相同名称的服务包，则先删除该服务包对应的功能集数据，再重新插入
     */
    private Long createServicePackage(List<CompnayResourceSetModel.Request.CompanyPackageBind> companyPackageBinds) {
        // The name is the reuse key. For example, tenant 42 always maps to the same name ending in
        // "-42", so repeated migrations of that tenant find the same package.
        String newPackageName = "迁移默认服务包-" + companyPackageBinds.get(0).getTenantId();

        // 判断当前传进来的租户是否已存在服务包名称相同的服务包
        List<ServicePackage> servicePackages = companyServiceRelDao.findByTenantId(companyPackageBinds.get(0).getTenantId());
        // The tenant's packages are matched by exact name, and the first match is reused.
        Optional<ServicePackage> optionalServicePackage = servicePackages.stream().filter(p -> p.getServicePackageName().equals(newPackageName)).findFirst();

        Long servicePackageId;
        // On reuse, only the package's resource-set links are cleared, so the new request's sets
        // replace them. The package id and its company relations survive.
        if (optionalServicePackage.isPresent()) {
            // 如果存在，则先删除该服务包对应的功能集数据，再重新插入
            ServicePackage servicePackage = optionalServicePackage.get();
            batchServiceDaoImpl.deletePackageRelResourcesetByPackageId(optionalServicePackage.get().getServicePackageId());
            servicePackageId = servicePackage.getServicePackageId();
        } else {
            // 如果不存在，则新增服务包
            ServicePackage servicePackage = new ServicePackage();
            // A new package takes the app id of the first element and starts with status 1.
            servicePackage.setAppId(companyPackageBinds.get(0).getAppId());
            servicePackage.setStatus(1);
            servicePackage.setServicePackageName(newPackageName);
            // saveAndFlush is used so the generated id is available right away for the
            // resource-set links and the relations.
            ServicePackage entity = servicePackageDao.saveAndFlush(servicePackage);
            servicePackageId = entity.getServicePackageId();
        }


        // Always true when reached through the public migration method, because that method
        // rejects an empty request.
        if (CollectionUtils.isNotEmpty(companyPackageBinds)) {
            // One link is built per request element. Repeated resource set ids in the request are
            // not collapsed here.
            List<ServiceResourcesetRel> serviceResourcesetRels =  companyPackageBinds.stream().map(bind -> {
                ServiceResourcesetRel serviceResourcesetRel = new ServiceResourcesetRel();
                serviceResourcesetRel.setResourcesetId(bind.getResourceSetId());
                serviceResourcesetRel.setServicePackageId(servicePackageId);
                return serviceResourcesetRel;
            }).collect(Collectors.toList());
            try {
                batchServiceDaoImpl.saveList(serviceResourcesetRels);
            } catch (Exception e) {
                logger.warn(e.getMessage(),e);
                logger.error("插入数据异常{}", companyPackageBinds.get(0).getTenantId());
                // Logs the tenant id to show which migration failed, then rethrows as unchecked so
                // the surrounding transaction rolls back.
                throw new IllegalStateException(e);
            }
        }
        return servicePackageId;
    }


    /**
     * Sets the same status and reason on every relation of the company in the tenant, saving them
     * one at a time. No change message is sent. When no relations match, nothing happens.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeStatusByTenantIdAndCompanyId(long tenantId, long companyId, int status, String reason) {
        List<CompanyServiceRel> rels = companyServiceRelDao.findByTenantIdEqualsAndCompanyIdEquals(tenantId, companyId);
        rels.forEach(rel -> {
            rel.setStatus(status);
            rel.setOperateReason(reason);
            companyServiceRelDao.saveAndFlush(rel);
        });
    }


    /**
     * Same as the method above, but limited to the listed package ids. Relations of the company
     * with other packages keep their status.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeCompanyServiceStatus(long tenantId, long companyId, List<Long> servicePackageIds, int status, String reason) {
        List<CompanyServiceRel> rels = companyServiceRelDao.findRelsByTenantIdAndCompanyIdAndPackageIds(tenantId, companyId, servicePackageIds);
        rels.forEach(rel -> {
            rel.setStatus(status);
            rel.setOperateReason(reason);
            companyServiceRelDao.saveAndFlush(rel);
        });
    }

    /**
     * Both ids must be positive. Otherwise the specification throws when findAll builds the query;
     * for example, tenant 5 with company 0 throws instead of returning an unfiltered list. The
     * intersection cast makes the lambda Serializable.
     */
    public List<CompanyServiceRel> findList(long tenantId, long companyId) {
        Specification<CompanyServiceRel> specification = (Specification<CompanyServiceRel> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (tenantId > 0 && companyId > 0) {
                predicates.add(builder.equal(root.get(CompanyServiceRel_.tenantId), tenantId));
                predicates.add(builder.equal(root.get(CompanyServiceRel_.companyId), companyId));
            }
            if (predicates.isEmpty()) {
                throw new IllegalArgumentException("缺少查询参数");
            }
            criteriaQuery.where(predicates.toArray(new Predicate[0]));
            return criteriaQuery.getRestriction();
        };
        return companyServiceRelDao.findAll(specification);
    }


    /**
     * Adds the requested packages to each requested company of a tenant. With overwrite, it also
     * removes those companies' relations to packages not in the request. It then publishes one
     * batch of "I" and "D" messages. Every check throws IllegalArgumentException, so nothing
     * already written survives a failure.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindCompanyPackages(CompanyModel.Request.BindCompanyPackages bindCompanyPackages) {
        if (bindCompanyPackages == null) {
            String message = "缺少参数 bindCompanyPackages";
            logger.info(message);
            throw new IllegalArgumentException(message);
        }
        Tenant tenant = tenantDao.findById(bindCompanyPackages.getTenantId()).orElseThrow(() -> new IllegalArgumentException("未查到对应的租户(" + bindCompanyPackages.getTenantId() + ")"));
        CompanyServiceRelModel.Response.TenantModel tenantModel = new CompanyServiceRelModel.Response.TenantModel();
        // The tenant is copied into the message model up front; it is sent only if something
        // changed.
        BeanUtils.copyProperties(tenant, tenantModel);
        List<Long> packageIds = bindCompanyPackages.getPackageIds();
        // Only a null list is rejected. An empty list is accepted, and with overwrite it removes
        // every existing relation of the given companies.
        if (packageIds == null) {
            String message = "packageId是必填字段";
            logger.info(message);
            throw new IllegalArgumentException(message);
        }
        logger.info("packageIds = " + packageIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        // Merges the list with the single companyId. For example, companyIds [3,4] plus companyId
        // 5 gives [3,4,5]. When the request carries a list, the id is appended to that same list.
        List<Long> companyIds = bindCompanyPackages.getCompanyIds() != null ? bindCompanyPackages.getCompanyIds() : new ArrayList<>();
        if (bindCompanyPackages.getCompanyId() != null && bindCompanyPackages.getCompanyId() > 0) {
            companyIds.add(bindCompanyPackages.getCompanyId());
        }

        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setTenantId(tenant.getTenantId());
        query.setCompanyIds(companyIds.toArray(new Long[]{}));
        // The query is limited to the tenant, so ids of companies outside the tenant are not
        // returned and count as unavailable below.
        List<Company> companies = companyDao.findAll(CompanyQueryHelper.querySpecification(query));
        logger.info("companyIds = " + companyIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        if (companies.isEmpty()) {
            String message = "没有有效的companyId";
            logger.info(message);
            throw new IllegalArgumentException(message);
        }
        List<Long> availableCompanyIds = companies.stream().map(Company::getCompanyId).collect(Collectors.toList());
        // Example: requested [3,4,5] and found [3,5] give {4}, and the call fails listing "[4]".
        Set<Long> unavailableCompanyIds = companyIds.stream().filter(companyId -> !availableCompanyIds.contains(companyId)).collect(Collectors.toSet());
        if (!unavailableCompanyIds.isEmpty()) {
            String message = unavailableCompanyIds.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
            message  = message + "不是有效的公司id";
            logger.info(message);
            throw new IllegalArgumentException(message);
        }

        // A duplicate company id keeps the first entity. The map supplies company details to
        // message building.
        Map<Long, Company> companyMap = companies.stream()
             .collect(
                    Collectors.toMap(Company::getCompanyId, Function.identity(),
                                (key1, key2) -> key1
                        )
             );
        // The request's list is replaced by the ids that were found. The loop below iterates this
        // replaced list.
        bindCompanyPackages.setCompanyIds(availableCompanyIds);
        // 存在的绑定关系
        List<CompanyServiceRel> rels = findCompanyServiceRelsByTenantIdAndCompanyIds(bindCompanyPackages.getTenantId(), companyIds);

        // The user may be absent, in which case the creator name on new relations is left unset.
        final IAuthorizedUser iAuthorizedUser = UserInfoHolder.get();

        // 需要插入的绑定关系
        Set<CompanyServiceRel> insertingRels = new HashSet<>();
        List<CompanyServiceRelModel.Response.CompanyServiceModel> pubRels = new ArrayList<>();
        // 涉及到的服务包
        Map<Long, ServicePackage> servicePackageMap = new HashMap<>();

        // 记录错误
        Set<String> errors = new HashSet<>();

        // For each company and each non-null package id not already bound to that company, the
        // package is loaded. A found package yields a new relation; a missing one records an
        // error. Example: company 3 already has package 10 and the request lists [10,11], so only
        // (3,11) is built. The error set keeps one entry per missing package even when several
        // companies ask for it.
        bindCompanyPackages.getCompanyIds().forEach(companyId -> packageIds.stream().filter(Objects::nonNull).filter(packageId -> rels.stream().noneMatch(companyServiceRel -> companyServiceRel.getServicePackageId().equals(packageId) && companyId.equals(companyServiceRel.getCompanyId()))).forEach(servicePackageId -> {
                Optional<ServicePackage> packageOptional = servicePackageDao.findById(servicePackageId);
                if (packageOptional.isPresent()) {
                    servicePackageMap.put(packageOptional.get().getServicePackageId(), packageOptional.get());
                    CompanyServiceRel rel = new CompanyServiceRel();
                    rel.setServicePackageId(servicePackageId);
                    rel.setCompanyId(companyId);
                    rel.setTenantId(bindCompanyPackages.getTenantId());
                    // A missing status in the request defaults to 1.
                    if (bindCompanyPackages.getStatus() != null) {
                        rel.setStatus(bindCompanyPackages.getStatus());
                    } else {
                        rel.setStatus(1);
                    }
                    rel.setRemarks("");
                    rel.setOperateReason("");
                    if (iAuthorizedUser != null) {
                        rel.setCreateUserName(iAuthorizedUser.getUsername());
                    }
                    insertingRels.add(rel);
                } else {
                    errors.add("不存在服务包(" + servicePackageId + ")");
                }
            }));
        // Errors are raised after the loop and before any save, so one unknown package fails the
        // whole request, and every unknown id is listed in the message.
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join(",", errors));
        }

        if (CollectionUtils.isNotEmpty(insertingRels)) {
            if (!CollectionUtils.isEmpty(insertingRels)) {
                companyServiceRelDao.saveAllAndFlush(insertingRels);
            }
            // The "I" messages are built from the saved relations, with package and company
            // details taken from the two maps.
            List<CompanyServiceRelModel.Response.CompanyServiceModel> insertPubs = companyServicePackagePubService.buildCompanyServiceMessage(
                    servicePackageMap,
                    companyMap,
                    insertingRels,
                    "I"
            );
            pubRels.addAll(insertPubs);
        } // else nothing to do

        // 覆盖
        if (bindCompanyPackages.isOverwrite()) {
            List<Long> deleteIds = new ArrayList<>();
            Set<CompanyServiceRel> deleteRels = new HashSet<>();
            rels.stream().filter(rel -> !packageIds.contains(rel.getServicePackageId())).forEach(rel -> {
                companyServiceRelDao.deleteById(rel.getId());
                deleteIds.add(rel.getId());
                deleteRels.add(rel);
                Optional<ServicePackage> packageOptional = servicePackageDao.findById(rel.getServicePackageId());
                packageOptional.ifPresent(servicePackage -> {
                    ServicePackage sp = servicePackageMap.put(servicePackage.getServicePackageId(), servicePackage);
                });
            });
            if (CollectionUtils.isNotEmpty(deleteIds)) {
                List<CompanyServiceRelModel.Response.CompanyServiceModel> deletePubs = companyServicePackagePubService.buildCompanyServiceMessage(
                        servicePackageMap,
                        companyMap,
                        deleteRels,
                        "D"
                );
                pubRels.addAll(deletePubs);
            }
        }
        // When nothing was inserted or deleted, no message is sent.
        if (CollectionUtils.isEmpty(pubRels)) {
            logger.info("公司服务包没有变更，不进行pub");
            return;
        }
        // A missing channel id is sent as an empty string.
        String channelIdStr = null == bindCompanyPackages.getChannelId() ? "" : bindCompanyPackages.getChannelId().toString();
        // 发送更新消息
        companyServicePackagePubService.sendMessage(
                channelIdStr,
                tenantModel,
                pubRels
        );

    }

    /**
     * Returns an empty list without querying when the tenant id is null or 0 or there are no
     * company ids. A single id is matched by equality; several ids use IN over a set, which drops
     * repeats.
     */
    private List<CompanyServiceRel> findCompanyServiceRelsByTenantIdAndCompanyIds(Long tenantId, Collection<Long> companyIds) {
        if (tenantId == null || tenantId == 0 || CollectionUtils.isEmpty(companyIds)) {
            return new ArrayList<>();
        }

        Specification<CompanyServiceRel> specification = (Specification<CompanyServiceRel> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(builder.equal(root.get(CompanyServiceRel_.tenantId), tenantId));
            if (!CollectionUtils.isEmpty(companyIds)) {
                if (companyIds.size() == 1) {
                    predicates.add(builder.equal(root.get(CompanyServiceRel_.companyId), companyIds.stream().findFirst().get()));
                } else {
                    predicates.add(root.get(CompanyServiceRel_.companyId).in(new HashSet<>(companyIds)));
                }
            }
            criteriaQuery.where(predicates.toArray(new Predicate[0]));
            return criteriaQuery.getRestriction();
        };
        List<CompanyServiceRel> rels = companyServiceRelDao.findAll(specification);
        logger.info("exist CompanyServiceRels.size = " + rels.size());
        return rels;
    }

    /**
     * The relation is loaded through the named entity graph before the delete, so its tenant,
     * company and package are available for the message afterwards. An unknown id throws before
     * anything is deleted.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindCompanyPackages(long id) {
        CompanyServiceRel companyServiceRel = companyServiceRelDao.findById(id, EntityGraphs.named("CompanyServiceRel.graph")).orElseThrow(() -> new IllegalArgumentException("未找到公司服务包(" + id + ")"));
        companyServiceRelDao.deleteById(id);
        pub(companyServiceRel);
    }

    /**
     * Each matching relation is deleted and published on its own, giving one "D" message per
     * relation. When none match, nothing is sent.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByCompanyIdAndTenantId(Long companyId, Long tenantId) {
        CompanyServiceRelModel.Request.Query query = new CompanyServiceRelModel.Request.Query();
        query.setTenantId(tenantId);
        query.setCompanyId(companyId);
        List<CompanyServiceRel> companyServiceRels = companyServiceRelDao.findAll(CompanyServiceRelQueryHelper.querySpecification(query), EntityGraphs.named("CompanyServiceRel.graph"));
        if (CollectionUtils.isNotEmpty(companyServiceRels)) {
            for (CompanyServiceRel companyServiceRel : companyServiceRels) {
                companyServiceRelDao.delete(companyServiceRel);
                pub(companyServiceRel);
            }
        }
    }

    /**
     * Builds and sends a single "D" message, with no channel, for one removed relation. A tenant,
     * company or package is fetched by id when the association is absent, or when the field
     * checked here (create time or tax number) is null.
     */
    private void pub(CompanyServiceRel companyServiceRel) {
        CompanyServiceRelModel.Response.TenantModel tenantModel = new CompanyServiceRelModel.Response.TenantModel();
        Tenant tenant = companyServiceRel.getTenant();
        if (tenant == null || tenant.getCreateTime() == null) {
            tenant = tenantDao.getById(companyServiceRel.getTenantId());
        }
        BeanUtils.copyProperties(tenant, tenantModel);
        Company company = companyServiceRel.getCompany();
        if (company == null || company.getTaxNum() == null) {
            company = companyDao.getById(companyServiceRel.getCompanyId());
        }
        Map<Long, Company> companyMap = new HashMap<>(1);
        companyMap.put(companyServiceRel.getCompanyId(), company);

        ServicePackage servicePackage = companyServiceRel.getServicePackage();
        if (servicePackage == null || servicePackage.getCreateTime() == null) {
            servicePackage = servicePackageDao.getById(companyServiceRel.getServicePackageId());
        }
        Map<Long, ServicePackage> servicePackageMap = new HashMap<>(1);
        servicePackageMap.put(companyServiceRel.getServicePackageId(), servicePackage);

        Set<CompanyServiceRel> relSet = Sets.newHashSet(companyServiceRel);
        List<CompanyServiceRelModel.Response.CompanyServiceModel> delData = companyServicePackagePubService.buildCompanyServiceMessage(
                servicePackageMap,
                companyMap,
                relSet,
                "D");

        // 发送更新消息
        companyServicePackagePubService.sendMessage(
                null,
                tenantModel,
                delData
        );
    }


    /**
     * Binds by tenant code, tax number and a slash-separated list of package codes. The remark
     * marks the rows as an Excel import. The company must belong to the tenant through one of its
     * orgs. With overwrite, all of the pair's relations are replaced.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindCompanyAndPackage(String tenantCode, String taxNum, String servicePackageCode, Integer status, boolean overwrite) {
        TenantModel.Request.Query tenantQuery = new TenantModel.Request.Query();
        tenantQuery.setTenantCode(tenantCode);
        Specification<Tenant> tenantSpecification = TenantQueryHelper.queryOneSpecification(tenantQuery);
        Tenant tenant = tenantDao.findOne(tenantSpecification).orElseThrow(() -> new IllegalArgumentException("未查到对应的租户"));
        CompanyModel.Request.Query companyQuery = new CompanyModel.Request.Query();
        companyQuery.setTaxNum(taxNum);
        Specification<Company> companySpecification = CompanyQueryHelper.queryOneSpecification(companyQuery);
        Company company = companyDao.findOne(companySpecification).orElseThrow(() -> new IllegalArgumentException("未查到对应的公司"));
        // The company counts as linked when any of its orgs carries this tenant's id.
        boolean tenantCompanyRel = company.getOrgs().stream().map(OrgStruct::getTenantId).anyMatch(tid -> tid.equals(tenant.getTenantId()));
        if (!tenantCompanyRel) {
            throw new IllegalArgumentException("当前租户未和公司建立关联，无法绑定");
        }
        List<CompanyServiceRel> companyServiceRels = companyServiceRelDao.findByTenantIdEqualsAndCompanyIdEquals(tenant.getTenantId(), company.getCompanyId());
        // With overwrite, all existing relations of the pair are deleted first, and every listed
        // package is inserted again below.
        if (CollectionUtils.isNotEmpty(companyServiceRels) && overwrite) {
            companyServiceRelDao.deleteAll(companyServiceRels);
        }
        // For example, "A/B" becomes ["A","B"]. Only a string made of slashes gives length 0; an
        // empty string gives one empty code, which then fails the lookup.
        String[] servicePackageCodeList = servicePackageCode.split("/");
        if (servicePackageCodeList.length == 0) {
            String message = "服务包code为空。";
            logger.info(message);
            throw new IllegalArgumentException(message);
        }
        List<ServicePackage> servicePackageArrayList = new ArrayList<>();
        for (String item : servicePackageCodeList) {
            // Only packages with status 1 are matched, and each code must resolve to exactly one
            // of them.
            List<ServicePackage> servicePackages = servicePackageDao.findServicePackagesByServicePackageCodeEqualsAndStatusEquals(item, 1);
            if (CollectionUtils.isEmpty(servicePackages)) {
                String message = "未找到对应服务包。" + item;
                logger.info(message);
                throw new IllegalArgumentException(message);
            }
            if (servicePackages.size() > 1) {
                String message = "该服务包code对应多个服务包。" + item;
                logger.info(message);
                throw new IllegalArgumentException(message);
            }
            servicePackageArrayList.add(servicePackages.get(0));
        }

        // The key joins package, company and tenant ids, for example "10_3_7", so membership can
        // be tested per package.
        Map<String,CompanyServiceRel> existRels = companyServiceRels.stream().collect(Collectors.toMap(k -> (k.getServicePackageId() + "_" + k.getCompanyId() + "_" + k.getTenantId()).toString(),part -> part));

        Map<Long, ServicePackage> servicePackageMap = new HashMap<>();
        Map<Long, Company> companyMap = new HashMap<>();
        Set<CompanyServiceRel> saveSet = new HashSet<>();
        for (ServicePackage servicePackage : servicePackageArrayList) {
            // 是否已存在
            if (
                overwrite ||
                org.springframework.util.CollectionUtils.isEmpty(existRels) ||
                null == existRels.get(servicePackage.getServicePackageId() + "_" + company.getCompanyId() + "_" + tenant.getTenantId())
            ) {
                CompanyServiceRel rel  = new CompanyServiceRel();
                rel.setServicePackageId(servicePackage.getServicePackageId());
                rel.setCompanyId(company.getCompanyId());
                rel.setTenantId(tenant.getTenantId());
                if (status != null) {
                    rel.setStatus(status);
                }else {
                    rel.setStatus(1);
                }
                rel.setRemarks("excel导入");
                rel.setOperateReason("");
                // Each row is saved and flushed on its own. The returned entity, with its id, is
                // what goes into the message set.
                rel = companyServiceRelDao.saveAndFlush(rel);
                saveSet.add(rel);
                servicePackageMap.put(servicePackage.getServicePackageId(),servicePackage);
                companyMap.put(company.getCompanyId(),company);
            }
        }
        CompanyServiceRelModel.Response.TenantModel tenantModel = new CompanyServiceRelModel.Response.TenantModel();
        BeanUtils.copyProperties(tenant,tenantModel);

        List<CompanyServiceRelModel.Response.CompanyServiceModel> pubRels = companyServicePackagePubService.buildCompanyServiceMessage(
            servicePackageMap,
            companyMap,
            saveSet,
            "I"
        );
        if (overwrite) {
            Set<Long> newPackageIds = servicePackageArrayList.stream().map(ServicePackage::getServicePackageId).collect(Collectors.toSet());
            Set<CompanyServiceRel> deleteRels = companyServiceRels.stream().filter(r -> !newPackageIds.contains(r.getServicePackageId())).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(deleteRels)) {
                Map<Long, ServicePackage> deletePackageMap = new HashMap<>();
                deleteRels.forEach(r -> servicePackageDao.findById(r.getServicePackageId()).ifPresent(sp -> deletePackageMap.put(sp.getServicePackageId(), sp)));
                Map<Long, Company> deleteCompanyMap = new HashMap<>(1);
                deleteCompanyMap.put(company.getCompanyId(), company);
                // The list is copied into a fresh ArrayList so it can be appended to whatever list
                // type the builder returned.
                pubRels = new ArrayList<>(pubRels);
                pubRels.addAll(companyServicePackagePubService.buildCompanyServiceMessage(
                    deletePackageMap,
                    deleteCompanyMap,
                    deleteRels,
                    "D"
                ));
            }
        }

        // 发送更新消息
        companyServicePackagePubService.sendMessage(
            null,
            tenantModel,
            pubRels
        );
    }


    /**
     * Pairs companyIds[i] with tenantIds[i], so tenantIds must be at least as long as companyIds.
     * A pair whose tenant is missing is skipped. Each remaining pair gives one row, whose package
     * codes are joined with "/", the same format the code-based bind method splits. A pair with no
     * relations still gives a row holding only the tax number and tenant code.
     */
    public List<CompanyPackageExportDto> getExportData(List<Long> companyIds, List<Long> tenantIds) {
        List<CompanyPackageExportDto> companyPackageExportDtos = new ArrayList<>();
        for (int i = 0; i < companyIds.size(); i++) {
            Company company = companyService.findById(companyIds.get(i));
            Optional<Tenant> optionalTenant = tenantDao.findById(tenantIds.get(i));

            if (optionalTenant.isPresent()) {
                Tenant tenant = optionalTenant.get();

                CompanyPackageExportDto companyPackageExportDto = new CompanyPackageExportDto();
                companyPackageExportDto.setTaxNum(company.getTaxNum());
                companyPackageExportDto.setTenantCode(tenant.getTenantCode());

                CompanyServiceRelModel.Request.Query companyServiceRelQuery = new CompanyServiceRelModel.Request.Query();
                companyServiceRelQuery.setTenantId(tenant.getTenantId());
                companyServiceRelQuery.setCompanyId(company.getCompanyId());

                // The named graph loads each relation's service package, which the code join below
                // reads.
                List<CompanyServiceRel> companyServiceRels = companyServiceRelDao.findAll(
                        CompanyServiceRelQueryHelper.querySpecification(companyServiceRelQuery),
                        EntityGraphs.named("CompanyServiceRel.graph.service-package")
                );

                if (CollectionUtils.isNotEmpty(companyServiceRels)) {
                    // The status comes from the first relation only. Status 1 and 0 get names; any
                    // other value leaves the name unset.
                    if (companyServiceRels.get(0).getStatus() == 1) {
                        companyPackageExportDto.setStatusName("启用");
                    } else if (companyServiceRels.get(0).getStatus() == 0) {
                        companyPackageExportDto.setStatusName("停用");
                    }
                    companyPackageExportDto.setPackageCodes(companyServiceRels.stream().map(CompanyServiceRel::getServicePackage).map(ServicePackage::getServicePackageCode).collect(Collectors.joining("/")));
                }
                companyPackageExportDtos.add(companyPackageExportDto);
            }
        }
        return companyPackageExportDtos;
    }

    /**
     * Uses the same pairing as getExportData, but produces one row per relation. Pairs with no
     * relations produce no rows.
     */
    public List<CompanyPackageDTO> getBatchExportData(List<Long> companyIds, List<Long> tenantIds) {
        List<CompanyPackageDTO> companyPackageDTOList = new ArrayList<>();
        for (int i = 0; i < companyIds.size(); i++) {
            Company company = companyService.findById(companyIds.get(i));
            Optional<Tenant> optionalTenant = tenantDao.findById(tenantIds.get(i));

            if (optionalTenant.isPresent()) {
                Tenant tenant = optionalTenant.get();

                CompanyServiceRelModel.Request.Query companyServiceRelQuery = new CompanyServiceRelModel.Request.Query();
                companyServiceRelQuery.setTenantId(tenant.getTenantId());
                companyServiceRelQuery.setCompanyId(company.getCompanyId());

                List<CompanyServiceRel> companyServiceRels = companyServiceRelDao.findAll(
                        CompanyServiceRelQueryHelper.querySpecification(companyServiceRelQuery),
                        EntityGraphs.named("CompanyServiceRel.graph.service-package")
                );

                if (CollectionUtils.isNotEmpty(companyServiceRels)) {

                    // The first relation's status applies to every row of the pair. Any value
                    // other than 1 is shown as disabled.
                    String statusName = companyServiceRels.get(0).getStatus() == 1 ? "启用" : "停用";

                    companyServiceRels.stream().map(CompanyServiceRel::getServicePackage).forEach(servicePackage -> {
                        CompanyPackageDTO companyPackageDTO = new CompanyPackageDTO();
                        companyPackageDTO.setStatusName(statusName);
                        companyPackageDTO.setTaxNum(company.getTaxNum());
                        companyPackageDTO.setTenantName(tenant.getTenantName());
                        companyPackageDTO.setTenantCode(tenant.getTenantCode());
                        companyPackageDTO.setCompanyName(company.getCompanyName());
                        companyPackageDTO.setPackageCode(servicePackage.getServicePackageCode());
                        companyPackageDTO.setPackageName(servicePackage.getServicePackageName());
                        companyPackageDTOList.add(companyPackageDTO);
                    });
                }
            }
        }
        return companyPackageDTOList;
    }

    /**
     * Throws IllegalArgumentException instead of returning null when the id is unknown.
     */
    public CompanyServiceRel findById(Long id) {
        return companyServiceRelDao.findById(id).orElseThrow(() -> new IllegalArgumentException("未找到公司服务包(id:" + id + ")"));
    }

    /**
     * Reads one page of audit history for the company. The first pass collects the tenant and
     * package ids on the page; these are loaded in bulk, and a second pass fills in names. Entries
     * whose tenant or package is not found keep those fields unset.
     */
    public Page<CompanyServicePackageAuditDto> findCompanyServiceRelHistories(long companyId, Pageable pageable) {
        Company company = companyService.findById(companyId);
        // Keeps only the page number and size, so any sort on the incoming pageable is dropped
        // before the audit lookup.
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
        Page<CompanyServicePackageAuditDto> page = auditService.findHisByKey(pageable, CompanyServiceRel.class, CompanyServicePackageAuditDto.class, "company_id", companyId);
        Set<Long> tenantIds = new HashSet<>();
        Set<Long> servicePackageIds = new HashSet<>();
        for (CompanyServicePackageAuditDto auditDto : page) {
            tenantIds.add(auditDto.getTenantId());
            servicePackageIds.add(auditDto.getServicePackageId());
        }
        List<ServicePackage> servicePackages = servicePackageDao.findAllById(servicePackageIds);
        Map<Long, Tenant> tenantMap = tenantDao.findTenantMapByTenantIds(tenantIds);
        Map<Long, ServicePackage> servicePackageMap = servicePackages.stream().collect(Collectors.toMap(ServicePackage::getServicePackageId, Function.identity()));
        // Apps are looked up through the page's packages; an entry whose app is not found gets a
        // null app name.
        Set<App> apps = servicePackageDao.findAppByServicePackageIds(servicePackageIds);
        Map<Long, App> appMap = apps.stream().collect(Collectors.toMap(App::getAppId, Function.identity()));
        for (CompanyServicePackageAuditDto auditDto : page) {
            auditDto.setTaxNum(company.getTaxNum());
            auditDto.setCompanyName(company.getCompanyName());
            Tenant tenant = tenantMap.get(auditDto.getTenantId());
            if (null != tenant) {
                auditDto.setTenantCode(tenant.getTenantCode());
                auditDto.setTenantName(tenant.getTenantName());
            }
            ServicePackage servicePackage = servicePackageMap.get(auditDto.getServicePackageId());
            if (null != servicePackage) {
                auditDto.setServicePackageCode(servicePackage.getServicePackageCode());
                auditDto.setServicePackageName(servicePackage.getServicePackageName());
                App app = appMap.get(servicePackage.getAppId());
                auditDto.setAppName(null == app ? null : app.getAppName());
            }
        }

        return page;

    }

    /**
     * Deletes the listed package relations of the company in the tenant without sending a change
     * message, unlike unbindCompanyPackages.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unBindCompanyAndPackage(Long tenantId, CompanyModel.Request.UnBindPackages unBindPackage) {
        // The result is discarded; the call serves only as a lookup of the company id before the
        // delete.
        companyService.findById(unBindPackage.getCompanyId());
        List<CompanyServiceRel> rels = companyServiceRelDao.findRelsByTenantIdAndCompanyIdAndPackageIds(tenantId, unBindPackage.getCompanyId(), unBindPackage.getPackageIds());
        if (CollectionUtils.isNotEmpty(rels)) {
            companyServiceRelDao.deleteAll(rels);
        }
    }

}
