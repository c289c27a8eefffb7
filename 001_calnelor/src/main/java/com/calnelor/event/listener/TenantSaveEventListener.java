/*
 * Guards tenant saves and follows up on tenant renames. Before a tenant is saved, the synchronous
 * validator throws if another tenant already uses the code or name, and that exception aborts the
 * save. After a save commits, the asynchronous handler applies the new tenant name to the root of
 * the org structure in a separate transaction.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.TenantModel;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.event.dto.TenantChangedValid;
import com.calnelor.event.dto.TenantNameChanged;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.query.TenantQueryHelper;

import java.text.MessageFormat;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class TenantSaveEventListener {

    private static final Logger log = LoggerFactory.getLogger(TenantSaveEventListener.class);
    private final TenantDao tenantDao;
    private final OrgService orgService;

    public TenantSaveEventListener(TenantDao tenantDao, OrgService orgService) {
        this.tenantDao = tenantDao;
        this.orgService = orgService;
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @EventListener(
            id = "tenantValidEventListener",
            classes = EntityPreSaveEvent.class, 
            condition = "event.source instanceof T(com.calnelor.event.dto.TenantChangedValid)")
    public void validListener(EntityPreSaveEvent<TenantChangedValid> event) {
        // Runs in the publisher's thread during the pre-save event, and NOT_SUPPORTED suspends any
        // current transaction. The query excludes the tenant's own id, so the record being saved
        // never counts as its own duplicate.
        TenantChangedValid tenantChanged = event.getSource();
        Pair<String, String> tenantCodePair = tenantChanged.getTenantCodePair();

        TenantModel.Request.Query query = TenantModel.Request.Query.builder()
                .noneId(tenantChanged.getId()).build();

        if(tenantCodePair != null) {
            String tenantCode = tenantCodePair.getLeft();
            query.setTenantCode(tenantCode);

            // Any other tenant with this code (for example a count of 1) causes a throw with error
            // code UCTSCM0003, and the name is then never checked.
            long count = tenantDao.count(TenantQueryHelper.querySpecification(query));
            if (count > 0) {
                throw new InvalidDataException("UCTSCM0003", MessageFormat.format("租户编码({0})已存在", tenantCode));
            }
        }
        Pair<String, String> tenantNamePair = tenantChanged.getTenantNamePair();

        if(tenantNamePair != null) {
            String tenantName = tenantNamePair.getLeft();
            // The same query object is reused, so the code filter set above has to be cleared.
            // Without this, only tenants matching both the code and the name would be counted.
            query.setTenantCode(null);
            query.setTenantNameEqual(tenantName);

            long count = tenantDao.count(TenantQueryHelper.querySpecification(query));
            if (count > 0) {
                throw new InvalidDataException("UCTSCM0003", MessageFormat.format("租户名称({0})已存在", tenantName));
            }
        }

    }

    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(
            id = "tenantNameChangeEventListener",
            classes = EntityPostSaveEvent.class, 
            condition = "event.source instanceof T(com.calnelor.event.dto.TenantNameChanged)")
    public void tenantNameChangedListener(EntityPostSaveEvent<TenantNameChanged> event) {
        // Runs after the save commits, on the async executor, in a new READ_COMMITTED transaction,
        // so it sees the committed tenant. An exception here does not reach or undo the original
        // save.
        TenantNameChanged nameChanged = event.getSource();

        final long tenantId = nameChanged.getTenantId();
        final String tenantName = nameChanged.getTenantName();

        orgService.changeRootName(tenantId, tenantName);
    }


}
