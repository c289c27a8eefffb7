/*
 * Handles company applications: a tenant or org submits a tax-number-keyed application, stored as
 * a CompanyApply, and it is later approved or declined, either one at a time or in batches.
 * Approval reuses the first Company that already has the same tax number, or builds one from the
 * application through initCompany. It then links that company to the org struct via
 * orgStructDao.approve and to the tenant via companyService.saveTenantCompany, and deletes the
 * application. Declining deletes the application and its org struct row. Queries and paging pass
 * specifications built from query models to companyApplyDao.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyApplyModel;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.dao.CompanyApplyDao;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.Tenant;
import com.calnelor.query.CompanyApplyQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.utils.uuid.UUID;

import java.util.List;
import java.util.Optional;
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
 * 公司申请.
 */
@Service
public class CompanyApplyService {

    /**
     * Used only by processApplications, to record per-item failures so that one bad application
     * does not abort the rest of the batch.
     */
    private static final Logger logger = LoggerFactory.getLogger(CompanyApplyService.class);
    private final CompanyApplyDao companyApplyDao;
    private final OrgStructDao orgStructDao;
    private final CompanyDao companyDao;
    private final CompanyService companyService;
    private final TenantDao tenantDao;

    public CompanyApplyService(CompanyApplyDao companyApplyDao, OrgStructDao orgStructDao, CompanyDao companyDao, CompanyService companyService, TenantDao tenantDao) {
        this.companyApplyDao = companyApplyDao;
        this.orgStructDao = orgStructDao;
        this.companyDao = companyDao;
        this.companyService = companyService;
        this.tenantDao = tenantDao;
    }

    /**
     * 申请公司.
     *
     * @param tenantId 申请公司的租户id
     * @param orgId    申请公司的orgid
     * @param model    公司模型
     * @return 申请的公司实体
     */
    public CompanyApply apply(long tenantId, long orgId, CompanyModel.Request.Save model) {
        // A blank or null tax number makes Assert throw IllegalArgumentException before any lookup
        // is done.
        String taxNum = model.getTaxNum();
        Assert.isTrue(StringUtils.isNotBlank(taxNum), "税号不能为空");

        // A positive hostTenantId takes precedence; null or 0 falls back to the caller's tenantId.
        // The same rule sets the stored tenant below, so the duplicate check and the saved row use
        // the same tenant.
        long applyTenantId = model.getHostTenantId() != null && model.getHostTenantId() > 0 ? model.getHostTenantId() : tenantId;
        List<CompanyApply> companyApplies = companyApplyDao.findByTenantIdAndTaxNum(applyTenantId, taxNum);
        CompanyApply entity;
        // Only one pending application is allowed per tenant and tax number; any existing match is
        // rejected.
        if (companyApplies.isEmpty()) {
            entity = new CompanyApply();
        } else {
            throw new IllegalArgumentException("税号为:" + taxNum + "公司已申请, 待审批");
        }

        // 复制时跳过额度类字段
        BeanUtils.copyProperties(model, entity,
                null
                , "cquota", "squota", "ceQuota", "juQuota", "seQuota", "vehicleLimit");

        // The tenant fields are set after the bean copy, so they override whatever the copy put
        // there.
        if (model.getHostTenantId() != null && model.getHostTenantId() > 0) {
            entity.setTenantId(model.getHostTenantId());
            entity.setHostTenantId(model.getHostTenantId());
        } else {
            entity.setTenantId(tenantId);
            entity.setHostTenantId(tenantId);
        }

        // The org struct id is what approve and decline later use to link or delete the org row.
        entity.setOrgStructId(orgId);

        // saveAndFlush writes the row immediately, so the returned entity carries its generated
        // id.
        return companyApplyDao.saveAndFlush(entity);
    }

    /**
     * 公司申请信息分页查询.
     *
     * @param query    查询条件
     * @param pageable 分页查询
     * @return 分页后的公司申请对象
     */
    public Page<CompanyApply> page(CompanyApplyModel.Request.Query query, Pageable pageable) {
        // The query model is turned into a JPA Specification by the helper, then paged by the DAO.
        Specification<CompanyApply> specification = CompanyApplyQueryHelper.querySpecification(query);
        Page<CompanyApply> page = companyApplyDao.findAll(specification, pageable);
        return page;
    }

