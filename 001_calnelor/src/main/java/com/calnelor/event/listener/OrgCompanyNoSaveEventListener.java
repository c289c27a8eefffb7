/*
 * Rejects a company number that already exists within the same tenant, before the record is saved.
 * The listener is a plain synchronous Spring event listener on EntityPreSaveEvent, so the
 * InvalidDataException it throws propagates to the code that published the event.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.event.dto.CompanyNoChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.query.OrgCompanyNoQueryHelper;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description 监听公司编号保存事件
 */
@Slf4j
@Component
public class OrgCompanyNoSaveEventListener {

  private final OrgCompanyNoDao orgCompanyNoDao;

  public OrgCompanyNoSaveEventListener(OrgCompanyNoDao orgCompanyNoDao) {
    this.orgCompanyNoDao = orgCompanyNoDao;
  }

  /**
   * NOT_SUPPORTED suspends any surrounding transaction, so the count runs outside the publisher's
   * transaction.
   */
  @Transactional(propagation = Propagation.NOT_SUPPORTED)
  @EventListener(
    id = "orgCompanyNoValidEventListener",
    classes = EntityPreSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.dto.CompanyNoChangedValid)")
  public void validListener(EntityPreSaveEvent<CompanyNoChangedValid> event) {
    final CompanyNoChangedValid companyNoChanged = event.getSource();
    // The record's own id goes in as noneId alongside the tenant and the number, and any count
    // above zero is treated as a duplicate.
    final OrgCompanyNoModel.Request.Query query = OrgCompanyNoModel.Request.Query.builder()
      .tenantId(companyNoChanged.getTenantId())
      .companyNo(companyNoChanged.getCompanyNo())
      .noneId(companyNoChanged.getId())
      .build();
    final long count = orgCompanyNoDao.count(OrgCompanyNoQueryHelper.querySpecification(query));
    if (count > 0) {
      // 不能重复
      throw new InvalidDataException("UCTSCM0003", "租户(" + companyNoChanged.getTenantId() + ")下已存在重复的公司编号(" + companyNoChanged.getCompanyNo() + ")");
    }
  }

}
