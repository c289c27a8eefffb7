package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.dao.CompanyTenantRelDao;
import com.calnelor.dao.CompanyTenantRelOperationDao;
import com.calnelor.domain.company.CompanyTenantRelOperationDto;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.entity.CompanyTenantRelOperation;
import com.calnelor.entity.OrgStruct;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompanyTenantRelOperationProcess {

    private static final Logger log = LoggerFactory.getLogger(CompanyTenantRelOperationProcess.class);

    private final CompanyTenantRelOperationService operationService;

    private final CompanyTenantRelOperationDao operationDao;

    private final CompanyTenantRelService companyTenantRelService;
    private final CompanyTenantRelDao companyTenantRelDao;

    private final OrgService orgService;

    private final SaveOrgService saveOrgService;

    public CompanyTenantRelOperationProcess(CompanyTenantRelOperationService operationService, CompanyTenantRelOperationDao operationDao,
                                            CompanyTenantRelService companyTenantRelService,
                                            CompanyTenantRelDao companyTenantRelDao, OrgService orgService, SaveOrgService saveOrgService) {
        this.operationService = operationService;
        this.operationDao = operationDao;
        this.companyTenantRelService = companyTenantRelService;
        this.companyTenantRelDao = companyTenantRelDao;
        this.orgService = orgService;
        this.saveOrgService = saveOrgService;
    }

    @Transactional(rollbackFor = Exception.class)
    public void accept(long operationId, String remark) {
        CompanyTenantRelOperation operation = operationService.findById(operationId, new HashSet<>());
        if (CompanyTenantRelOperationDto.Status.ACCEPTED.value() == operation.getStatus()) {
            throw new IllegalArgumentException("该邀请已经接受了, 请不要重复操作");
        }
        if (CompanyTenantRelOperationDto.Status.REFUSED.value() == operation.getStatus()) {
            throw new IllegalArgumentException("该邀请已经被拒绝了");
        }
        if(CompanyTenantRelOperationDto.Status.CANCELED.value() == operation.getStatus()) {
            throw new IllegalArgumentException("该邀请已经被取消了");
        }

        operation.setStatus(CompanyTenantRelOperationDto.Status.ACCEPTED.value());
        operation.setRelatedCompanyCode(remark);
        operation.setOperationType(0);
        operation = operationDao.saveAndFlush(operation);

        List<CompanyTenantRel> existRels = companyTenantRelDao.findByTenantIdAndCompanyId(operation.getTenantId(), operation.getCompanyId());
        if (existRels != null && !existRels.isEmpty()) {
            for (CompanyTenantRel existRel : existRels) {
                if((existRel.getSwitches() ^ operation.getSwitches()) > 0) {
                    companyTenantRelService.save(operation.getInvitingCompanyId(),
                            operation.getInvitingCompanyName(),
                            operation.getCompanyId(),
                            operation.getTenantId(),
                            operation.getRelatedCompanyId(),
                            operation.getRelatedTenantId(),
                            operation.getSwitches(),
                            existRel.getSwitches(),
                            operation.getInvoiceStartDate(),
                            operation.getStatementStartDate(),
                            remark);
                }
            }
        } else {
            List<OrgStruct> parentOrgs = orgService.findByTenantIdAndCompanyId(operation.getRelatedTenantId(), operation.getCompanyId());

            OrgStruct parentOrg;
            if (parentOrgs.isEmpty()) {
                Page<OrgStruct> rootOrgsPage = orgService.findRoots(operation.getRelatedTenantId(), PageRequest.ofSize(1));
                long relatedTenantId = operation.getRelatedTenantId();
                parentOrg = rootOrgsPage.stream().findAny().orElseThrow(() -> new IllegalArgumentException("被邀请的租户(" + relatedTenantId + ")没有根组织"));
            } else {
                parentOrg = parentOrgs.stream().findAny().orElseThrow(() -> new IllegalArgumentException("被邀请的租户没有父组织"));
            }

            final OrgModel.Request.Save saveOrg =
                    OrgModel.Request.Save.builder()
                            .tenantId(operation.getRelatedTenantId())
                            .orgName(operation.getCompanyName())
                            .orgDesc(operation.getCompanyName() + "(外部关联的公司)")
                            .orgType(OrgType.COMPANY.getValueStr())
                            .parentId(parentOrg.getOrgId())
                            .status(1)
                            .isOverwrite(Boolean.TRUE)
                            .uniqueCompany(Boolean.TRUE)
                            .withApplication(Boolean.FALSE)
                            .allowUseExistCompany(Boolean.TRUE)
                            .isAutoBindParentOrgUsers(Boolean.TRUE)
                            .isStrict(Boolean.FALSE)
                            .company(
                                    CompanyModel.Request.Save.builder()
                                            .companyId(operation.getCompanyId())
                                            .companyName(operation.getCompanyName())
                                            .taxNum(operation.getTaxNum())
                                            .companyCode(operation.getCompanyCode())
                                            .build()
                            )
                            .build();
            final PersistenceOrgContext persistenceOrgContext =
                    PersistenceOrgContext.of()
                            .orgRequest(saveOrg)
                            .allowUseExistCompany(Boolean.TRUE)
                            .withApplication(Boolean.FALSE)
                            .build();
            saveOrgService.persistenceOrg(persistenceOrgContext);

            companyTenantRelService.save(
                    operation.getInvitingCompanyId(),
                    operation.getInvitingCompanyName(),
                    operation.getCompanyId(),
                    operation.getTenantId(),
                    operation.getRelatedCompanyId(),
                    operation.getRelatedTenantId(),
                    operation.getSwitches(),
                    0,
                    operation.getInvoiceStartDate(),
                    operation.getStatementStartDate(),
                    remark);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void refuse(long operationId, String remark) {
        final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();

        CompanyTenantRelOperation operation = operationService.findById(operationId, new HashSet<>());
        if(!operation.getRelatedTenantId().equals(authorizedUser.getTenantId())) {
            throw new IllegalArgumentException("当前登录账户所在租户(" + authorizedUser.getTenantName() + ")和受邀租户(" + operation.getRelatedTenantName() + ")不一致");
        }
        if (CompanyTenantRelOperationDto.Status.ACCEPTED.value() == operation.getStatus()) {
            throw new IllegalArgumentException("该邀请已经接受了");
        }
        if (CompanyTenantRelOperationDto.Status.REFUSED.value() == operation.getStatus()) {
            throw new IllegalArgumentException("该邀请已经被拒绝了, 请不要重复操作");
        }
        if(CompanyTenantRelOperationDto.Status.CANCELED.value() == operation.getStatus()) {
            throw new IllegalArgumentException("该邀请已经被取消了");
        }
        operation.setStatus(CompanyTenantRelOperationDto.Status.REFUSED.value());
        operation.setAuditRemark(remark);

        operationDao.saveAndFlush(operation);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unrelateById(final long relId) {
        final CompanyTenantRel existRel = companyTenantRelService.findById(relId);
        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (authorizedUser == null ||
                authorizedUser.getTenantId().equals(existRel.getTenantId()) ||
                authorizedUser.getTenantId().equals(existRel.getRelatedTenantId()) ||
                authorizedUser.getTenantId().equals(existRel.getHostTenantId())) {
            orgService.deleteByTenantIdAndCompanyId(existRel.getRelatedTenantId(), existRel.getCompanyId());
            companyTenantRelDao.deleteById(existRel.getId());
            operationService.saveUnrelateOperation(existRel.getCompany(), existRel);
        } else {
            throw new IllegalArgumentException("没有权限执行此操作");
        }
    }
}