    /**
     * 公司申请信息分页查询.
     *
     * @param specification 查询条件
     * @param pageable      分页查询
     * @return 分页后的公司申请对象
     */
    public Page<CompanyApply> page(Specification<CompanyApply> specification, Pageable pageable) {
        // Variant for callers that build their own Specification.
        return companyApplyDao.findAll(specification, pageable);
    }

    /**
     * 公司申请信息查询.
     *
     * @param query 查询条件
     * @param sort  排序
     * @return 公司申请对象列表
     */
    public List<CompanyApply> list(CompanyApplyModel.Request.Query query, Sort sort) {
        // Same as the paged query, but returns every match in the given sort order.
        Specification<CompanyApply> specification = CompanyApplyQueryHelper.querySpecification(query);
        List<CompanyApply> list = companyApplyDao.findAll(specification, sort);
        return list;
    }

    /**
     * 公司申请信息查询.
     *
     * @param specification 查询条件
     * @param sort          排序
     * @return 公司申请对象列表
     */
    public List<CompanyApply> list(Specification<CompanyApply> specification, Sort sort) {
        return companyApplyDao.findAll(specification, sort);
    }

    /**
     * 根据id查询一个申请公司.
     *
     * @param applyId 申请id
     * @return 公司申请对象
     */
    public CompanyApply findById(long applyId) {
        // A missing id raises IllegalArgumentException instead of returning null. updateStatus,
        // the single approve and the single decline rely on this to fail before changing anything.
        return companyApplyDao.findById(applyId).orElseThrow(() -> new IllegalArgumentException("未找到公司申请实体"));
    }

    /**
     * 更新公司申请状态.
     *
     * @param applicationId 公司申请id
     * @param status        公司状态
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long applicationId, int status) {
        // The status value is stored as given, with no range check.
        CompanyApply existEntity = findById(applicationId);
        existEntity.setStatus(status);

        companyApplyDao.saveAndFlush(existEntity);
    }

    /**
     * 根据申请公司初始化一个公司.
     *
     * @param companyApply     申请公司
     * @param ignoreProperties 忽略字段
     * @param reason           reason
     * @param status           status
     * @return 公司
     */
    public Company initCompany(CompanyApply companyApply, String[] ignoreProperties, String reason, int status) {
        // ignoreProperties may be null, as the single approve passes. The quota fields are always
        // excluded, so the new company gets none of the application's quota values.
        Company company = new Company();
        BeanUtils.copyProperties(companyApply, company, ignoreProperties, "cquota", "squota", "ceQuota", "juQuota", "seQuota", "vehicleLimit");
        company.setOperateReason(reason);
        // A non-blank code copied from the application is kept; otherwise a random UUID string
        // becomes the code.
        if (StringUtils.isBlank(company.getCompanyCode())) {
            String companyCode = UUID.randomUUID().toString();
            company.setCompanyCode(companyCode);
        }
        company.setStatus(status);
        return company;
    }

