/*
 * Records operations on company–tenant sharing: invitations raised by the current user's tenant,
 * cancellations of those invitations, and unrelate records copied from an existing relation.
 * invite checks, in order, the inviting company, the target company, the invited tenant, duplicate
 * relations and invitations, and the invited company. Only after all of these checks pass does it
 * save an operation with status INITED and operation type 0. Each failed check throws
 * IllegalArgumentException, and rollbackFor then rolls back the transaction. page and findById add
 * the "root" attribute before the attribute-driven DAO fetch, and cancel loads its operation
 * through findById. The two operationTrans overloads build the unsaved entity.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.CompanyDao;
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
import com.calnelor.query.CompanyQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompanyTenantRelOperationService {

	private static final Logger log = LoggerFactory.getLogger(CompanyTenantRelOperationService.class);

	private final CompanyTenantRelOperationDao operationDao;

	private final OrgStructDao orgDao;

	private final TenantDao tenantDao;

	private final CompanyDao companyDao;

	private final CompanyTenantRelDao companyTenantRelDao;

	public CompanyTenantRelOperationService(CompanyTenantRelOperationDao operationDao, OrgStructDao orgDao, TenantDao tenantDao, CompanyDao companyDao, CompanyTenantRelDao companyTenantRelDao) {
		this.operationDao = operationDao;
		this.orgDao = orgDao;
		this.tenantDao = tenantDao;
		this.companyDao = companyDao;
		this.companyTenantRelDao = companyTenantRelDao;
	}

	@Transactional(rollbackFor = Exception.class)
	public CompanyTenantRelOperation invite(CompanyTenantRelOperationModel.Request.Invitation model) {
		// The current user's tenant id scopes the inviting-org, company, relation and invitation
		// lookups below, and it becomes the operation's tenant.
		final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		final Long tenantId = authorizedUser.getTenantId();
		// 1. 查询邀请方公司是否存在
		final OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setCompanyId(model.getInvitingCompanyId());
		query.setTenantId(tenantId);
		query.setStatus(1);
		final List<OrgStruct> invitingOrgs = this.orgDao.findAll(OrgQueryHelper.querySpecification(query));
		// The inviting company must have at least one org under the current tenant that matches
		// status 1.
		if (invitingOrgs.isEmpty()) {
			final String message = "邀请方公司在当前租户下不不存在";
			throw new IllegalArgumentException(message);
		}
		// At least one of the name or the tax number is required; only null is tested, so an empty
		// string passes.
		if (model.getCompanyName() == null && model.getTaxNum() == null) {
			final String message = "非法的公司税号和名称必须填一个";
			log.info(message);
			throw new IllegalArgumentException(message);
		}
		// 2. 查询租户下的公司税号和名称
		final CompanyModel.Request.Query companyQuery = CompanyModel.Request.Query.builder()
				.tenantId(tenantId)
				.companyName(model.getCompanyName())
				.taxNum(model.getTaxNum())
				.companyNameLike(false)
				.status(1).build();
		List<Company> companies = this.companyDao.findAll(CompanyQueryHelper.querySpecification(companyQuery));
		// Null elements are dropped so that the emptiness check and findFirst only see real
		// companies.
		companies = companies.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		if (companies.isEmpty()) {
			final String message = "非法的公司税号(" + model.getTaxNum() + ")和名称(" + model.getCompanyName() + "),在租户(tenantId:" + tenantId + ")中不存在";
			log.info(message);
			throw new IllegalArgumentException(message);
		}
		// If several companies match, the first one the DAO returns is used; no sort is given, so
		// that order is not defined here.
		final Company company = companies.stream()
				.findFirst().get();
		// 3. 查询受邀租户代码
		final Tenant relatedTenant = this.tenantDao.findByTenantCode(model.getInvitatedTenantCode());
		if (relatedTenant == null) {
			final String message = "不存在的租户代码(" + model.getInvitatedTenantCode() + ")";
			log.info(message);
			throw new IllegalArgumentException(message);
		}
		// The invited tenant must differ from the company's host tenant; for example, a company
		// hosted by tenant 5 cannot be offered to tenant 5. A null host id never equals, so it
		// passes.
		if (relatedTenant.getTenantId().equals(company.getHostTenantId())) {
			final String message = "受邀方租户和公司所属租户不能为同一个";
			log.info(message);
			throw new IllegalArgumentException(message);
		}
		// 4. 查询关系是否已存在
		final CompanyTenantRel existRel = this.companyTenantRelDao.findByTenantIdAndCompanyIdAndRelatedTenantId(tenantId, company.getCompanyId(), relatedTenant.getTenantId());
		if (existRel != null) {
			final String message = "已经存在有一模一样的配置了, 不用重复提交";
			log.info(message);
			throw new IllegalArgumentException(message);
		}
		// 5. 查询邀请是否已存在
		final List<CompanyTenantRelOperation> existOperations = this.operationDao.findInvitionsByTenantIdAndCompanyIdAndRelatedTenantId(tenantId, company.getCompanyId(), relatedTenant.getTenantId());
		if (CollectionUtils.isNotEmpty(existOperations)) {
			final String message = "已经存在有一模一样的邀请了, 不用重复提交";
			log.info(message);
			throw new IllegalArgumentException(message);
		}
		// 6. 提交邀请配置信息
		final int switches = Switch.toValue(model.getSwitches());
		CompanyTenantRelOperation operation = operationTrans(authorizedUser, company, relatedTenant);
		operation.setSwitches(switches);
		operation.setInviteRemark(model.getRemark());

		// Only a positive invitingCompanyId causes its id and name to be copied; a null or zero id
		// leaves those fields unset.
		if (model.getInvitingCompanyId() != null && model.getInvitingCompanyId() > 0) {
			final Company invitingCompany = orgDao.findCompanyByTenantIdAndCompanyId(tenantId, model.getInvitingCompanyId());
			if (invitingCompany == null) {
				final String message = "找不到对应的所属租户主体公司(" + model.getInvitingCompanyId() + ")";
				log.info(message);
				throw new IllegalArgumentException(message);
			}
			operation.setInvitingCompanyId(invitingCompany.getCompanyId());
			operation.setInvitingCompanyName(invitingCompany.getCompanyName());
		}

		// This runs before anything is saved, so a missing required start date aborts the whole
		// invite.
		fillSwitches(operation, switches, model.getInvoiceStartDate(), model.getStatementStartDate());
		// 7. 填充受邀方公司信息
		final OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
		orgQuery.setTenantId(relatedTenant.getTenantId());
		orgQuery.setOrgType(OrgType.COMPANY.name());
		orgQuery.setTaxNum(model.getInvitatedTaxNum());
		orgQuery.setCompanyNameEqual(model.getInvitatedCompanyName());
		final List<OrgStruct> companyOrgs = this.orgDao.findAll(OrgQueryHelper.querySpecification(orgQuery), EntityGraphs.named("Org.graph"));
		if (companyOrgs.isEmpty()) {
			final String message = String.format("受邀方信息错误, 公司名称(" + model.getInvitatedCompanyName() + "), 税号(" + model.getInvitatedTaxNum() + ")");
			log.info(message);
			throw new IllegalArgumentException(message);
		}
		// When several orgs match, the first one supplies the related company id, code, name and
		// tax number.
		final OrgStruct relatedOrg = companyOrgs.stream().findFirst().get();
		operation.setRelatedCompanyId(relatedOrg.getCompanyId());
		operation.setRelatedCompanyCode(relatedOrg.getCompanyCode());
		operation.setRelatedCompanyName(relatedOrg.getCompanyName());
		operation.setRelatedTaxNum(relatedOrg.getTaxNum());
		// New invitations start as INITED with type 0; cancel accepts only INITED operations, and
		// saveUnrelateOperation uses type 1.
		operation.setStatus(CompanyTenantRelOperationDto.Status.INITED.value());
		operation.setOperationType(0);
		operation = this.operationDao.saveAndFlush(operation);
		// The company is set on the returned instance after the flush, so the caller gets it
		// without another lookup.
		operation.setCompany(company);
		return operation;
	}

	public Page<CompanyTenantRelOperation> page(CompanyTenantRelOperationModel.Request.Query query, Pageable pageable) {
		// Adds "root" to the caller's query object itself, on top of any attributes the caller
		// requested, before the paged fetch.
		query.addAttributes(Stream.of("root").collect(Collectors.toSet()));
		final Page<CompanyTenantRelOperation> page = this.operationDao.findAttributes(query, pageable);
		return page;
	}

	public List<CompanyTenantRelOperation> list(Specification<CompanyTenantRelOperation> specification, Sort sort) {
		return this.operationDao.findAll(specification, sort);
	}

	public CompanyTenantRelOperation findById(final long operationId, final Set<String> attributes) {
		final CompanyTenantRelOperationModel.Request.Query query = new CompanyTenantRelOperationModel.Request.Query();
		query.setId(operationId);
		query.setAttributes(attributes);
		// "root" is added after the caller's set is assigned, so it is requested even when the set
		// is empty, as in cancel.
		query.addAttribute("root");
		final CompanyTenantRelOperation operation = this.operationDao.findOneAttributes(query);
		return operation;
	}

	@Transactional(rollbackFor = Exception.class)
	public void cancel(final long operationId) {
		final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		final CompanyTenantRelOperation operation = this.findById(operationId, new HashSet<>());
		if (operation.getStatus().intValue() == CompanyTenantRelOperationDto.Status.CANCELED.value()) {
			throw new IllegalArgumentException("当前邀请已经撤销了");
		}
		// Only the tenant that created the invitation may cancel it; the Long ids are compared
		// with equals, not ==.
		if (!authorizedUser.getTenantId().equals(operation.getCreaterTenantId())) {
			throw new IllegalArgumentException("当前登录用户所在租户和该邀请创建人所在租户不一致");
		}
		if (operation.getStatus().intValue() != CompanyTenantRelOperationDto.Status.INITED.value()) {
			throw new IllegalArgumentException("当前邀请已经处理过了, 不能撤销");
		}
		// Only the status changes; saveAndFlush writes it before the transaction ends.
		operation.setStatus(CompanyTenantRelOperationDto.Status.CANCELED.value());
		this.operationDao.saveAndFlush(operation);
	}

	/**
	 * Handles the INVOICE and STATEMENT bits independently. A set bit requires its date and stores
	 * it; a clear bit stores null even if a date was passed. For example, a mask with only INVOICE
	 * set requires invoiceStartDate and clears statementStartDate.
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
	 * Builds an operation from an existing relation, marks it as operation type 1 and saves it.
	 * Unlike invite, it runs no validation and sets no status.
	 */
	public CompanyTenantRelOperation saveUnrelateOperation(Company company, CompanyTenantRel existRel){
		if(existRel.getCompany() != null && existRel.getCompany().getHostTenantId() != null &&
				existRel.getCompany().getHostTenantId() > 0){
			Tenant hostTenant = existRel.getCompany().getHostTenant();
			if(hostTenant == null || hostTenant.getCreateTime() == null){
				tenantDao.getById(existRel.getCompany().getHostTenantId());
			}
		}
		CompanyTenantRelOperation operation = operationTrans(company, existRel);
		operation.setOperationType(1);
		operation = this.operationDao.saveAndFlush(operation);
		return operation;
	}

	/**
	 * Copies the inviting company, the tenant, the host tenant, the switches and the related
	 * tenant and company from existRel. The company's id, tax number, name and code are taken from
	 * the company argument instead.
	 */
	private CompanyTenantRelOperation operationTrans(Company company, CompanyTenantRel existRel){
		final CompanyTenantRelOperation operation = new CompanyTenantRelOperation();

		operation.setInvitingCompanyId(existRel.getInvitingCompanyId());
		operation.setInvitingCompanyName(existRel.getInvitingCompanyName());

		operation.setTenantId(existRel.getTenantId());
		operation.setTenantCode(existRel.getTenantCode());
		operation.setTenantName(existRel.getTenantName());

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
	 * Fills in only the current user's tenant, the company's identity and the related tenant.
	 * invite then sets the switches, the inviting company, the related company, the status and the
	 * type.
	 */
	private CompanyTenantRelOperation operationTrans(IAuthorizedUser authorizedUser, Company company, Tenant relatedTenant){
		final CompanyTenantRelOperation operation = new CompanyTenantRelOperation();
		operation.setTenantId(authorizedUser.getTenantId());
		operation.setTenantCode(authorizedUser.getTenantCode());
		operation.setTenantName(authorizedUser.getTenantName());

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
