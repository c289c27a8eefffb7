/*
 * Saves a user by passing one PersistenceUserContext through a fixed sequence of
 * PersistenceUserService steps, with each public method running in its own transaction. Every
 * entry point starts with preProcess and ends with finalSaveContext. persistenceUser runs the
 * whole chain, while the other methods run only the organisation or role steps. Because
 * rollbackFor is Exception, a checked exception from any step also rolls back everything done
 * earlier in the same call.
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

    private final PersistenceUserService persistenceUserService;

    public SaveUserService(PersistenceUserService persistenceUserService) {
        this.persistenceUserService = persistenceUserService;
    }

    /**
     * The full save runs the basic user step first, then organisation and role binding, tags and
     * cancelAdmin, all on the same context object.
     */
    @Transactional(rollbackFor = Exception.class)
    public void persistenceUser(PersistenceUserContext context) {
        log.debug("persistenceUser.context = {}", context);
        persistenceUserService.preProcess(context);
        persistenceUserService.saveBasicUser(context);
        persistenceUserService.bindOrgs(context);
        persistenceUserService.unbindOrgs(context);
        persistenceUserService.bindRoles(context);
        persistenceUserService.unbindRoles(context);
        persistenceUserService.saveUserTags(context);
        persistenceUserService.cancelAdmin(context);
        persistenceUserService.finalSaveContext(context);
    }

    /**
     * This binding entry point also runs unbindOrgs right after bindOrgs inside the same
     * transaction. The unbindOrgs entry point runs only the removal step.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindOrgs(PersistenceUserContext context){
        log.debug("bindOrgs.context = {}", context);
        persistenceUserService.preProcess(context);
        persistenceUserService.bindOrgs(context);
        persistenceUserService.unbindOrgs(context);
        persistenceUserService.finalSaveContext(context);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindOrgs(PersistenceUserContext context){
        log.debug("unbindOrgs.context = {}", context);
        persistenceUserService.preProcess(context);
        persistenceUserService.unbindOrgs(context);
        persistenceUserService.finalSaveContext(context);
    }

    /**
     * As with organisations, unbindRoles follows bindRoles here within one transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindRoles(PersistenceUserContext context){
        log.debug("bindRoles.context = {}", context);
        persistenceUserService.preProcess(context);
        persistenceUserService.bindRoles(context);
        persistenceUserService.unbindRoles(context);
        persistenceUserService.finalSaveContext(context);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindRoles(PersistenceUserContext context){
        log.debug("unbindRoles.context = {}", context);
        persistenceUserService.preProcess(context);
        persistenceUserService.unbindRoles(context);
        persistenceUserService.finalSaveContext(context);
    }
}