    /**
     * 审批公司申请.
     *
     * @param applicationId 公司申请id
     * @param reason        审批理由
     */
    @Transactional(rollbackFor = Exception.class)
    public void approve(long applicationId, String reason) {
        // Requires a positive org struct id and tenant id, or it throws IllegalArgumentException;
        // the tenant row must also exist.
        CompanyApply companyApply = findById(applicationId);
        Long orgId = companyApply.getOrgStructId();
        if (orgId != null && orgId > 0) {
            Long tenantId = companyApply.getTenantId();
            if (tenantId != null && tenantId > 0) {
                Tenant tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("错误的租户id(" + tenantId + ")"));

                // The tax-number lookup spans all tenants. When several companies match, the first
                // is reused as is, without updating it from the application.
                List<Company> existCompanies = companyDao.findByTaxNum(companyApply.getTaxNum());
                Company company;
                if (!existCompanies.isEmpty()) {
                    company = existCompanies.stream().findFirst().get();
                    // TODO 公司信息是否更新, 更新哪些内容.
                } else {
                    // A newly created company gets status 1, and the applying tenant becomes its
                    // host tenant.
                    company = initCompany(companyApply, null, reason, 1);
                    company.setHostTenantId(tenantId);
                    company = companyDao.saveAndFlush(company);
                }
                // Links the application's org struct to the company id; the two 1 arguments are
                // passed unchanged.
                orgStructDao.approve(orgId, company.getCompanyId(), 1, 1);
                // 添加租户和公司的关系
                companyService.saveTenantCompany(tenant, company);

                // The approved application is removed before other applications with the same tax
                // number are swept.
                companyApplyDao.deleteById(applicationId);

                // Pending applications from other tenants with this tax number are approved too.
                // Each is linked to the same company id through a minimal Company carrying that
                // application's name, code and tax number.
                List<CompanyApply> companyApplies = companyApplyDao.findByTaxNum(company.getTaxNum());
                if (!companyApplies.isEmpty()) {
                    for (CompanyApply remainApply : companyApplies) {
                        orgStructDao.approve(remainApply.getOrgStructId(), company.getCompanyId(), 1, 1);
                        // Optional.get throws NoSuchElementException if the tenant is missing;
                        // inside this transaction that rolls back the whole approval.
                        Tenant existTenant = tenantDao.findById(remainApply.getTenantId()).get();
                        Company comppany = new Company();
                        comppany.setCompanyName(remainApply.getCompanyName());
                        comppany.setCompanyCode(remainApply.getCompanyCode());
                        comppany.setCompanyId(company.getCompanyId());
                        comppany.setTaxNum(remainApply.getTaxNum());
                        companyService.saveTenantCompany(existTenant, comppany);

                        companyApplyDao.deleteById(remainApply.getCompanyApplyId());
                    }
                }
            } else {
                throw new IllegalArgumentException("审核信息中的租户id不能空");
            }
        } else {
            throw new IllegalArgumentException("审核信息中的组织id不能空");
        }
    }

    /**
     * Throws when the DAO reports a positive count of companies matching the code or tax number;
     * otherwise returns normally.
     */
    public void isCompanyExists(String companyCode, String taxNum) {
        if (companyDao.validateExistCompany(companyCode, taxNum) > 0) {
            throw new IllegalArgumentException("已经有重复的税号或代码");
        }
    }

    /**
     * 驳回.
     *
     * @param applicationId 公司申请id
     * @param reason        驳回理由
     */
    @Transactional(rollbackFor = Exception.class)
    public void decline(long applicationId, String reason) {
        // The application is deleted first; its org struct row is deleted only when its id is
        // positive.
        CompanyApply existEntity = findById(applicationId);
        companyApplyDao.deleteById(existEntity.getCompanyApplyId());

        if (existEntity.getOrgStructId() != null && existEntity.getOrgStructId() > 0) {
            orgStructDao.deleteById(existEntity.getOrgStructId());
        }
    }

    /**
     * 审核.
     *
     * @param applicationProcess 预申请处理模型
     * @return 申请处理结果
     */
    @Transactional(rollbackFor = Exception.class)
    public CompanyApplyModel.Response.ApplicationProcessResult approve(CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        // Status 3 selects the approval path in processApplications.
        return this.processApplications(applicationProcess, 3);
    }

    /**
     * 拒绝.
     *
     * @param applicationProcess 预申请处理模型
     * @return 申请处理结果
     */
    @Transactional(rollbackFor = Exception.class)
    public CompanyApplyModel.Response.ApplicationProcessResult decline(CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        // Status 2 selects the decline path, which deletes the org struct row and the application.
        return this.processApplications(applicationProcess, 2);
    }

    private CompanyApplyModel.Response.ApplicationProcessResult processApplications(CompanyApplyModel.Request.ApplicationProcess applicationProcess, int status) {
        final List<Long> applicationIds = applicationProcess.getApplicationIds();
        // Ids with no row are simply absent from the iteration but still count in total, so each
        // counts as a failure.
        final Iterable<CompanyApply> existEntities = companyApplyDao.findAllById(applicationIds);
        // Example: 5 ids, 3 found, 2 processed fully, giving success 2 and fail 3.
        int total = applicationIds.size();
        int success = 0;
        for (CompanyApply existEntity : existEntities) {
            // Applications already at the target status are skipped and end up counted as
            // failures.
            if (existEntity.getStatus() == null || existEntity.getStatus() != status) {
                existEntity.setStatus(status);
                existEntity.setOperateReason(applicationProcess.getReason());
                try {
                    if (status == 3) {
                        final Long orgId = existEntity.getOrgStructId();
                        if (orgId != null && orgId > 0) {
                            final Long tenantId = existEntity.getTenantId();
                            if (tenantId != null && tenantId > 0) {
                                List<Company> existCompanies = companyDao.findByTaxNum(existEntity.getTaxNum());
                                Company company;
                                if (!existCompanies.isEmpty()) {
                                    company = existCompanies.stream().findFirst().get();
                                } else {
                                    // Relation properties are excluded from the copy, alongside
                                    // the quota fields that initCompany always skips.
                                    company = initCompany(existEntity, new String[]{"orgs", "hostTenant", "tenantRels", "companyNos"}, applicationProcess.getReason(), 1);
                                    company.setHostTenantId(tenantId);
                                    company = companyDao.saveAndFlush(company);
                                }

                                // Linking errors are logged and the item is skipped without
                                // counting as a success; the company saved just above remains.
                                try {
                                    orgStructDao.approve(orgId, company.getCompanyId(), 1, 1);
                                    Tenant tenant = tenantDao.findById(existEntity.getTenantId()).orElseThrow(() -> new IllegalArgumentException("错误的租户id(" + existEntity.getTenantId() + ")"));
                                    companyService.saveTenantCompany(tenant, company);

                                    companyApplyDao.deleteById(existEntity.getCompanyApplyId());
                                } catch (Exception e) {
                                    logger.warn(e.getMessage(), e);
                                    continue;
                                }
                            } else {
                                // A missing or non-positive tenant id skips the item silently, and
                                // it counts as a failure.
                                continue;
                            }
                        } else {
                            // A missing or non-positive org struct id is handled the same way.
                            continue;
                        }
                    } else if (status == 2) {
                        if (existEntity.getOrgStructId() != null && existEntity.getOrgStructId() > 0) {
                            orgStructDao.deleteById(existEntity.getOrgStructId());
                        }
                    }
                    // Only declines are deleted here, because approvals were already deleted
                    // inside the approval block. A failed delete is only logged, and the item
                    // still counts as a success.
                    try {
                        if (status != 3) {
                            companyApplyDao.deleteById(existEntity.getCompanyApplyId());
                        }
                    } catch (Exception e) {
                        logger.warn(e.getMessage(), e);
                    }

                    // Reached only when the status-specific work finished without an uncaught
                    // exception.
                    success++;
                } catch (Exception e) {
                    // Catches errors outside the inner tries, such as a failed org struct deletion
                    // on decline, so the loop moves on.
                    logger.warn(e.getMessage(), e);
                }
            }
        }

        // fail is derived from the requested id count, not from the rows found.
        final int fail = total - success;
        CompanyApplyModel.Response.ApplicationProcessResult result = new CompanyApplyModel.Response.ApplicationProcessResult();
        result.setSuccess(success);
        result.setFail(fail);

        return result;
    }

    /**
     * When several applications match, the first returned by the DAO wins; an empty or null list
     * gives an empty Optional.
     */
    public Optional<CompanyApply> findByTenantIdAndTaxNum(long tenantId, String taxNum) {
        List<CompanyApply> companyApplyList = companyApplyDao.findByTenantIdAndTaxNum(tenantId, taxNum);
        if (CollectionUtils.isEmpty(companyApplyList)) {
            return Optional.empty();
        } else {
            return Optional.of(companyApplyList.get(0));
        }
    }
}
