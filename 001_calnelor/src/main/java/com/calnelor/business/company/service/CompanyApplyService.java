/*
 * Handles company applications from submission through approval or rejection. apply stores a
 * CompanyApply for a tenant and tax number. Approval resolves a company by tax number, reusing an
 * existing one or building one through initCompany, links it to the application's org structure
 * and tenant through OrgStructDao and CompanyService, and then deletes the application. Declining
 * deletes the application and its org structure row. The batch approve and decline methods share
 * processApplications, which counts per-item successes and failures instead of failing as a whole.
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

@Service
public class CompanyApplyService {
    private static final Logger log = LoggerFactory.getLogger(CompanyApplyService.class);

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
     * The tax number must not be blank; Assert.isTrue throws IllegalArgumentException otherwise.
     * Reapplying with the same tenant and tax number while an application is pending is rejected.
     */
    public CompanyApply apply(long tenantId, long orgId, CompanyModel.Request.Save model) {
        String taxNum = model.getTaxNum();
        Assert.isTrue(StringUtils.isNotBlank(taxNum), "税号不能为空");

        // The effective tenant is hostTenantId when it is positive, otherwise the caller's
        // tenantId. For example, hostTenantId 7 with tenantId 3 checks and stores tenant 7, while
        // a null or 0 host falls back to 3. The assignment below repeats this choice, so the two
        // must stay in step.
        List<CompanyApply> companyApplies = companyApplyDao.findByTenantIdAndTaxNum(model.getHostTenantId() != null && model.getHostTenantId() > 0 ? model.getHostTenantId() : tenantId, taxNum);
        CompanyApply entity;
        // Any existing record for the tenant and tax-number pair causes rejection; its status is
        // not examined.
        if(companyApplies.isEmpty()) {
            entity = new CompanyApply();

        } else {
            throw new IllegalArgumentException("税号为:" + taxNum + "公司已申请, 待审批");
        }

        // Quota fields are excluded from the copy.
        BeanUtils.copyProperties(model, entity, null, Stream.of("cquota", "squota", "ceQuota", "juQuota", "seQuota", "vehicleLimit").toArray(String[]::new));
        // tenantId and hostTenantId both receive the same effective tenant, overwriting whatever
        // the property copy put there.
        if (model.getHostTenantId() != null && model.getHostTenantId() > 0) {
            entity.setTenantId(model.getHostTenantId());
            entity.setHostTenantId(model.getHostTenantId());
        } else {
            entity.setTenantId(tenantId);
            entity.setHostTenantId(tenantId);
        }
        // approve and decline later read this org structure id to link the approved company or to
        // delete the org row.
        entity.setOrgStructId(orgId);
        return companyApplyDao.saveAndFlush(entity);
    }

    /**
     * Builds the filter from the query model through CompanyApplyQueryHelper. The Specification
     * overloads below skip that step for callers that already have one.
     */
    public Page<CompanyApply> page(CompanyApplyModel.Request.Query query, Pageable pageable) {
        Specification<CompanyApply> specification = CompanyApplyQueryHelper.querySpecification(query);
        Page<CompanyApply> page = companyApplyDao.findAll(specification, pageable);
        return page;
    }

    public Page<CompanyApply> page(Specification<CompanyApply> specification, Pageable pageable) {
        return companyApplyDao.findAll(specification, pageable);
    }

    public List<CompanyApply> list(CompanyApplyModel.Request.Query query, Sort sort) {
        Specification<CompanyApply> specification = CompanyApplyQueryHelper.querySpecification(query);
        final List<CompanyApply> list = companyApplyDao.findAll(specification, sort);
        return list;
    }

    public List<CompanyApply> list(Specification<CompanyApply> specification, Sort sort) {
        return companyApplyDao.findAll(specification, sort);
    }

    public CompanyApply findById(long applyId) {
        // An unknown id throws IllegalArgumentException, so updateStatus, approve and decline
        // abort before writing anything.
        return companyApplyDao.findById(applyId).orElseThrow(() -> new IllegalArgumentException("未找到公司申请实体"));
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long applicationId, int status) {
        // Only the status is changed; all other fields of the stored application are kept.
        CompanyApply existEntity = findById(applicationId);
        existEntity.setStatus(status);
        companyApplyDao.saveAndFlush(existEntity);
    }

    /**
     * 初始化公司实体
     * @param companyApply 入参
     * @param ignoreProperties 排除的属性
     * @param reason 原因
     * @param status 状态
     * @return 公司实体
     */
    public Company initCompany(CompanyApply companyApply, String[] ignoreProperties, String reason, int status) {
        // The result is not persisted here: callers set hostTenantId and save it. The caller's
        // ignoreProperties are passed along with the quota names.
        Company company = new Company();
        BeanUtils.copyProperties(companyApply, company, ignoreProperties, Stream.of("cquota", "squota", "ceQuota", "juQuota", "seQuota", "vehicleLimit").toArray(String[]::new));
        company.setOperateReason(reason);
        // A blank code left after the copy is replaced by a random UUID string, so a new company
        // always has a company code.
        if (StringUtils.isBlank(company.getCompanyCode())) {
            String companyCode = UUID.randomUUID().toString();
            company.setCompanyCode(companyCode);
        }
        company.setStatus(status);
        return company;
    }

    @Transactional(rollbackFor = Exception.class)
    public void approve(long applicationId, String reason) {
        CompanyApply companyApply = findById(applicationId);

        Long orgId = companyApply.getOrgStructId();
        // All three checks run before any write, so an application without a positive org id,
        // without a positive tenant id or with an unknown tenant changes nothing.
        if(orgId == null || orgId <= 0) {
            throw new IllegalArgumentException("审核信息中的组织id不能空");
        }
        Long tenantId = companyApply.getTenantId();
        if(tenantId == null || tenantId <= 0) {
            throw new IllegalArgumentException("审核信息中的租户id不能空");
        }

				Tenant tenant = this.tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("错误的租户id(" + tenantId + ")"));

        // Companies are matched by tax number alone. When several match, the first one in unsorted
        // order is reused, so approval does not create a second company for a tax number that
        // already has one.
        final List<Company> existCompanies = companyDao.listAttributes(CompanyModel.Request.Query.builder()
                .taxNum(companyApply.getTaxNum())
                .attributes(Stream.of("root").collect(Collectors.toSet()))
                .build(), Sort.unsorted());
        Company company;
        if (!existCompanies.isEmpty()) {
            company = existCompanies.stream().findFirst().get();
        } else {
            // A new company gets status 1 and the application's tenant as host. saveAndFlush
            // returns the entity with its generated id, which the org and tenant links below need.
            company = initCompany(companyApply, null, reason, 1);
            company.setHostTenantId(tenantId);
            company = companyDao.saveAndFlush(company);
        }

        orgStructDao.approve(orgId, company.getCompanyId(), 1, 1);

        companyService.saveTenantCompany(tenant, company);

        companyApplyDao.deleteById(applicationId);

        // Every other application with the same tax number, from any tenant, is then approved
        // against the same company. Each one links its own org structure and tenant and is then
        // deleted.
        final List<CompanyApply> companyApplies = this.companyApplyDao.findByTaxNum(company.getTaxNum());
        if (!companyApplies.isEmpty()) {
            for (CompanyApply remainApply : companyApplies) {
                orgStructDao.approve(remainApply.getOrgStructId(), company.getCompanyId(), 1, 1);

								// Optional.get throws NoSuchElementException when the tenant is
								// missing. Because of rollbackFor = Exception.class, that rolls
								// back the whole approval, including the main application.
								Tenant existTenant = tenantDao.findById(remainApply.getTenantId()).get();
								// The tenant link is built from the application's own name, code
								// and tax number, with the id of the resolved company.
								Company comppany = new Company();
								comppany.setCompanyName(remainApply.getCompanyName());
								comppany.setCompanyCode(remainApply.getCompanyCode());
								comppany.setCompanyId(company.getCompanyId());
								comppany.setTaxNum(remainApply.getTaxNum());
                companyService.saveTenantCompany(existTenant, comppany);

                companyApplyDao.deleteById(remainApply.getCompanyApplyId());
            }
        }
    }

    /**
     * Returns normally when validateExistCompany reports zero matches for the code or tax number;
     * any positive count throws instead.
     */
    public void isCompanyExists(String companyCode, String taxNum) {
        if(companyDao.validateExistCompany(companyCode, taxNum) > 0) {
            throw new IllegalArgumentException("已经有重复的税号或代码");
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void decline(long applicationId, String reason) {
        // A missing application throws before anything is deleted. The org structure row is
        // removed only when its id is positive.
        CompanyApply existEntity = findById(applicationId);
        companyApplyDao.deleteById(existEntity.getCompanyApplyId());
        if (existEntity.getOrgStructId()!=null&&existEntity.getOrgStructId() > 0) {
            orgStructDao.deleteById(existEntity.getOrgStructId());
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public CompanyApplyModel.Response.ApplicationProcessResult approve(CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        // Status 3 selects the approval branch in processApplications, and the decline overload
        // passes 2.
        return processApplications(applicationProcess, 3);
    }

    @Transactional(rollbackFor = Exception.class)
    public CompanyApplyModel.Response.ApplicationProcessResult decline(CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        return processApplications(applicationProcess, 2);
    }

    private CompanyApplyModel.Response.ApplicationProcessResult processApplications(CompanyApplyModel.Request.ApplicationProcess applicationProcess, int status) {
        final List<Long> applicationIds = applicationProcess.getApplicationIds();
        final Iterable<CompanyApply> existEntities = companyApplyDao.findAllById(applicationIds);
        // total counts the requested ids, while the loop sees only the entities found. For
        // example, 5 ids with 4 found, 1 already at the target status and 1 lacking an org id give
        // success 2 and fail 3.
        int total = applicationIds.size();
        int success = 0;
        for(CompanyApply existEntity : existEntities) {
            // An application already at the target status is skipped without touching success, so
            // it is reported as a failure.
            if(existEntity.getStatus() == null || existEntity.getStatus() != status) {
                existEntity.setStatus(status);
                existEntity.setOperateReason(applicationProcess.getReason());
                try {
                    if (status == 3) {
                        Long orgId = existEntity.getOrgStructId();
                        // Skipping here leaves the application in place and counts it as failed.
                        if (orgId == null || orgId <= 0) {
                            continue;
                        }

                        Long tenantId = existEntity.getTenantId();
                        if (tenantId == null || tenantId <= 0) {
                            continue;
                        }

                        // Company resolution matches the single approve: the first company with
                        // the same tax number is reused, otherwise a new one with status 1 is
                        // built and saved.
                        final List<Company> existCompanies = companyDao.listAttributes(CompanyModel.Request.Query.builder()
                                .taxNum(existEntity.getTaxNum())
                                .attributes(Stream.of("root").collect(Collectors.toSet()))
                                .build(), Sort.unsorted());
                        Company company;
                        if (!existCompanies.isEmpty()) {
                            company = existCompanies.stream().findFirst().get();
                        } else {
                            // Unlike the single approve, the association properties orgs,
                            // hostTenant, tenantRels and companyNos are left out of the copy into
                            // the new company.
                            company = initCompany(existEntity, Stream.of("orgs", "hostTenant", "tenantRels", "companyNos").toArray(String[]::new), applicationProcess.getReason(), 1);
                            company.setHostTenantId(tenantId);
                            company = companyDao.saveAndFlush(company);
                        }

                        // Failures while linking the org or the tenant are logged and the item is
                        // counted as failed. A company created just above is not removed.
                        try {
                            orgStructDao.approve(orgId, company.getCompanyId(), 1, 1);

														Tenant tenant = this.tenantDao.findById(existEntity.getTenantId()).orElseThrow(() -> new IllegalArgumentException("错误的租户id(" + existEntity.getTenantId() + ")"));

                            companyService.saveTenantCompany(tenant, company);
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                            continue;
                        }
                    } else if (status == 2) {
                        if (existEntity.getOrgStructId()!=null&&existEntity.getOrgStructId() > 0) {
                            orgStructDao.deleteById(existEntity.getOrgStructId());
                        }
                    }

                    // A failed delete is only logged, so the item still counts as a success.
                    try {
                        companyApplyDao.deleteById(existEntity.getCompanyApplyId());
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                    success++;
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
        }
        // fail is derived rather than counted, so it includes requested ids that matched no entity
        // as well as skipped and failed entities.
        final int fail = total - success;
        final CompanyApplyModel.Response.ApplicationProcessResult result = new CompanyApplyModel.Response.ApplicationProcessResult();
        result.setSuccess(success);
        result.setFail(fail);
        return result;
    }

	/**
	 * 通过租户id和税号查找申请
	 * @param tenantId 租户id
	 * @param taxNum 税号
	 * @return 申请实体
	 */
	public Optional<CompanyApply> findByTenantIdAndTaxNum(long tenantId, String taxNum) {
		final List<CompanyApply> companyApplyList = this.companyApplyDao.findByTenantIdAndTaxNum(tenantId, taxNum);
		// Spring's CollectionUtils.isEmpty treats a null list as empty. When several applications
		// match, the first one in list order is returned.
		if(CollectionUtils.isEmpty(companyApplyList)) {
			return Optional.empty();
		}
		return Optional.of(companyApplyList.get(0));
	}
}
