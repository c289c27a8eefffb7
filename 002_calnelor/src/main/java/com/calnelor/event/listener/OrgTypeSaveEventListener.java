/*
 * Checks an org type before it is saved: the current user's tenant must match the org type's
 * tenant, and its code or name must not already exist in that tenant. Both listeners run
 * synchronously in the publishing thread, so the InvalidDataException they throw reaches the
 * caller that published the event and stops the save. NOT_SUPPORTED suspends any surrounding
 * transaction while the count queries run. The tenant check always runs before the count, so a
 * count is taken only inside the user's own tenant.
 */
package com.calnelor.event.listener;

import com.calnelor.dao.OrgTypeDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.entity.OrgType;
import com.calnelor.event.dto.OrgTypeCodeChanged;
import com.calnelor.event.dto.OrgTypeNameChanged;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 组织类型保存前的校验
 */
@Slf4j
@Component
public class OrgTypeSaveEventListener {

    private final OrgTypeDao orgTypeDao;

    public OrgTypeSaveEventListener(OrgTypeDao orgTypeDao) {
        this.orgTypeDao = orgTypeDao;
    }

    /**
     * 验证编码重复
     */
    @Transactional(readOnly = true, propagation = Propagation.NOT_SUPPORTED, isolation = Isolation.READ_COMMITTED)
    @EventListener(classes = EntityPreSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.event.dto.OrgTypeCodeChanged)")
    public void validCodeListener(EntityPreSaveEvent<OrgTypeCodeChanged> event) {
        // The source is an OrgTypeCodeChanged, as the listener condition requires, and wraps the
        // org type being saved.
        OrgTypeCodeChanged orgTypeCodeChanged = event.getSource();
        OrgType orgType = orgTypeCodeChanged.getEntity();
        Long tenantId = orgType.getTenantId();
        valid(orgType, tenantId);
        // Any stored row in the tenant with the same code, even a single one, rejects the save.
        final long count = orgTypeDao.countByTenantIdAndCode(tenantId, orgType.getCode());
        if (count > 0) {
            throw new InvalidDataException("UCTSCM0003", "重复的组织类型代码(" + orgType.getCode() + ")");
        }
    }

    /**
     * 禁止名称重复
     */
    @Transactional(readOnly = true, propagation = Propagation.NOT_SUPPORTED, isolation = Isolation.READ_COMMITTED)
    @EventListener(classes = EntityPreSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.event.dto.OrgTypeNameChanged)")
    public void validNameListener(EntityPreSaveEvent<OrgTypeNameChanged> event) {
        OrgTypeNameChanged orgTypeNameChanged = event.getSource();
        OrgType orgType = orgTypeNameChanged.getEntity();
        Long tenantId = orgType.getTenantId();
        valid(orgType, tenantId);
        // Any stored row in the tenant with the same name, even a single one, rejects the save; it
        // uses the same error code as the code check.
        final long count = orgTypeDao.countByTenantIdAndName(tenantId, orgType.getName());
        if (count > 0) {
            throw new InvalidDataException("UCTSCM0003", "重复的组织类型名称(" + orgType.getName() + ")");
        }
    }

    /**
     * A tenant mismatch is reported with a "not found" message naming the org type id. Because
     * equals is called on the user's tenant, a null tenant on the org type fails the check.
     */
    private void valid(OrgType orgType, Long tenantId) {
        IAuthorizedUser user = UserInfoHolder.currentUser();
        if (!user.getTenantId().equals(tenantId)) {
            throw new InvalidDataException("UCTSCM0003", "未找到组织类型(id:" + orgType.getOrgTypeId() + ")");
        }
    }
}
