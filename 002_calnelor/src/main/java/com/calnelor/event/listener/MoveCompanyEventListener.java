/*
 * Publishes the outbound messages and writes the audit logs for a company moved between tenants,
 * once the moving transaction has committed. It runs on the async pool, reads the org struct,
 * company, old and new tenants, log entries and batch id from the carried MoveCompanyEvent, and
 * sends one org message and two tenant-company messages in a fixed order. Audit logging happens
 * only when log entries are present.
 */
package com.calnelor.event.listener;

import com.calnelor.business.log.service.LogService;
import com.calnelor.business.messagebus.CompanyPubService;
import com.calnelor.business.messagebus.OrgPubService;
import com.calnelor.constants.BusinessTypeEnum;
import com.calnelor.domain.log.SystemLogDTO;
import com.calnelor.entity.Company;
import com.calnelor.enums.ActionCodeEnum;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.MoveCompanyEvent;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * 用来处理迁移公司后的消息推送
 */
@Slf4j
@Component
public class MoveCompanyEventListener {

    private final CompanyPubService companyPubService;
    private final OrgPubService orgPubService;
    private final LogService logService;

    public MoveCompanyEventListener(CompanyPubService companyPubService, OrgPubService orgPubService, LogService logService) {
        this.companyPubService = companyPubService;
        this.orgPubService = orgPubService;
        this.logService = logService;
    }

    /**
     * The MoveCompanyEvent arrives wrapped as the source of an EntityPostSaveEvent; the condition
     * picks out those wrappers, and the after-commit phase means messages are never sent for a
     * move that rolled back.
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.event.model.MoveCompanyEvent)",
            phase = TransactionPhase.AFTER_COMMIT)
    public void moveCompanyListener(EntityPostSaveEvent<MoveCompanyEvent> event) {
        MoveCompanyEvent companyEvent = event.getSource();
        List<Pair<?, ?>> logList = companyEvent.getLogList();
        Company company = companyEvent.getCompany();
        // The org is published as saved first, then the company is unbound from the old tenant
        // before it is bound to the new one, so consumers see the unbind before the bind.
        orgPubService.sendOrgMsg("save", companyEvent.getOrgStruct());
        companyPubService.sendTenantCompanyRelMsg("unbind", company, companyEvent.getOldTenant());
        companyPubService.sendTenantCompanyRelMsg("bind", company, companyEvent.getNewTenant());
        if (CollectionUtils.isNotEmpty(logList)) {
            // Every log entry shares the event's batch id, the COMPANY_MOVE_TENANT business type
            // and the update action code.
            SystemLogDTO systemLogDTO = new SystemLogDTO().batchId(companyEvent.getBatchId())
                    .businessType(BusinessTypeEnum.COMPANY_MOVE_TENANT.name());
            systemLogDTO.setActionCode(ActionCodeEnum.U);
            logService.insertLogBatch(logList, systemLogDTO);
        }
    }

}
