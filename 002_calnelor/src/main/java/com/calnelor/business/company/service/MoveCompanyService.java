/*
 * Moves a company and its dependent data to a target tenant: its host tenant, tenant relations,
 * orgs, service relations, users, org-user links, roles and role-user links. Each step is
 * delegated to PersistenceMoveCompanyService, and every step receives the same context object. All
 * steps run in one transaction, so an exception in any of them rolls back the whole move.
 */
package com.calnelor.business.company.service;

import com.calnelor.business.company.context.PersistenceMoveCompanyContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class MoveCompanyService.
 * 公司划转: 将公司主体及其租户关系, 组织, 服务关系, 用户, 角色等数据挂接到目标租户
 */
@Service
public class MoveCompanyService {

	private static final Logger log = LoggerFactory.getLogger(MoveCompanyService.class);

	private final PersistenceMoveCompanyService persistenceMoveCompanyService;

	public MoveCompanyService(PersistenceMoveCompanyService persistenceMoveCompanyService) {
		this.persistenceMoveCompanyService = persistenceMoveCompanyService;
	}

	/**
	 * 持久化Company试图, 不允许用private.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void persistenceCompany(final PersistenceMoveCompanyContext context) {
		// The steps share state through the context and run in a fixed order. The preprocessing
		// step comes first, and the batch save in finalSaveContext runs only after every move and
		// deletion step has updated the context.
		log.debug("persistenceMoveCompanyService.context = {}", context);
		//step 0:预处理
		persistenceMoveCompanyService.preProcess(context);
		//step 1:更新的主公司的租户ID
		persistenceMoveCompanyService.moveCompanyHost(context);
		//step 2:挂接到关系
		persistenceMoveCompanyService.moveTenantCompanyRels(context);
		//step 3:挂接到组织
		persistenceMoveCompanyService.moveOrgs(context);
		//step 4:挂接到公司服务关系
		persistenceMoveCompanyService.moveCompanyServiceRels(context);
		//step 5:挂接到用户
		persistenceMoveCompanyService.moveUsers(context);
		//step 6:挂接到用户组织
		persistenceMoveCompanyService.moveOrgUserRels(context);
		//step 7:挂接到角色
		persistenceMoveCompanyService.moveRoles(context);
		//step 8:挂接到角色用户关系
		persistenceMoveCompanyService.moveRoleUserRels(context);
		//step 9:处理待删除的角色用户关系
		persistenceMoveCompanyService.moveDelRoleUserRels(context);
		//step final:批量保存数据入库
		persistenceMoveCompanyService.finalSaveContext(context);
	}

}
