/*
 * Moves a company into a new tenant inside one transaction. preProcess always runs first. When the
 * context asks for immediate execution, the move steps run in a fixed order: host, tenant links,
 * orgs, service links, users, org-user links, roles and role-user links, and then the context is
 * saved. Otherwise only the context's SQL is saved.
 */
package com.calnelor.business.company.service;

import com.calnelor.business.company.context.PersistenceMoveCompanyContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 迁移公司服务
 *
 */
@Service
public class MoveCompanyService {

    private static final Logger log = LoggerFactory.getLogger(MoveCompanyService.class);

    private final PersistenceMoveCompanyService persistenceMoveCompanyService;

    public MoveCompanyService(PersistenceMoveCompanyService persistenceMoveCompanyService) {
        this.persistenceMoveCompanyService = persistenceMoveCompanyService;
    }

    /**
     * 公司转移至新租户下
     * @param context 上下文
     */
    @Transactional(rollbackFor = Exception.class)
    public void persistenceCompany(PersistenceMoveCompanyContext context) {
        // Logs the whole context at debug level before any step runs.
        log.debug("persistenceMoveCompanyService.context = {}", context);
        // 第一步：预处理
        persistenceMoveCompanyService.preProcess(context);

        // 立即执行迁移，否则只保存迁移脚本
        if (context.getNowExecute()) {

            // 第二步：业务租户公司（更新公司直接所在租户）
            persistenceMoveCompanyService.moveCompanyHost(context);

            // 第三步：租户公司关联关系
            persistenceMoveCompanyService.moveTenantCompanyRels(context);

            // 第四步：公司组织
            persistenceMoveCompanyService.moveOrgs(context);

            // 第五步：公司服务开通
            // 第六步：租户服务开通
            persistenceMoveCompanyService.moveCompanyServiceRels(context);
            persistenceMoveCompanyService.moveTenantServiceRels(context);

            // 第七步：用户信息
            persistenceMoveCompanyService.moveUsers(context);

            // 第八步：部门关联人员数据
            persistenceMoveCompanyService.moveOrgUserRels(context);

            // 第九步：角色
            persistenceMoveCompanyService.moveRoles(context);

            // 第十步：角色关联用户
            persistenceMoveCompanyService.moveRoleUserRels(context);

            // 最后一步：删除角色关联用户并保存上下文
            persistenceMoveCompanyService.moveDelRoleUserRels(context);
            // Runs only after every move step, so the saved context reflects the completed
            // migration.
            persistenceMoveCompanyService.finalSaveContextNowExecute(context);
        } else {
            // Saves the context's SQL without changing any company data, so the move can be run
            // later.
            persistenceMoveCompanyService.finalSaveContextSql(context);
        }
    }
}
