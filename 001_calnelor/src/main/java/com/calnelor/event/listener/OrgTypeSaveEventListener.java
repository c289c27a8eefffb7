/*
 * Rejects an organisation type whose code or name is already used within the tenant, before it is
 * saved. The synchronous pre-save listener runs two separate checks, code first and then name,
 * each only when the event carries the matching pair. It throws InvalidDataException from
 * whichever check finds a duplicate first.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.org.OrgTypeModel;
import com.calnelor.dao.OrgTypeDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.event.dto.OrgTypeChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.query.OrgTypeQueryHelper;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description 监听组织类型保存事件
 */
@Slf4j
@Component
public class OrgTypeSaveEventListener {

  private final OrgTypeDao orgTypeDao;

  public OrgTypeSaveEventListener(OrgTypeDao orgTypeDao) {
    this.orgTypeDao = orgTypeDao;
  }

  /**
   * NOT_SUPPORTED keeps the counting queries outside any transaction the save is running in.
   */
  @Transactional(propagation = Propagation.NOT_SUPPORTED)
  @EventListener(
    id = "orgTypeValidEventListener",
    classes = EntityPreSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.dto.OrgTypeChangedValid)")
  public void validListener(EntityPreSaveEvent<OrgTypeChangedValid> event) {
    final OrgTypeChangedValid orgTypeChanged = event.getSource();
    // 判断重复的组织类型code
    final Long tenantId = orgTypeChanged.getTenantId();
    final Pair<String, String> codePair = orgTypeChanged.getCodePair();
    // The new code is the left side of the pair. It is counted together with the tenant id, with
    // the record's own id passed as noneId, and a count above zero means a duplicate.
    if (codePair != null) {
      final String code = codePair.getLeft();
      final OrgTypeModel.Request.Query query = OrgTypeModel.Request.Query.builder()
        .tenantId(tenantId)
        .code(code)
        .noneId(orgTypeChanged.getId())
        .build();
      final long count = orgTypeDao.count(OrgTypeQueryHelper.querySpecification(query));
      if (count > 0) {
        // 不能重复
        throw new InvalidDataException("UCTSCM0003", "重复的组织类型代码(" + code + ")");
      }
    }
    // 判断重复的组织类型name
    final Pair<String, String> namePair = orgTypeChanged.getNamePair();
    // The name check follows the same rule as the code check; when both collide, only the code
    // error is reported.
    if (namePair != null) {
      final String name = namePair.getLeft();
      final OrgTypeModel.Request.Query query = OrgTypeModel.Request.Query.builder()
        .tenantId(tenantId)
        .name(name)
        .noneId(orgTypeChanged.getId())
        .build();
      final long count = orgTypeDao.count(OrgTypeQueryHelper.querySpecification(query));
      if (count > 0) {
        // 不能重复
        throw new InvalidDataException("UCTSCM0003", "重复的组织类型名称(" + name + ")");
      }
    }
  }

}
