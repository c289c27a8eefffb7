/*
 * Saves a batch of users one at a time through SaveUserService and collects failures instead of
 * stopping at the first one. The batch is preprocessed once unless already flagged. Its
 * properties, minus preProcessed, are then copied onto each per-user context before that user is
 * saved. Each user's messages and any caught exception text are gathered on the batch. At the end
 * the gathered messages are logged and, in strict mode, thrown together.
 */
package com.calnelor.business.user.service;

import com.calnelor.business.user.context.PersistenceUserBatchContext;
import com.calnelor.business.user.context.PersistenceUserContext;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SaveUsersService {
    private static final Logger log = LoggerFactory.getLogger(SaveUsersService.class);

    private final PersistenceUserService persistenceUserService;
    private final SaveUserService saveUserService;

    public SaveUsersService(PersistenceUserService persistenceUserService,
                            SaveUserService saveUserService
    ) {
        this.persistenceUserService = persistenceUserService;
        this.saveUserService = saveUserService;
    }

    public void persistenceUsers(PersistenceUserBatchContext context) {
        log.debug("persistenceUser.context = {}", context);
        // Skips batch preprocessing when the batch is already flagged preProcessed; each user is
        // still preprocessed inside SaveUserService.persistenceUser.
        if (!context.isPreProcessed()) {
            persistenceUserService.preProcess(context);
        }
        // An empty or null list of user contexts skips the loop, leaving only the exception check
        // below.
        if (CollectionUtils.isNotEmpty(context.getContexts())) {
            for (PersistenceUserContext userContext: context.getContexts()) {
                // Pushes the batch's shared properties into the user context and leaves
                // preProcessed out, so the user context keeps its own flag.
                BeanUtils.copyProperties(context, userContext, Stream.of("preProcessed").toArray(String[]::new));
                try {
                    saveUserService.persistenceUser(userContext);
                    // A save that returns normally can still leave messages on the user context;
                    // they are appended to the batch list.
                    context.addExceptions(userContext.getExceptions());
                } catch (Exception e) {
                    log.warn(e.toString(), e);
                    // getMessage() may be null, so toString() is the fallback; the same text goes
                    // on both the user and the batch context, and the loop moves on to the next
                    // user.
                    userContext.addException(ObjectUtils.defaultIfNull(e.getMessage(), e.toString()));
                    context.addException(ObjectUtils.defaultIfNull(e.getMessage(), e.toString()));
                }
            }
        }
        // Example: two users fail with "a" and "b", giving "a,b"; it is always logged, and thrown
        // as IllegalArgumentException only when getStrict() is true.
        if (CollectionUtils.isNotEmpty(context.getExceptions())) {
            String message = String.join(",", context.getExceptions());
            log.warn(message);
            if (context.getStrict()) {
                throw new IllegalArgumentException(message);
            }
        }
    }
}
