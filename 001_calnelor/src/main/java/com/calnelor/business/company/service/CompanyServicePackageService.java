/*
 * Manages the links between companies and service packages within a tenant, stored as
 * CompanyServiceRel rows: binding, unbinding, status changes, a migration path that turns resource
 * sets into one default package per tenant, export rows and audit history. Each write method runs
 * in a transaction that rolls back on any exception. bindCompanyPackages, the tenant-code overload
 * of bindCompanyAndPackage, unbindCompanyPackages and deleteByCompanyIdAndTenantId turn their
 * inserts or deletes into "I" or "D" rows through
 * CompanyServicePackagePubService.buildCompanyServiceMessage and send them with sendMessage. The
 * status changes, unBindCompanyAndPackage and the migration path write rows without sending
 * anything from this class.
 */
package com.calnelor.business.company.service;

import com.google.common.collect.Sets;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.CompnayResourceSetModel;
import com.calnelor.api.model.ServicePackageModel;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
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

@Service
public class CompanyServicePackageService {
    private static final Logger log = LoggerFactory.getLogger(CompanyServicePackageService.class);
    private final CompanyServiceRelDao companyServiceRelDao;
    private final ServicePackageDao servicePackageDao;
    private final OrgStructDao orgStructDao;
    private final CompanyService companyService;
    /**
     * Used only by the migration path, to clear a package's resource-set links and bulk-insert new
     * ones.
     */
    private final BatchServiceDaoImpl batchServiceDaoImpl;
    /**
     * Builds the "I"/"D" change rows from package, company and link collections and sends them
     * with the tenant data.
     */
    private final CompanyServicePackagePubService companyServicePackagePubService;
    private final TenantDao tenantDao;
    private final CompanyDao companyDao;
    private final AuditService auditService;

    /**
     * Spring injects every collaborator through this constructor, and the fields are never
     * reassigned afterwards.
     */
    public CompanyServicePackageService(CompanyServiceRelDao companyServiceRelDao, ServicePackageDao servicePackageDao, OrgStructDao orgStructDao, CompanyService companyService, BatchServiceDaoImpl batchServiceDaoImpl, CompanyServicePackagePubService companyServicePackagePubService, TenantDao tenantDao, CompanyDao companyDao, AuditService auditService) {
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
     * Resolves the company from a tax number and hands the binding to CompanyService.bindPackages.
     * A blank tax number fails before any query runs. If several companies share the tax number,
     * the first one with a non-null id in the DAO's unsorted result is used.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindCompanyAndPackage(Long tenantId, CompanyModel.Request.BindTaxNumAndPackage bindPackage) {
        if (StringUtils.isBlank(bindPackage.getTaxNum())) {
            throw new IllegalArgumentException("税号不能为空");
        }
        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setTaxNum(bindPackage.getTaxNum());
        List<Company> companies = this.companyDao.listAttributes(query, Sort.unsorted());
        if (CollectionUtils.isEmpty(companies)) {
            throw new IllegalArgumentException("公司税号(" + bindPackage.getTaxNum() + ")不存在");
        }
        Long companyId = companies.stream().map(Company::getCompanyId).filter(Objects::nonNull).findFirst().orElseThrow(() -> new IllegalArgumentException("不存在companyId"));
        this.companyService.bindPackages(tenantId, companyId, bindPackage);
    }

