/*
 * Records invitations and unlink actions between a company and another tenant as operation rows,
 * and reads those rows back. invite checks the caller's tenant, the company, the invited tenant
 * and the invited company, and rejects duplicates, before it saves an INITED invitation. cancel
 * later moves such a row to CANCELED. page and findById switch to tuple queries when host tenant
 * fields are asked for, and copy those columns onto the returned entities. saveUnrelateOperation
 * turns an existing relation into an unlink row, and the two operationTrans overloads build the
 * unsaved rows for both paths.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.CompanyTenantRelDao;
import com.calnelor.dao.CompanyTenantRelOperationDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.company.CompanyTenantRelOperationDto;
import com.calnelor.domain.company.Switch;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.entity.CompanyTenantRelOperation;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.query.CompanyTenantRelOperationQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Tuple;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompanyTenantRelOperationService {
    private static final Logger logger = LoggerFactory.getLogger(CompanyTenantRelOperationService.class);
    /**
     * Data access for operation rows, org structures and companies, tenants, and existing
     * company-tenant relations; the constructor sets each one and it is never reassigned.
     */
    private final CompanyTenantRelOperationDao operationDao;
    private final OrgStructDao orgDao;
    private final TenantDao tenantDao;
    private final CompanyTenantRelDao companyTenantRelDao;

    /**
     * Spring injects the four DAOs through this single constructor.
     */
    public CompanyTenantRelOperationService(CompanyTenantRelOperationDao operationDao, OrgStructDao orgDao, TenantDao tenantDao, CompanyTenantRelDao companyTenantRelDao) {
        this.operationDao = operationDao;
        this.orgDao = orgDao;
        this.tenantDao = tenantDao;
        this.companyTenantRelDao = companyTenantRelDao;
    }

    /**
     * 公司租户关联邀请
     *
     * @param model 邀请参数
     * @return 保存后的邀请操作记录
     */
    @Transactional(rollbackFor = Exception.class)
    public CompanyTenantRelOperation invite(CompanyTenantRelOperationModel.Request.Invitation model) {
        // The caller comes from the security context; its tenant id scopes every lookup below and
        // becomes the operation's own tenant.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();

        // Checks that the inviting company exists as an org with status 1 inside the caller's
        // tenant; an empty result rejects the invitation before anything else is read.
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setCompanyId(model.getInvitingCompanyId());
        query.setTenantId(tenantId);
        query.setStatus(1);
        List<OrgStruct> invitingOrgs = this.orgDao.findAll(
                OrgQueryHelper.querySpecification(query)
        );
        if (invitingOrgs.isEmpty()) {
            throw new IllegalArgumentException("邀请方公司在当前租户下不不存在");
        }
        Company company = null;
        // The company is looked up only when a name or tax number is given. With both null,
        // company stays null and the null check further down rejects the request, but only after
        // the invited tenant code has been checked, so a bad tenant code is reported first.
        if (model.getCompanyName() != null || model.getTaxNum() != null) {
            List<Company> companies = this.orgDao.findCompaniesByTenantIdAndCompanyNameAndTaxNum(tenantId, model.getCompanyName(), model.getTaxNum());

            if (companies == null || companies.isEmpty()) {
                String message = "非法的公司税号(" + model.getTaxNum() + ")和名称(" + model.getCompanyName() + ")";
                logger.warn(message);
                throw new IllegalArgumentException(
                        message
                );
            }
            // 找到第一个非空的
            company = companies.stream().filter(Objects::nonNull).findFirst().orElse(null);
        }

        // 根据受邀方租户代码找到受邀方租户
        Tenant relatedTenant = this.tenantDao.findByTenantCode(model.getInvitatedTenantCode());
        if (relatedTenant == null) {
            String message = "不存在的租户代码(" + model.getInvitatedTenantCode() + ")";
            logger.warn(message);
            throw new IllegalArgumentException(
                    message
            );
        }
        // Inviting a company's own host tenant is refused; for example, a company hosted by tenant
        // 7 with an invited code that resolves to tenant 7 fails here.
        if (company != null && relatedTenant.getTenantId().equals(company.getHostTenantId())) {
            String message = "受邀方租户和公司所属租户不能为同一个";
            logger.warn(message);
            throw new IllegalArgumentException(
                    message
            );
        }
        if (company == null) {
            String message = "公司税号(" + model.getTaxNum() + ")和名称(" + model.getCompanyName() + ")不能为空";
            logger.warn(message);
            throw new IllegalArgumentException(
                    message
            );
        }
        // First duplicate guard: an existing relation for the same tenant, company and invited
        // tenant blocks a new invitation.
        CompanyTenantRel existRel = this.companyTenantRelDao.findByTenantIdAndCompanyIdAndRelatedTenantId(
                tenantId, company.getCompanyId(), relatedTenant.getTenantId()
        );
        if (existRel != null) {
            String message = "已经存在有一模一样的配置了, 不用重复提交";
            logger.warn(message);
            throw new IllegalArgumentException(
                    message
            );
        }
        // Second duplicate guard: any invitation for the same triple that this DAO query returns
        // also blocks; which statuses count is decided inside that query.
        List<CompanyTenantRelOperation> existOperations = this.operationDao.findInvitionsByTenantIdAndCompanyIdAndRelatedTenantId(
                tenantId, company.getCompanyId(), relatedTenant.getTenantId()
        );
        if (CollectionUtils.isNotEmpty(existOperations)) {
            String message = "已经存在有一模一样的邀请了, 不用重复提交";
            logger.info(message);
            throw new IllegalArgumentException(
                    message
            );
        }

        // The request's switch flags are folded into one int bit mask, which is stored on the row
        // and also drives fillSwitches.
        int switches = Switch.toValue(model.getSwitches());
        CompanyTenantRelOperation operation = operationTrans(authorizedUser, company, relatedTenant);
        operation.setSwitches(switches);
        operation.setInviteRemark(model.getRemark());
        // The inviting company is optional: a null, zero or negative id skips this block and
        // leaves the inviting fields unset, while a positive id must resolve to a company in the
        // caller's tenant.
        if (model.getInvitingCompanyId() != null && model.getInvitingCompanyId() > 0) {
            Company invitingCompany = this.orgDao.findCompanyByTenantIdAndCompanyId(
                    tenantId, model.getInvitingCompanyId()
            );
            if (invitingCompany == null) {
                String message = "找不到对应的所属租户主体公司(" + model.getInvitingCompanyId() + ")";
                logger.info(message);
                throw new IllegalArgumentException(
                        message
                );
            }
            operation.setInvitingCompanyId(invitingCompany.getCompanyId());
            operation.setInvitingCompanyName(invitingCompany.getCompanyName());
        }
        // Runs before the insert, so a missing start date for an enabled switch aborts the call
        // and nothing is saved.
        fillSwitches(operation, switches, model.getInvoiceStartDate(), model.getStatementStartDate());

        // Resolves the invited company inside the invited tenant by org type COMPANY, tax number
        // and exact name; the Org.graph entity graph is applied to the query.
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(relatedTenant.getTenantId());
        orgQuery.setOrgType(OrgType.COMPANY.name());
        orgQuery.setTaxNum(model.getInvitatedTaxNum());
        orgQuery.setCompanyNameEqual(model.getInvitatedCompanyName());
        List<OrgStruct> companyOrgs = this.orgDao.findAll(
                OrgQueryHelper.querySpecification(orgQuery), EntityGraphs.named("Org.graph")
        );
        if (companyOrgs.isEmpty()) {
            String message = String.format("受邀方信息错误, 公司名称(%s), 税号(%s)", model.getInvitatedCompanyName(), model.getInvitatedTaxNum());
            logger.info(message);
            throw new IllegalArgumentException(
                    message
            );
        }
        // When several orgs match, the first in result order is used; the empty case was already
        // rejected, so get() cannot fail here.
        OrgStruct relatedOrg = companyOrgs.stream().findFirst().get();
        operation.setRelatedCompanyId(relatedOrg.getCompanyId());
        operation.setRelatedCompanyCode(relatedOrg.getCompanyCode());
        operation.setRelatedCompanyName(relatedOrg.getCompanyName());
        operation.setRelatedTaxNum(relatedOrg.getTaxNum());

        // New invitations start as INITED, the only status that cancel accepts.
        operation.setStatus(CompanyTenantRelOperationDto.Status.INITED.value());
        // 0: 邀请
        operation.setOperationType(0);

        // saveAndFlush writes the row at once inside the transaction; the company is then set on
        // the returned entity, after the save, for the caller's use.
        operation = this.operationDao.saveAndFlush(operation);
        operation.setCompany(company);
        return operation;
    }

    /**
     * 公司租户授权关系操作分页
     *
     * @param query    查询参数
     * @param pageable 分页参数
     * @return 操作记录分页
     */
    public Page<CompanyTenantRelOperation> page(final CompanyTenantRelOperationModel.Request.Query query, final Pageable pageable) {
        Page<CompanyTenantRelOperation> page;

        // Extension names are matched case-insensitively and unknown names are ignored. Each match
        // is also written back onto the caller's query object, which findTuples and the mapping
        // below both read.
        boolean isTuple = false;
        boolean hasHostTenantId = false;
        boolean hasHostTenantCode = false;
        boolean hasHostTenantName = false;
        if (query.getWithExtendParamSet() != null && !query.getWithExtendParamSet().isEmpty()) {
            for (String withExtendParam : query.getWithExtendParamSet()) {
                if ("hostTenantId".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantId = true;
                    query.setHasHostTenantId(true);
                } else if ("hostTenantCode".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantCode = true;
                    query.setHasHostTenantCode(true);
                } else if ("hostTenantName".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantName = true;
                    query.setHasHostTenantName(true);
                }
            }
            // A non-short-circuit OR of the three flags; with a null or empty set, isTuple stays
            // false and the plain specification path runs.
            isTuple = hasHostTenantId | hasHostTenantCode | hasHostTenantName;
            query.setTuple(isTuple);
        }
        if (isTuple) {
            // Each tuple row carries the entity under the alias operation, plus the host tenant
            // columns that were asked for; a null column leaves the entity's own value untouched.
            Page<Tuple> tuples = this.operationDao.findTuples(query, pageable);
            List<CompanyTenantRelOperation> contents = tuples.getContent().stream()
                    .map(tuple -> {
                        CompanyTenantRelOperation operation = tuple.get(
                                "operation", CompanyTenantRelOperation.class
                        );
                        if (operation != null) {
                            if (query.isHasHostTenantId()) {
                                Long hostTenantId = tuple.get("hostTenantId", Long.class);
                                if (hostTenantId != null) {
                                    operation.setHostTenantId(hostTenantId);
                                }
                            }
                            if (query.isHasHostTenantCode()) {
                                String hostTenantCode = tuple.get("hostTenantCode", String.class);
                                if (hostTenantCode != null) {
                                    operation.setHostTenantCode(hostTenantCode);
                                }
                            }
                            if (query.isHasHostTenantName()) {
                                String hostTenantName = tuple.get("hostTenantName", String.class);
                                if (hostTenantName != null) {
                                    operation.setHostTenantName(hostTenantName);
                                }
                            }
                        }
                        return operation;
                    }).collect(Collectors.toList());
            // Rebuilds the page with the same pageable and the tuple query's total, so the paging
            // data matches the database count.
            page = new PageImpl<>(contents, pageable, tuples.getTotalElements());
        } else {
            // Without extension fields, a specification built from the same query drives an
            // ordinary entity query.
            Specification<CompanyTenantRelOperation> specification = CompanyTenantRelOperationQueryHelper.querySpecification(query);

            page = this.operationDao.findAll(specification, pageable);
        }

        return page;
    }

    /**
     * Passes the specification and sort straight to the DAO, without paging.
     */
    public List<CompanyTenantRelOperation> list(final Specification<CompanyTenantRelOperation> specification, final Sort sort) {
        return this.operationDao.findAll(specification, sort);
    }

    /**
     * 按照ID查询公司租户操作授权关系
     *
     * @param operationId 公司租户配置记录ID
     * @return 授权关系记录
     */
    public CompanyTenantRelOperation findById(final long operationId, Set<String> withExtendParams) {
        // Handles extensions the same way page does, but keeps the flags in local variables and
        // builds a fresh query keyed by id, so the caller's set is not changed.
        CompanyTenantRelOperation operation;
        boolean isTuple = false;
        boolean hasHostTenantId = false;
        boolean hasHostTenantCode = false;
        boolean hasHostTenantName = false;
        if (withExtendParams != null && !withExtendParams.isEmpty()) {
            for (String withExtendParam : withExtendParams) {
                if ("hostTenantId".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantId = true;
                } else if ("hostTenantCode".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantCode = true;
                } else if ("hostTenantName".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantName = true;
                }
            }
            isTuple = hasHostTenantId | hasHostTenantCode | hasHostTenantName;
        }
        if (isTuple) {
            CompanyTenantRelOperationModel.Request.Query query = new CompanyTenantRelOperationModel.Request.Query();
            query.setId(operationId);
            query.setTuple(true);
            if (hasHostTenantId) {
                query.setHasHostTenantId(true);
            }
            if (hasHostTenantCode) {
                query.setHasHostTenantCode(true);
            }
            if (hasHostTenantName) {
                query.setHasHostTenantName(true);
            }
            // A tuple without an operation counts as not found and raises the same message as the
            // plain path.
            Tuple tuple = this.operationDao.findTuple(query);
            operation = tuple.get("operation", CompanyTenantRelOperation.class);
            if (operation != null) {
                if (hasHostTenantId) {
                    Long hostTenantId = tuple.get("hostTenantId", Long.class);
                    if (hostTenantId != null) {
                        operation.setHostTenantId(hostTenantId);
                    }
                }
                if (hasHostTenantCode) {
                    String hostTenantCode = tuple.get("hostTenantCode", String.class);
                    if (hostTenantCode != null) {
                        operation.setHostTenantCode(hostTenantCode);
                    }
                }
                if (hasHostTenantName) {
                    String hostTenantName = tuple.get("hostTenantName", String.class);
                    if (hostTenantName != null) {
                        operation.setHostTenantName(hostTenantName);
                    }
                }
            } else {
                String message = "未找到公司租户关联关系(" + operationId + ")操作实体";
                logger.info(message);
                throw new IllegalArgumentException(
                        message
                );
            }
        } else {
            // Plain lookup by primary key; if nothing is found, an IllegalArgumentException is
            // raised.
            operation = this.operationDao.findById(operationId).orElseThrow(
                    () -> new IllegalArgumentException("未找到公司租户关联关系(" + operationId + ")操作实体")
            );
        }
        return operation;
    }

    /**
     * 取消自己发起的邀请
     *
     * @param operationId 操作记录ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void cancel(long operationId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // An empty extension set forces the plain lookup, so an unknown id fails here before any
        // status check.
        CompanyTenantRelOperation operation = findById(operationId, Collections.emptySet());

        // Only an operation that is still INITED may move to CANCELED.
        if (operation.getStatus() == CompanyTenantRelOperationDto.Status.CANCELED.value()) {
            throw new IllegalArgumentException("当前邀请已经撤销了");
        }

        // Only a user from the tenant that created the invitation may cancel it; the ids are
        // compared with equals, not ==.
        if (!authorizedUser.getTenantId().equals(operation.getCreaterTenantId())) {
            throw new IllegalArgumentException("当前登录用户所在租户和该邀请创建人所在租户不一致");
        }
        // Any status other than INITED, such as an invitation already processed, blocks the
        // cancel; the CANCELED check above only gives a more specific message for that one case.
        if (operation.getStatus() != CompanyTenantRelOperationDto.Status.INITED.value()) {
            throw new IllegalArgumentException("当前邀请已经处理过了, 不能撤销");
        }
        operation.setStatus(CompanyTenantRelOperationDto.Status.CANCELED.value());

        this.operationDao.saveAndFlush(operation);
    }

    /**
     * Keeps each start date only when its bit is set in switches and clears it otherwise, so a
     * date sent for a disabled switch is dropped. For example, a mask with the INVOICE bit set and
     * STATEMENT clear, with both dates given, keeps invoiceStartDate and stores a null
     * statementStartDate; the same mask without an invoice date throws.
     */
    private void fillSwitches(CompanyTenantRelOperation operation, int switches, Date invoiceStartDate, Date statementStartDate) {
        if (BinaryUtils.is(Switch.INVOICE, switches)) {
            if (invoiceStartDate == null) {
                throw new IllegalArgumentException("开启包含历史发票必须填写共享历史发票起始日期");
            }
            operation.setInvoiceStartDate(invoiceStartDate);
        } else {
            operation.setInvoiceStartDate(null);
        }
        if (BinaryUtils.is(Switch.STATEMENT, switches)) {
            if (statementStartDate == null) {
                throw new IllegalArgumentException("开启包含历史结算单必须填写共享历史结算单起始日期");
            }
            operation.setStatementStartDate(statementStartDate);
        } else {
            operation.setStatementStartDate(null);
        }
    }

    /**
     * 保存取消关联和解除关联的动作
     *
     * @param company 租户-公司对象
     * @param existRel   租户-公司 关系
     * @return 保存后的操作记录
     */
    public CompanyTenantRelOperation saveUnrelateOperation(Company company, CompanyTenantRel existRel) {
        // The host tenant check runs only when the relation's company has a positive host tenant
        // id; the tenant is then fetched by id if the company's host tenant is absent or has no
        // create time.
        if (existRel.getCompany() != null && existRel.getCompany().getHostTenantId() != null && existRel.getCompany().getHostTenantId() > 0) {
            Tenant hostTenant = existRel.getCompany().getHostTenant();
            if (hostTenant == null || hostTenant.getCreateTime() == null) {
                this.tenantDao.getById(existRel.getCompany().getHostTenantId());
            }
        }
        // Builds the unlink row from the existing relation, then marks it as type 1 before it is
        // saved and flushed.
        CompanyTenantRelOperation operation = operationTrans(company, existRel);
        // 1: 解除关联
        operation.setOperationType(1);

        operation = this.operationDao.saveAndFlush(operation);
        return operation;
    }

    /**
     * Copies the relation's inviting company, tenant, host tenant, switches, related tenant and
     * related company fields; from the company it takes only id, tax number, name and code, so the
     * row records the relation as it stood at unlinking.
     */
    private CompanyTenantRelOperation operationTrans(Company company, CompanyTenantRel existRel) {
        CompanyTenantRelOperation operation = new CompanyTenantRelOperation();
        operation.setInvitingCompanyId(existRel.getInvitingCompanyId());
        operation.setInvitingCompanyName(existRel.getInvitingCompanyName());
        operation.setTenantId(existRel.getTenantId());
        operation.setTenantCode(existRel.getTenantCode());
        operation.setTenantName(existRel.getTenantName());

        // 冗余包含了所有公司属性
        operation.setCompanyId(company.getCompanyId());
        operation.setHostTenantId(existRel.getHostTenantId());
        operation.setHostTenantName(existRel.getHostTenantName());
        operation.setHostTenantCode(existRel.getHostTenantCode());
        operation.setTaxNum(company.getTaxNum());
        operation.setCompanyName(company.getCompanyName());
        operation.setCompanyCode(company.getCompanyCode());

        operation.setSwitches(existRel.getSwitches());

        operation.setRelatedTenantId(existRel.getRelatedTenantId());
        operation.setRelatedTenantCode(existRel.getRelatedTenantCode());
        operation.setRelatedTenantName(existRel.getRelatedTenantName());

        operation.setRelatedCompanyId(existRel.getRelatedCompanyId());
        operation.setRelatedCompanyName(existRel.getRelatedCompanyName());
        operation.setRelatedTaxNum(existRel.getRelatedTaxNum());
        operation.setRelatedCompanyCode(existRel.getRelatedCompanyCode());
        return operation;
    }

    /**
     * Builds the base invitation row: the own tenant comes from the logged-in user, the company
     * identity from the resolved company, and the related tenant from the invited tenant. invite
     * fills in the related company, switches, status and type afterwards.
     */
    private CompanyTenantRelOperation operationTrans(IAuthorizedUser authorizedUser, Company company, Tenant relatedTenant) {
        CompanyTenantRelOperation operation = new CompanyTenantRelOperation();
        operation.setTenantId(authorizedUser.getTenantId());
        operation.setTenantCode(authorizedUser.getTenantCode());
        operation.setTenantName(authorizedUser.getTenantName());

        // 冗余包含了所有公司属性
        operation.setCompanyId(company.getCompanyId());
        operation.setTaxNum(company.getTaxNum());
        operation.setCompanyName(company.getCompanyName());
        operation.setCompanyCode(company.getCompanyCode());

        operation.setRelatedTenantId(relatedTenant.getTenantId());
        operation.setRelatedTenantCode(relatedTenant.getTenantCode());
        operation.setRelatedTenantName(relatedTenant.getTenantName());
        return operation;
    }
}
