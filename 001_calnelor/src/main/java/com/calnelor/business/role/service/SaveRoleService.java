/*
 * Saves a role and its links to users, organisations, packages and resourcesets by passing one
 * shared context through a series of PersistenceRoleService calls. Each public method runs in its
 * own transaction that rolls back on any exception. Each one first calls preProcess unless the
 * context reports it already ran, then does its bind and unbind steps, and ends with
 * finalSaveContext. Because the context carries state from step to step, the order matters:
 * preprocessing comes first and the final save comes last.
 */
package com.calnelor.business.role.service;

import com.calnelor.business.role.context.PersistenceRoleContext;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SaveRoleService {
    private static final Logger log = LoggerFactory.getLogger(SaveRoleService.class);

    private final PersistenceRoleService persistenceRoleService;

    public SaveRoleService(PersistenceRoleService persistenceRoleService) {
        this.persistenceRoleService = persistenceRoleService;
    }

    /**
     * 持久化角色
     *
     * @param context
     */
    @Transactional(rollbackFor = Exception.class)
    public void persistenceRole(PersistenceRoleContext context) {
        log.debug("persistenceRole.context = {}", context);
        // Skips preprocessing for a context that is already prepared, so the step does not run
        // twice on the same context.
        if (!context.isPreProcessed()) {
            this.persistenceRoleService.preProcess(context);
        }

        // The basic role record is saved before the relationship steps, which follow as
        // bind-then-unbind pairs for each kind of link.
        this.persistenceRoleService.saveBasicRole(context);

        this.persistenceRoleService.bindUsers(context);
        this.persistenceRoleService.unbindUsers(context);
        this.persistenceRoleService.bindOrgs(context);
        this.persistenceRoleService.unbindOrgs(context);
        this.persistenceRoleService.bindPackages(context);
        this.persistenceRoleService.unbindPackages(context);
        this.persistenceRoleService.bindResourcesets(context);
        this.persistenceRoleService.unbindResourcesets(context);

        this.persistenceRoleService.finalSaveContext(context);
    }

    /**
     * 持久化角色功能集
     *
     * @param context
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourcesets(PersistenceRoleContext context) {
        log.debug("bindResourcesets.context = {}", context);

        if (!context.isPreProcessed()) {
            this.persistenceRoleService.preProcess(context);
        }

        // In strict mode, an empty or null set of resourceset ids is rejected before any link is
        // written, and the exception rolls back the transaction.
        if (context.getStrict() && CollectionUtils.isEmpty(context.getBindingResourcesetIds())) {
            throw new IllegalArgumentException("功能集id集合不能为空");
        }

        this.persistenceRoleService.bindResourcesets(context);
        this.persistenceRoleService.unbindResourcesets(context);

        this.persistenceRoleService.finalSaveContext(context);
    }

    /**
     * 持久化角色关联用户
     *
     * @param context
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(PersistenceRoleContext context) {
        // Only the user links change here, and unlike bindResourcesets there is no strict-mode
        // check on the input.
        log.debug("bindUsers.context = {}", context);
        if (!context.isPreProcessed()) {
            this.persistenceRoleService.preProcess(context);
        }

        this.persistenceRoleService.bindUsers(context);
        this.persistenceRoleService.unbindUsers(context);

        this.persistenceRoleService.finalSaveContext(context);
    }
}
