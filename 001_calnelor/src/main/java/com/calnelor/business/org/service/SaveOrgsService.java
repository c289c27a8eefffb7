/*
 * Persists a batch of organization contexts one by one through SaveOrgService, collecting failures
 * instead of stopping at the first one. The batch context is preprocessed once if needed, and its
 * properties are copied onto each child context. Each child then runs in its own transaction on
 * the SaveOrgService bean, so one child's failure does not undo the others. Error messages gather
 * on both the child and the batch, and in strict mode the joined messages are thrown after all
 * children have run.
 */
package com.calnelor.business.org.service;

import com.calnelor.business.org.context.PersistenceOrgBatchContext;
import com.calnelor.business.org.context.PersistenceOrgContext;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SaveOrgsService {
    private static final Logger log = LoggerFactory.getLogger(SaveOrgsService.class);

    private final PersistenceOrgService persistenceOrgService;
    private final SaveOrgService saveOrgService;

    public SaveOrgsService(PersistenceOrgService persistenceOrgService,
                           SaveOrgService saveOrgService) {
        this.persistenceOrgService = persistenceOrgService;
        this.saveOrgService = saveOrgService;
    }

    /**
     * 持久化业务组织，并绑定用户
     *
     * @param context
     */
    public void persistenceOrgs(PersistenceOrgBatchContext context) {
        log.debug("persistenceUser.context = {}", context);

        if (!context.isPreProcessed()) {
            persistenceOrgService.preProcess(context);
        }

        if (CollectionUtils.isNotEmpty(context.getContexts())) {
            for (PersistenceOrgContext orgContext : context.getContexts()) {
                // preProcessed is excluded so each child keeps its own flag; every other batch
                // property overwrites the child's value.
                BeanUtils.copyProperties(context, orgContext, Stream.of("preProcessed").toArray(String[]::new));
                try {
                    saveOrgService.persistenceOrg(orgContext);
                } catch (Exception e) {
                    log.warn(e.toString(), e);
                    // getMessage can be null, so toString is used instead, and the same text goes
                    // to both the child and the batch.
                    orgContext.addException(ObjectUtils.defaultIfNull(e.getMessage(), e.toString()));
                    context.addException(ObjectUtils.defaultIfNull(e.getMessage(), e.toString()));
                }
            }
        }

        if (CollectionUtils.isNotEmpty(context.getExceptions())) {
            String message = String.join(",", context.getExceptions());
            log.warn(message);
            // This is reached only after every child was attempted. Two failures "a" and "b" give
            // the message "a,b", and a non-strict batch returns normally with the messages left on
            // the context.
            if (context.getStrict()) {
                throw new IllegalArgumentException(message);
            }
        }
    }
}
