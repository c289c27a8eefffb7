/*
 * Saves a batch of roles one at a time and collects each failure instead of stopping at the first.
 * The batch context is preprocessed once, and its properties are copied onto each role's context.
 * Each role is then saved through the injected SaveRoleService, so the transactional method runs
 * once per role. Error messages are recorded on both the role and the batch contexts. At the end
 * they are logged, and in strict mode they are thrown together.
 */
package com.calnelor.business.role.service;

import com.calnelor.business.role.context.PersistenceRoleBatchContext;
import com.calnelor.business.role.context.PersistenceRoleContext;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SaveRolesService {
    private static final Logger log = LoggerFactory.getLogger(SaveRolesService.class);

    private final PersistenceRoleService persistenceRoleService;
    private final SaveRoleService saveRoleService;

    public SaveRolesService(PersistenceRoleService persistenceRoleService, SaveRoleService saveRoleService) {
        this.persistenceRoleService = persistenceRoleService;
        this.saveRoleService = saveRoleService;
    }

    /**
     * 持久化角色
     *
     * @param context
     */
    public void persistenceRoles(PersistenceRoleBatchContext context) {
        log.debug("persistenceRoles.context = {}", context);
        if (!context.isPreProcessed()) {
            this.persistenceRoleService.preProcess(context);
        }

        if (CollectionUtils.isNotEmpty(context.getContexts())) {
            for (PersistenceRoleContext roleContext : context.getContexts()) {
                // preProcessed is excluded from the copy, so each role context keeps its own flag
                // and persistenceRole still decides whether to preprocess it.
                BeanUtils.copyProperties(context, roleContext, Stream.of("preProcessed").toArray(String[]::new));
                try {
                    this.saveRoleService.persistenceRole(roleContext);
                } catch (Exception e) {
                    log.warn(e.toString(), e);
                    // If the exception has no message, its toString is recorded instead, so a null
                    // message is never stored.
                    roleContext.addException(ObjectUtils.defaultIfNull(e.getMessage(), e.toString()));
                    context.addException(ObjectUtils.defaultIfNull(e.getMessage(), e.toString()));
                }
            }
        }

        if (CollectionUtils.isNotEmpty(context.getExceptions())) {
            String message = String.join(",", context.getExceptions());
            log.warn(message);
            // This runs only after every role has been attempted. When strict is off, failures are
            // only logged and left on the contexts.
            if (context.getStrict()) {
                throw new IllegalArgumentException(message);
            }
        }
    }
}
