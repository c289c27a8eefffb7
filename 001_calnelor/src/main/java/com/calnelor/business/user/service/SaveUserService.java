/*
 * Runs a user's save steps against one shared PersistenceUserContext inside a Spring transaction
 * per public call. Every method calls preProcess first and finalSaveContext last on the same
 * context, with the chosen steps in between. persistenceUser runs the full chain: basic user, org
 * binding, role binding then unbinding, tags, and admin cancellation. The narrower methods run
 * only the org or role steps inside the same preProcess/finalSaveContext frame.
 */
package com.calnelor.business.user.service;

import com.calnelor.business.user.context.PersistenceUserContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SaveUserService {
    private static final Logger log = LoggerFactory.getLogger(SaveUserService.class);

    /**
     * Delegate that does each individual step; every method here hands it the same context object
     * in a fixed order.
     */
    private final PersistenceUserService persistenceUserService;

    public SaveUserService(PersistenceUserService persistenceUserService) {
        this.persistenceUserService = persistenceUserService;
    }

    /**
     * rollbackFor = Exception.class rolls back on checked exceptions too, not only on the
     * RuntimeException and Error that Spring rolls back for by default, so a failure in any step
     * undoes the earlier steps of the same call.
     */
    @Transactional(rollbackFor = Exception.class)
    public void persistenceUser(PersistenceUserContext context) {
        log.debug("persistenceUser.context = {}", context);
        // preProcess must come before the steps, and finalSaveContext runs only if none of them
        // threw.
        persistenceUserService.preProcess(context);
        // 基础用户信息 persistence
        persistenceUserService.saveBasicUser(context);
        // 绑定组织信息
        persistenceUserService.bindOrgs(context);
        // 绑定角色信息
        persistenceUserService.bindRoles(context);
        // 解绑角色信息
        persistenceUserService.unbindRoles(context);
        // 用户标签关系 persistence
        persistenceUserService.saveUserTags(context);
        // 取消管理员用户
        persistenceUserService.cancelAdmin(context);
        // 成功之后还有一些收尾工作
        persistenceUserService.finalSaveContext(context);
    }

    /**
     * Org-only save: the same preProcess/finalSaveContext frame around the single org-binding
     * step.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindOrgs(PersistenceUserContext context) {
        log.debug("bindOrgs.context = {}", context);
        persistenceUserService.preProcess(context);
        persistenceUserService.bindOrgs(context);
        persistenceUserService.finalSaveContext(context);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindOrgs(PersistenceUserContext context) {
        log.debug("unbindOrgs.context = {}", context);
        persistenceUserService.preProcess(context);
        // 绑定组织信息
        persistenceUserService.bindOrgs(context);
        persistenceUserService.finalSaveContext(context);
    }

    /**
     * Role binding and unbinding run in the same order as in persistenceUser, with binding first
     * and unbinding second.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindRoles(PersistenceUserContext context) {
        log.debug("bindRoles.context = {}", context);
        persistenceUserService.preProcess(context);
        // 绑定角色信息
        persistenceUserService.bindRoles(context);
        // 解绑角色信息
        persistenceUserService.unbindRoles(context);
        persistenceUserService.finalSaveContext(context);
    }

    /**
     * Runs only the role-unbinding step inside the preProcess/finalSaveContext frame.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindRoles(PersistenceUserContext context) {
        log.debug("unbindRoles.context = {}", context);
        persistenceUserService.preProcess(context);
        // 解绑角色信息
        persistenceUserService.unbindRoles(context);
        persistenceUserService.finalSaveContext(context);
    }
}