    /**
     * Migration entry point. Every entry must carry a tenant id and a resource set id. Nulls are
     * found by filtering them out and comparing counts: with 3 entries and one null tenant id, 2
     * ids remain, 2 != 3, and the request is rejected. Only the first entry's tenant id and app id
     * are read further on, so they govern the whole request.
     */
    @Transactional(rollbackFor = Exception.class)
    public void createServicePackageAndBindCompanyFromResourceSet(List<CompnayResourceSetModel.Request.CompanyPackageBind> companyPackageBindRequest) {
        List<Long> tenantIds = companyPackageBindRequest.stream().map(CompnayResourceSetModel.Request.CompanyPackageBind::getTenantId).filter(Objects::nonNull).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(tenantIds) || companyPackageBindRequest.size() != tenantIds.size()) {
            throw new IllegalArgumentException("租户id不能为空");
        } else {
            List<Long> resourcesetIds = companyPackageBindRequest.stream().map(CompnayResourceSetModel.Request.CompanyPackageBind::getResourceSetId).filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(resourcesetIds) || companyPackageBindRequest.size() != resourcesetIds.size()) {
                throw new IllegalArgumentException("功能集id不能为空");
            } else {
                // The package must exist before companies can be bound, because binding needs its
                // id.
                Long servicePackageId = this.createServicePackage(companyPackageBindRequest);
                this.bindServicePackageAndCompany(servicePackageId, companyPackageBindRequest);
            }
        }
    }

    /**
     * Binds every company of the first entry's tenant to the migration package with status 1. When
     * the tenant has no companies it returns without touching existing links.
     */
    private void bindServicePackageAndCompany(Long servicePackageId, List<CompnayResourceSetModel.Request.CompanyPackageBind> binds) {
        Long tenantId = binds.get(0).getTenantId();
        List<Company> companies = this.orgStructDao.findCompaniesByTenantId(tenantId);
        if (CollectionUtils.isEmpty(companies)) {
            return;
        }
        // Existing links of this package in this tenant are deleted before new ones are inserted,
        // so a repeated migration replaces the links rather than duplicating them.
        List<CompanyServiceRel> rels = this.companyServiceRelDao.findAll(CompanyServiceRelQueryHelper.querySpecification(CompanyServiceRelModel.Request.Query.builder().servicePackageId(servicePackageId).tenantId(tenantId).build()));
        this.companyServiceRelDao.deleteAllInBatch(rels);
        // The lambda parameter is a Company from the tenant's list, not a request entry, so one
        // link is created per company.
        List<CompanyServiceRel> companyServices = companies.stream().map((bind) -> {
            Long companyId = bind.getCompanyId();
            CompanyServiceRel companyServiceRel = new CompanyServiceRel();
            companyServiceRel.setCompanyId(companyId);
            companyServiceRel.setServicePackageId(servicePackageId);
            companyServiceRel.setRemarks("数据迁移自动绑定");
            companyServiceRel.setTenantId(tenantId);
            companyServiceRel.setStatus(1);
            companyServiceRel.setOperateReason("数据迁移自动绑定" + tenantId);
            return companyServiceRel;
        }).collect(Collectors.toList());
        this.companyServiceRelDao.saveAll(companyServices);
    }

    /**
     * Finds or creates the tenant's default migration package and replaces its resource-set links
     * with one link per request entry. For tenant 42 the name searched for and created is
     * "迁移默认服务包-42". The search covers only that tenant's packages with status 1, so a disabled
     * package of the same name is not reused and a new one is created. The primitive long unboxes
     * the first tenant id, which the caller has already checked for null.
     */
    private Long createServicePackage(List<CompnayResourceSetModel.Request.CompanyPackageBind> companyPackageBinds) {
        long tenantId = companyPackageBinds.get(0).getTenantId();
        String newPackageName = "迁移默认服务包-" + tenantId;
        List<ServicePackage> servicePackages = this.servicePackageDao.findAttributes(ServicePackageModel.Request.Query.builder().attributes(Stream.of("root").collect(Collectors.toSet())).tenantId(Long.valueOf(tenantId)).status(1).build(), Sort.unsorted());
        // Matching is by exact package name, and the first match wins.
        Optional<ServicePackage> optionalServicePackage = servicePackages.stream().filter((p) -> {
            return StringUtils.equals(p.getServicePackageName(), newPackageName);
        }).findFirst();
        Long servicePackageId;
        if (optionalServicePackage.isPresent()) {
            ServicePackage servicePackage = optionalServicePackage.get();
            // The old resource-set links of a reused package are removed first, so the list
            // inserted below becomes its complete set.
            this.batchServiceDaoImpl.deletePackageRelResourcesetByPackageId(optionalServicePackage.get().getServicePackageId());
            servicePackageId = servicePackage.getServicePackageId();
        } else {
            ServicePackage servicePackage = new ServicePackage();
            servicePackage.setAppId(companyPackageBinds.get(0).getAppId());
            servicePackage.setStatus(1);
            servicePackage.setServicePackageName(newPackageName);
            // saveAndFlush writes the row straight away, so the generated id can be read for the
            // links built below.
            ServicePackage entity = this.servicePackageDao.saveAndFlush(servicePackage);
            servicePackageId = entity.getServicePackageId();
        }

        if (CollectionUtils.isNotEmpty(companyPackageBinds)) {
            List<ServiceResourcesetRel> serviceResourcesetRels = companyPackageBinds.stream().map((bind) -> {
                ServiceResourcesetRel serviceResourcesetRel = new ServiceResourcesetRel();
                serviceResourcesetRel.setResourcesetId(bind.getResourceSetId());
                serviceResourcesetRel.setServicePackageId(servicePackageId);
                return serviceResourcesetRel;
            }).collect(Collectors.toList());

            // A failed insert of the resource set links is logged and rethrown, so no company is
            // bound and the transaction rolls back.
            try {
                this.batchServiceDaoImpl.saveList(serviceResourcesetRels);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                log.error("插入数据异常{}", companyPackageBinds.get(0).getTenantId());
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        return servicePackageId;
    }

    /**
     * Sets the same status and reason on every link of the company in the tenant. Each link is
     * saved and flushed on its own. No change message is sent, and when nothing matches nothing
     * happens.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeStatusByTenantIdAndCompanyId(long tenantId, long companyId, int status, String reason) {
        List<CompanyServiceRel> rels = this.companyServiceRelDao.findAttributes(CompanyServiceRelModel.Request.Query.builder().attributes(Stream.of("root").collect(Collectors.toSet())).tenantId(tenantId).companyId(companyId).build(), Sort.unsorted());
        rels.forEach((rel) -> {
            rel.setStatus(status);
            rel.setOperateReason(reason);
            this.companyServiceRelDao.saveAndFlush(rel);
        });
    }

    /**
     * Same as changeStatusByTenantIdAndCompanyId, but limited to the given package ids. Duplicate
     * ids collapse in the HashSet, and a null list fails in the HashSet constructor with a
     * NullPointerException.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeCompanyServiceStatus(long tenantId, long companyId, List<Long> servicePackageIds, int status, String reason) {
        List<CompanyServiceRel> rels = this.companyServiceRelDao.findAttributes(CompanyServiceRelModel.Request.Query.builder().attributes(Stream.of("root").collect(Collectors.toSet())).tenantId(tenantId).companyId(companyId).servicePackageIds(new HashSet<>(servicePackageIds)).build(), Sort.unsorted());
        rels.forEach((rel) -> {
            rel.setStatus(status);
            rel.setOperateReason(reason);
            this.companyServiceRelDao.saveAndFlush(rel);
        });
    }

    /**
     * Lists all links of one company in one tenant. The check is done inside the specification, so
     * the IllegalArgumentException is thrown only when findAll builds the query. For example,
     * tenantId 5 with companyId 0 adds no predicate, and the call then fails.
     */
    public List<CompanyServiceRel> findList(long tenantId, long companyId) {
        Specification<CompanyServiceRel> specification = (Specification<CompanyServiceRel> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (tenantId > 0L && companyId > 0L) {
                predicates.add(builder.equal(root.get(CompanyServiceRel_.tenantId), tenantId));
                predicates.add(builder.equal(root.get(CompanyServiceRel_.companyId), companyId));
            }

            if (predicates.isEmpty()) {
                throw new IllegalArgumentException("缺少查询参数");
            } else {
                criteriaQuery.where(predicates.toArray(new Predicate[0]));
                return criteriaQuery.getRestriction();
            }
        };
        return this.companyServiceRelDao.findAll(specification);
    }

    /**
     * Binds a set of packages to one or more companies of a tenant. Existing inactive links are
     * reactivated, and missing links are inserted with the requested status, or 1 when none is
     * given. With overwrite, links to packages not in the list are also deleted. Validation covers
     * the tenant, the package list, the company ids and the package ids, and runs before any save.
     * All inserts and deletes are then published together in one message.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindCompanyPackages(CompanyModel.Request.BindCompanyPackages bindCompanyPackages) {
        String message;
        if (bindCompanyPackages == null) {
            message = "缺少参数 bindCompanyPackages";
            log.info(message);
            throw new IllegalArgumentException(message);
        } else {
            // The tenant must exist. Its properties are copied into the response model that
            // accompanies the published message.
            Tenant tenant = this.tenantDao.findById(bindCompanyPackages.getTenantId()).orElseThrow(() -> {
                return new IllegalArgumentException("未查到对应的租户(" + bindCompanyPackages.getTenantId() + ")");
            });
            CompanyServiceRelModel.Response.TenantModel tenantModel = new CompanyServiceRelModel.Response.TenantModel();
            BeanUtils.copyProperties(tenant, tenantModel, new String[0]);
            List<Long> packageIds = bindCompanyPackages.getPackageIds();
            // Only a null list is rejected. An empty list inserts nothing, and together with
            // overwrite it deletes every existing link of the listed companies.
            if (packageIds == null) {
                message = "packageId是必填字段";
                log.info(message);
                throw new IllegalArgumentException(message);
            } else {
                if (log.isInfoEnabled()) {
                    log.info("packageIds = " + packageIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
                }

                // The single companyId is appended to the request's own companyIds list when one
                // is present, so both ways of passing ids are merged.
                List<Long> companyIds = bindCompanyPackages.getCompanyIds() != null ? bindCompanyPackages.getCompanyIds() : new ArrayList<>();
                if (bindCompanyPackages.getCompanyId() != null && bindCompanyPackages.getCompanyId() > 0L) {
                    companyIds.add(bindCompanyPackages.getCompanyId());
                }

                // Companies are looked up by tenant and by the merged ids in one query. The ids
                // found are then compared with the ids requested.
                CompanyModel.Request.Query query = new CompanyModel.Request.Query();
                query.setTenantId(tenant.getTenantId());
                query.setCompanyIds(companyIds.toArray(new Long[0]));
                List<Company> companies = this.companyDao.findAll(CompanyQueryHelper.querySpecification(query));
                if (log.isInfoEnabled()) {
                    log.info("companyIds = " + companyIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
                }

                if (companies.isEmpty()) {
                    message = "没有效的companyId";
                    log.info(message);
                    throw new IllegalArgumentException(message);
                } else {
                    // Every requested id must have been found. For example, requesting [1,2,3]
                    // when only 1 and 3 come back fails with "[2]不是有效的公司id".
                    List<Long> availableCompanyIds = companies.stream().map(Company::getCompanyId).collect(Collectors.toList());
                    Set<Long> unavailableCompanyIds = companyIds.stream().filter((companyId) -> {
                        return !availableCompanyIds.contains(companyId);
                    }).collect(Collectors.toSet());
                    if (!unavailableCompanyIds.isEmpty()) {
                        message = unavailableCompanyIds.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
                        message = message + "不是有效的公司id";
                        log.info(message);
                        throw new IllegalArgumentException(message);
                    } else {
                        // Keyed by company id for message building. On a duplicate id the first
                        // company is kept.
                        Map<Long, Company> companyMap = companies.stream().collect(Collectors.toMap(Company::getCompanyId, Function.identity(), (oldKey, newKey) -> {
                            return oldKey;
                        }));
                        // From here on the loop runs over the ids actually found. The existing
                        // links are still fetched with the merged request list, and the two lists
                        // hold the same ids once the check above has passed.
                        bindCompanyPackages.setCompanyIds(availableCompanyIds);
                        // Existing links are read once and serve two purposes: deciding which
                        // pairs already exist, and, with overwrite, deciding which links to
                        // delete.
                        List<CompanyServiceRel> rels = this.findCompanyServiceRelsByTenantIdAndCompanyIds(bindCompanyPackages.getTenantId(), companyIds);
                        // May be null. In that case new links are saved without a creating user
                        // name.
                        IAuthorizedUser iAuthorizedUser = UserInfoHolder.get();
                        Set<CompanyServiceRel> savingRels = new HashSet<>();
                        List<CompanyServiceRelModel.Response.CompanyServiceModel> pubRels = new ArrayList<>();
                        Map<Long, ServicePackage> servicePackageMap = new HashMap<>();
                        Set<String> errors = new HashSet<>();
                        bindCompanyPackages.getCompanyIds().forEach((companyId) -> {
                            // For each company and each non-null package id, an existing link for
                            // that pair makes the pair count as already bound. The predicate also
                            // has a side effect: such a link whose status is not 1 is set to 1 and
                            // queued for saving. For example, company 7 with package 3 at status 0
                            // becomes status 1, and no second link is created. Reactivation always
                            // uses 1, whatever status the request asks for.
                            packageIds.stream().filter(Objects::nonNull).filter((packageId) -> {
                                return rels.stream().noneMatch((companyServiceRel) -> {
                                    if (Objects.equals(companyServiceRel.getServicePackageId(), packageId) && Objects.equals(companyServiceRel.getCompanyId(), companyId)) {
                                        if (companyServiceRel.getStatus() != 1) {
                                            companyServiceRel.setStatus(1);
                                            savingRels.add(companyServiceRel);
                                        }

                                        return true;
                                    } else {
                                        return false;
                                    }
                                });
                            }).forEach((servicePackageId) -> {
                                // A missing package is recorded rather than thrown at once, so one
                                // error can list every missing id. The Set removes repeated
                                // messages for the same package across companies.
                                Optional<ServicePackage> packageOptional = this.servicePackageDao.findById(servicePackageId);
                                if (packageOptional.isPresent()) {
                                    // Each loaded package is kept so the message builder can
                                    // describe it.
                                    servicePackageMap.put(packageOptional.get().getServicePackageId(), packageOptional.get());
                                    CompanyServiceRel rel = new CompanyServiceRel();
                                    rel.setServicePackageId(servicePackageId);
                                    rel.setCompanyId(companyId);
                                    rel.setTenantId(bindCompanyPackages.getTenantId());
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

                                    savingRels.add(rel);
                                } else {
                                    String message1 = "不存在服务包(" + servicePackageId + ")";
                                    log.info(message1);
                                    errors.add(message1);
                                }

                            });
                        });
                        // Nothing has been saved yet, so failing here leaves the links untouched.
                        // The rollback also discards in-memory reactivations.
                        if (!errors.isEmpty()) {
                            throw new IllegalArgumentException(String.join(",", errors));
                        } else {
                            if (CollectionUtils.isNotEmpty(savingRels)) {
                                if (!CollectionUtils.isEmpty(savingRels)) {
                                    this.companyServiceRelDao.saveAll(savingRels);
                                }

                                // The "I" rows cover both the new links and the reactivated ones.
                                List<CompanyServiceRelModel.Response.CompanyServiceModel> insertPubs = this.companyServicePackagePubService.buildCompanyServiceMessage(servicePackageMap, companyMap, savingRels, "I");
                                pubRels.addAll(insertPubs);
                            }

                            // Each existing link whose package is not in the request is deleted
                            // one by one. Its package is loaded so the "D" rows can describe it.
                            // For example, existing packages {1,2} with request [2,5] delete the
                            // link to 1, insert 5 and keep 2.
                            if (bindCompanyPackages.isOverwrite()) {
                                List<Long> deleteIds = new ArrayList<>();
                                Set<CompanyServiceRel> deleteRels = new HashSet<>();
                                rels.stream().filter((rel) -> {
                                    return !packageIds.contains(rel.getServicePackageId());
                                }).forEach((rel) -> {
                                    this.companyServiceRelDao.deleteById(rel.getId());
                                    deleteIds.add(rel.getId());
                                    deleteRels.add(rel);
                                    Optional<ServicePackage> packageOptional = this.servicePackageDao.findById(rel.getServicePackageId());
                                    packageOptional.ifPresent((servicePackage) -> {
                                        ServicePackage sp = servicePackageMap.put(servicePackage.getServicePackageId(), servicePackage);
                                    });
                                });
                                if (CollectionUtils.isNotEmpty(deleteIds)) {
                                    List<CompanyServiceRelModel.Response.CompanyServiceModel> deletePubs = this.companyServicePackagePubService.buildCompanyServiceMessage(servicePackageMap, companyMap, deleteRels, "D");
                                    pubRels.addAll(deletePubs);
                                }
                            }

                            // A message is sent only when something was inserted, reactivated or
                            // deleted. A missing channel id is passed as an empty string.
                            if (CollectionUtils.isEmpty(pubRels)) {
                                log.info("公司服务包没有变更，不进行pub");
                            } else {
                                String channelIdStr = null == bindCompanyPackages.getChannelId() ? "" : bindCompanyPackages.getChannelId().toString();
                                this.companyServicePackagePubService.sendMessage(channelIdStr, tenantModel, pubRels);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads all links of a tenant for the given companies. A null or zero tenant id, an empty
     * collection, or a collection holding only nulls returns a new empty list without querying.
     * One distinct id is matched with equality, and several are matched with IN.
     */
    private List<CompanyServiceRel> findCompanyServiceRelsByTenantIdAndCompanyIds(Long tenantId, Collection<Long> companyIds) {
        if (tenantId != null && tenantId != 0L && !CollectionUtils.isEmpty(companyIds)) {
            Set<Long> companyIdSet = companyIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(companyIdSet)) {
                return new ArrayList<>();
            } else {
                Specification<CompanyServiceRel> specification = (Specification<CompanyServiceRel> & Serializable) (root, criteriaQuery, builder) -> {
                    List<Predicate> predicates = new ArrayList<>();
                    predicates.add(builder.equal(root.get(CompanyServiceRel_.tenantId), tenantId));
                    if (CollectionUtils.isNotEmpty(companyIdSet)) {
                        if (companyIdSet.size() == 1) {
                            predicates.add(builder.equal(root.get(CompanyServiceRel_.companyId), companyIdSet.stream().findFirst().get()));
                        } else {
                            predicates.add(root.get(CompanyServiceRel_.companyId).in(companyIdSet));
                        }
                    }

                    criteriaQuery.where(predicates.toArray(new Predicate[0]));
                    return criteriaQuery.getRestriction();
                };
                List<CompanyServiceRel> rels = this.companyServiceRelDao.findAll(specification);
                log.info("exist CompanyServiceRels.size = " + rels.size());
                return rels;
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Deletes one link by its id and publishes a "D" row for it. The link is read first, with the
     * named entity graph, because the message needs its tenant, company and package after the row
     * is gone. An unknown id fails with IllegalArgumentException before anything is deleted.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindCompanyPackages(long id) {
        CompanyServiceRel companyServiceRel = this.companyServiceRelDao.findById(id, EntityGraphs.named("CompanyServiceRel.graph")).orElseThrow(() -> {
            return new IllegalArgumentException("未找到公司服务包(" + id + ")");
        });
        this.companyServiceRelDao.deleteById(id);
        this.pub(companyServiceRel);
    }

    /**
     * Deletes every link of a company in a tenant. Each deletion sends its own single-row "D"
     * message, so n links produce n messages. When no links exist nothing happens.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByCompanyIdAndTenantId(Long companyId, Long tenantId) {
        CompanyServiceRelModel.Request.Query query = new CompanyServiceRelModel.Request.Query();
        query.setTenantId(tenantId);
        query.setCompanyId(companyId);
        List<CompanyServiceRel> companyServiceRels = this.companyServiceRelDao.findAll(CompanyServiceRelQueryHelper.querySpecification(query), EntityGraphs.named("CompanyServiceRel.graph"));
        if (CollectionUtils.isNotEmpty(companyServiceRels)) {
            for(CompanyServiceRel companyServiceRel : companyServiceRels) {
                this.companyServiceRelDao.delete(companyServiceRel);
                this.pub(companyServiceRel);
            }
        }

    }

    /**
     * Builds and sends a one-row "D" message for a single link, with no channel. Each association
     * read from the link is replaced by a JPA reference obtained by id when it is null or when a
     * field is null: createTime for the tenant and the package, taxNum for the company. The
     * references are looked up through the link's own tenantId, companyId and servicePackageId.
     */
    private void pub(CompanyServiceRel companyServiceRel) {
        CompanyServiceRelModel.Response.TenantModel tenantModel = new CompanyServiceRelModel.Response.TenantModel();
        Tenant tenant = companyServiceRel.getTenant();
        if (tenant == null || tenant.getCreateTime() == null) {
            tenant = tenantDao.getReferenceById(companyServiceRel.getTenantId());
        }

        BeanUtils.copyProperties(tenant, tenantModel, new String[0]);
        Company company = companyServiceRel.getCompany();
        if (company == null || company.getTaxNum() == null) {
            company = this.companyDao.getReferenceById(companyServiceRel.getCompanyId());
        }

        Map<Long, Company> companyMap = new HashMap<>(1);
        companyMap.put(companyServiceRel.getCompanyId(), company);
        ServicePackage servicePackage = companyServiceRel.getServicePackage();
        if (servicePackage == null || servicePackage.getCreateTime() == null) {
            servicePackage = this.servicePackageDao.getReferenceById(companyServiceRel.getServicePackageId());
        }

        Map<Long, ServicePackage> servicePackageMap = new HashMap<>(1);
        servicePackageMap.put(companyServiceRel.getServicePackageId(), servicePackage);
        Set<CompanyServiceRel> relSet = Sets.newHashSet(new CompanyServiceRel[]{companyServiceRel});
        List<CompanyServiceRelModel.Response.CompanyServiceModel> delData = this.companyServicePackagePubService.buildCompanyServiceMessage(servicePackageMap, companyMap, relSet, "D");
        this.companyServicePackagePubService.sendMessage(null, tenantModel, delData);
    }

    /**
     * Binds a company, found by tax number, to packages given by code, within a tenant found by
     * code. Only tenants and companies with status 1 qualify. The company's org structures must
     * include the tenant. With overwrite, every existing link of the pair is deleted first. If a
     * later code check fails, the transaction restores those links.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindCompanyAndPackage(String tenantCode, String taxNum, String servicePackageCode, Integer status, boolean overwrite) {
        TenantModel.Request.Query tenantQuery = TenantModel.Request.Query.builder().tenantCode(tenantCode).status(1).build();
        Specification<Tenant> tenantSpecification = TenantQueryHelper.queryOneSpecification(tenantQuery);
        Tenant tenant = this.tenantDao.findOne(tenantSpecification).orElseThrow(() -> {
            return new IllegalArgumentException("未查到对应的租户(code:" + tenantCode + ")");
        });
        CompanyModel.Request.Query companyQuery = CompanyModel.Request.Query.builder().taxNum(taxNum).status(1).build();
        Specification<Company> companySpecification = CompanyQueryHelper.queryOneSpecification(companyQuery);
        Company company = this.companyDao.findOne(companySpecification).orElseThrow(() -> {
            return new IllegalArgumentException("未查到对应的公司(税号:" + taxNum + ")");
        });
        // The tenant link is checked through the company's org structures. Any one of them
        // carrying this tenant id is enough.
        boolean tenantCompanyRel = company.getOrgs().stream().map(OrgStruct::getTenantId).anyMatch((tid) -> {
            return tid.equals(tenant.getTenantId());
        });
        if (!tenantCompanyRel) {
            String message = "当前租户未和公司建立关联，无法绑定";
            log.info(message);
            throw new IllegalArgumentException(message);
        } else {
            List<CompanyServiceRel> companyServiceRels = this.companyServiceRelDao.findAttributes(CompanyServiceRelModel.Request.Query.builder().attributes(Stream.of("root").collect(Collectors.toSet())).tenantId(tenant.getTenantId()).companyId(company.getCompanyId()).build(), Sort.unsorted());
            if (CollectionUtils.isNotEmpty(companyServiceRels) && overwrite) {
                this.companyServiceRelDao.deleteAll(companyServiceRels);
            }

            // StringUtils.split drops empty tokens, so "A//B" gives ["A","B"], and an empty string
            // gives no codes and is rejected below.
            String[] servicePackageCodeList = StringUtils.split(servicePackageCode, "/");
            if (servicePackageCodeList.length == 0) {
                String message = "服务包code为空。";
                log.info(message);
                throw new IllegalArgumentException(message);
            } else {
                List<ServicePackage> servicePackageArrayList = new ArrayList<>();

                // Each code must match exactly one package with status 1. Zero matches or several
                // matches abort the whole import.
                for(String item : servicePackageCodeList) {
                    List<ServicePackage> servicePackages = this.servicePackageDao.findServicePackagesByServicePackageCodeEqualsAndStatusEquals(item, 1);
                    if (CollectionUtils.isEmpty(servicePackages)) {
                        String message = "未找到对应服务包(" + item + ")。";
                        log.info(message);
                        throw new IllegalArgumentException(message);
                    }

                    if (servicePackages.size() > 1) {
                        String message = "该服务包code(" + item + ")对应多个服务包(" + servicePackages.stream().map(ServicePackage::getServicePackageCode).collect(Collectors.joining(",")) + ")。";
                        log.info(message);
                        throw new IllegalArgumentException(message);
                    }

                    ServicePackage servicePackage = servicePackages.get(0);
                    log.debug("servicePackage = {}", servicePackage);
                    servicePackageArrayList.add(servicePackage);
                }

                // The key joins package, company and tenant id, so package 12, company 34 and
                // tenant 5 give "12_34_5". A duplicate key keeps the first link.
                Map<String, CompanyServiceRel> existRels = companyServiceRels.stream().collect(Collectors.toMap((k) -> {
                    return k.getServicePackageId() + "_" + k.getCompanyId() + "_" + k.getTenantId();
                }, Function.identity(), (oldKey, newKey) -> {
                    return oldKey;
                }));
                Map<Long, ServicePackage> servicePackageMap = new HashMap<>();
                Map<Long, Company> companyMap = new HashMap<>();
                Set<CompanyServiceRel> saveSet = new HashSet<>();

                for(ServicePackage servicePackage : servicePackageArrayList) {
                    // Existing pairs are skipped only without overwrite. With overwrite they were
                    // all deleted above, so every listed package is inserted again.
                    if (!overwrite && MapUtils.isNotEmpty(existRels)) {
                        String key = servicePackage.getServicePackageId() + "_" + company.getCompanyId() + "_" + tenant.getTenantId();
                        if (null != existRels.get(key)) {
                            log.debug("exist key = {}, continue", key);
                            continue;
                        }
                    }

                    CompanyServiceRel rel = new CompanyServiceRel();
                    rel.setServicePackageId(servicePackage.getServicePackageId());
                    rel.setCompanyId(company.getCompanyId());
                    rel.setTenantId(tenant.getTenantId());
                    if (status != null) {
                        rel.setStatus(status);
                    } else {
                        rel.setStatus(1);
                    }

                    rel.setRemarks("excel导入");
                    rel.setOperateReason("");
                    log.debug("inserting CompanyServiceRel = {}", rel);
                    // Each link is saved and flushed on its own. The instance returned, which
                    // carries the generated id, is what goes into the message set.
                    rel = this.companyServiceRelDao.saveAndFlush(rel);
                    saveSet.add(rel);
                    servicePackageMap.put(servicePackage.getServicePackageId(), servicePackage);
                    companyMap.put(company.getCompanyId(), company);
                }

                CompanyServiceRelModel.Response.TenantModel tenantModel = new CompanyServiceRelModel.Response.TenantModel();
                BeanUtils.copyProperties(tenant, tenantModel, new String[0]);
                // The "I" message is sent here whether or not anything was inserted, unlike
                // bindCompanyPackages, which skips sending an empty change list.
                List<CompanyServiceRelModel.Response.CompanyServiceModel> pubRels = this.companyServicePackagePubService.buildCompanyServiceMessage(servicePackageMap, companyMap, saveSet, "I");
                this.companyServicePackagePubService.sendMessage(null, tenantModel, pubRels);
            }
        }
    }

    /**
     * Builds one export row per company and tenant pair. The two lists are paired by index. Empty
     * lists, or lists of different sizes, return an empty list. A null id at an index, or a tenant
     * that is not found, skips that index. A pair without links still produces a row holding only
     * the tax number and the tenant code.
     */
    public List<CompanyPackageExportDto> getExportData(List<Long> companyIds, List<Long> tenantIds) {
        if (CollectionUtils.isEmpty(companyIds)) {
            log.info("companyIds.isEmpty, continue");
            return Collections.emptyList();
        } else if (CollectionUtils.isEmpty(tenantIds)) {
            log.info("tenantIds.isEmpty, continue");
            return Collections.emptyList();
        } else {
            int size = companyIds.size();
            if (size != tenantIds.size()) {
                log.info("companyIds.size(" + size + ") != tenantIds.size(" + tenantIds.size() + "), continue");
                return Collections.emptyList();
            } else {
                List<CompanyPackageExportDto> companyPackageExportDtos = new ArrayList<>();

                for(int i = 0; i < size; ++i) {
                    Long companyId = companyIds.get(i);
                    if (companyId == null) {
                        log.info("companyIds.get(" + i + ")  == null, continue");
                    } else {
                        Long tenantId = tenantIds.get(i);
                        if (tenantId == null) {
                            log.info("tenantIds.get(" + i + ")  == null, continue");
                        } else {
                            Company company = this.companyService.findById(companyId);
                            Optional<Tenant> optionalTenant = this.tenantDao.findById(tenantId);
                            if (optionalTenant.isPresent()) {
                                Tenant tenant = optionalTenant.get();
                                CompanyPackageExportDto dto = new CompanyPackageExportDto();
                                dto.setTaxNum(company.getTaxNum());
                                dto.setTenantCode(tenant.getTenantCode());
                                CompanyServiceRelModel.Request.Query query = CompanyServiceRelModel.Request.Query.builder().attributes(Stream.of("servicePackageCode").collect(Collectors.toSet())).tenantId(tenant.getTenantId()).companyId(company.getCompanyId()).build();
                                List<CompanyServiceRel> companyServiceRels = this.companyServiceRelDao.findAttributes(query, Sort.unsorted());
                                if (CollectionUtils.isNotEmpty(companyServiceRels)) {
                                    // The status name comes from the first link only: 1 gives
                                    // "启用", 0 gives "停用", and any other value leaves it unset.
                                    if (1 == companyServiceRels.get(0).getStatus()) {
                                        dto.setStatusName("启用");
                                    } else if (0 == companyServiceRels.get(0).getStatus()) {
                                        dto.setStatusName("停用");
                                    }

                                    // The codes are joined with "/", so packages A and B give
                                    // "A/B". This is the same separator the code-based
                                    // bindCompanyAndPackage splits on.
                                    dto.setPackageCodes(companyServiceRels.stream().map(CompanyServiceRel::getServicePackageCode).collect(Collectors.joining("/")));
                                }

                                companyPackageExportDtos.add(dto);
                            }
                        }
                    }
                }

                return companyPackageExportDtos;
            }
        }
    }

    /**
     * Unlike getExportData, this produces one row per link with status 1 instead of one row per
     * pair. A pair without active links contributes no row. The input checks and skips are the
     * same as in getExportData.
     */
    public List<CompanyPackageDTO> getBatchExportData(List<Long> companyIds, List<Long> tenantIds) {
        if (CollectionUtils.isEmpty(companyIds)) {
            log.info("companyIds.isEmpty, continue");
            return Collections.emptyList();
        } else if (CollectionUtils.isEmpty(tenantIds)) {
            log.info("tenantIds.isEmpty, continue");
            return Collections.emptyList();
        } else {
            int size = companyIds.size();
            if (size != tenantIds.size()) {
                log.info("companyIds.size(" + size + ") != tenantIds.size(" + tenantIds.size() + "), continue");
                return Collections.emptyList();
            } else {
                List<CompanyPackageDTO> companyPackageDTOList = new ArrayList<>();

                for(int i = 0; i < size; ++i) {
                    Long companyId = companyIds.get(i);
                    if (companyId == null) {
                        log.info("companyIds.get(" + i + ")  == null, continue");
                    } else {
                        Long tenantId = tenantIds.get(i);
                        if (tenantId == null) {
                            log.info("tenantIds.get(" + i + ")  == null, continue");
                        } else {
                            Company company = this.companyService.findById(companyId);
                            Optional<Tenant> optionalTenant = this.tenantDao.findById(tenantId);
                            if (optionalTenant.isPresent()) {
                                Tenant tenant = optionalTenant.get();
                                CompanyServiceRelModel.Request.Query query = CompanyServiceRelModel.Request.Query.builder().tenantId(tenant.getTenantId()).companyId(company.getCompanyId()).status(1).attributes(Stream.of("servicePackageCode", "servicePackageName", "createTime", "createUserName").collect(Collectors.toSet())).build();
                                List<CompanyServiceRel> companyServiceRels = this.companyServiceRelDao.findAttributes(query, Sort.unsorted());
                                if (CollectionUtils.isNotEmpty(companyServiceRels)) {
                                    companyServiceRels.forEach((rel) -> {
                                        CompanyPackageDTO dto = new CompanyPackageDTO();
                                        dto.setUpdaterName(rel.getCreateUserName());
                                        // The creation time is written as year-month-day
                                        // hour:minute:second, with zero-padded fields joined by
                                        // "-" and ":".
                                        dto.setUpdateTime(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", rel.getCreateTime()));
                                        dto.setTaxNum(company.getTaxNum());
                                        dto.setTenantName(tenant.getTenantName());
                                        dto.setTenantCode(tenant.getTenantCode());
                                        dto.setCompanyName(company.getCompanyName());
                                        dto.setPackageCode(rel.getServicePackageCode());
                                        dto.setPackageName(rel.getServicePackageName());
                                        companyPackageDTOList.add(dto);
                                    });
                                }
                            }
                        }
                    }
                }

                return companyPackageDTOList;
            }
        }
    }

    /**
     * Loads one link by id. An unknown id fails with IllegalArgumentException instead of returning
     * null.
     */
    public CompanyServiceRel findById(Long id) {
        return this.companyServiceRelDao.findById(id).orElseThrow(() -> {
            return new IllegalArgumentException("未找到公司服务包(id:" + id + ")");
        });
    }

    /**
     * Returns a page of audit history for a company's links, with company, tenant, package and app
     * names filled in. Tenants, packages and apps are loaded in batches for the whole page, not
     * one row at a time.
     */
    public Page<CompanyServicePackageAuditDto> findCompanyServiceRelHistories(long companyId, Pageable pageable) {
        Company company = this.companyService.findById(companyId);
        // The page request is rebuilt from page number and size only, so any sort the caller
        // passed is dropped.
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
        Page<CompanyServicePackageAuditDto> page = this.auditService.findHisByKey(pageable, CompanyServiceRel.class, CompanyServicePackageAuditDto.class, "company_id", companyId);
        Set<Long> tenantIds = new HashSet<>();
        Set<Long> servicePackageIds = new HashSet<>();

        // Ids are collected first so each batch lookup below runs once for the whole page.
        for(CompanyServicePackageAuditDto auditDto : page) {
            tenantIds.add(auditDto.getTenantId());
            servicePackageIds.add(auditDto.getServicePackageId());
        }

        List<ServicePackage> servicePackages = this.servicePackageDao.findAllById(servicePackageIds);
        Map<Long, Tenant> tenantMap = this.tenantDao.findTenantMapByTenantIds(tenantIds);
        Map<Long, ServicePackage> servicePackageMap = servicePackages.stream().collect(Collectors.toMap(ServicePackage::getServicePackageId, Function.identity(), (oldKey, newKey) -> {
            return oldKey;
        }));
        Set<App> apps = this.servicePackageDao.findAppByServicePackageIds(servicePackageIds);
        Map<Long, App> appMap = apps.stream().collect(Collectors.toMap(App::getAppId, Function.identity(), (oldKey, newKey) -> {
            return oldKey;
        }));

        // The page's rows are filled in place. A tenant or package that is not found leaves its
        // fields unset, and a package whose app is not found gets a null app name.
        for(CompanyServicePackageAuditDto auditDto : page) {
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
     * Deletes the company's links to the listed packages within the tenant, without publishing a
     * message. The company lookup's result is not used. When no link matches nothing is deleted.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unBindCompanyAndPackage(Long tenantId, CompanyModel.Request.UnBindPackages unBindPackage) {
        this.companyService.findById(unBindPackage.getCompanyId());
        List<CompanyServiceRel> rels = this.companyServiceRelDao.findAttributes(CompanyServiceRelModel.Request.Query.builder().attributes(Stream.of("root").collect(Collectors.toSet())).tenantId(tenantId).companyId(unBindPackage.getCompanyId()).servicePackageIds(new HashSet<>(unBindPackage.getPackageIds())).build(), Sort.unsorted());
        if (CollectionUtils.isNotEmpty(rels)) {
            this.companyServiceRelDao.deleteAll(rels);
        }

    }
}
