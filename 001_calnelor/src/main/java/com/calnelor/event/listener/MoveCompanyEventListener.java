/*
 * Forwards a committed move of a company between tenants to the message bus and the system log.
 * The single handler runs asynchronously on the asyncThreadPoolExecutor after the saving
 * transaction commits, so nothing it does can undo the move, and its failures do not reach the
 * caller. It first sends the moved company's root org as saved, then an unbind message for the old
 * tenant and a bind message for the new one. Last, it writes the event's change pairs as one log
 * batch.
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
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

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

  @Async("asyncThreadPoolExecutor")
  @TransactionalEventListener(
    id = "moveCompanyListener",
    classes = EntityPostSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.model.MoveCompanyEvent)",
    phase = TransactionPhase.AFTER_COMMIT
  )
  public void moveCompanyListener(EntityPostSaveEvent<MoveCompanyEvent> event) {
    // 异步方式，不用处理事物(不要回滚事物)
    // 处理公司转移, 同步公司信息
    final MoveCompanyEvent companyEvent = event.getSource();
    final List<Pair<?, ?>> logList = companyEvent.getLogList();
    final Company company = companyEvent.getCompany();
    // 通知变更root部门
    orgPubService.sendOrgMsg("save", companyEvent.getOrgStruct());
    // 解绑旧租户和公司
    companyPubService.sendTenantCompanyRelMsg("unbind", company, companyEvent.getOldTenant());
    // 绑定新租户和公司
    companyPubService.sendTenantCompanyRelMsg("bind", company, companyEvent.getNewTenant());
    // The log batch is written only when the event carries change pairs. It is stamped with the
    // event's batch id, the COMPANY_MOVE_TENANT business type and the U action code.
    if (CollectionUtils.isNotEmpty(logList)) {
      // 保存日志
      final SystemLogDTO systemLogDTO = new SystemLogDTO()
        .batchId(companyEvent.getBatchId())
        .businessType(BusinessTypeEnum.COMPANY_MOVE_TENANT.name());
      systemLogDTO.setActionCode(ActionCodeEnum.U);
      logService.insertLogBatch(logList, systemLogDTO);
    }
  }

}
