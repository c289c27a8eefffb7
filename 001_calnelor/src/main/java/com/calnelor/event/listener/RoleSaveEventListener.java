/*
 * Rejects a role save when another role in the same tenant already has the new code or the new
 * name, throwing InvalidDataException with code UCTSCM0003. One query object, holding the tenant
 * and the role's id as noneId, serves both counts. The code check runs first, and the name check
 * reuses the same query after clearing the code.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.RoleModel;
import com.calnelor.dao.RoleDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.event.dto.RoleChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.query.RoleQueryHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RoleSaveEventListener {
    private static final Logger log = LoggerFactory.getLogger(RoleSaveEventListener.class);

    private final RoleDao roleDao;

    public RoleSaveEventListener(final RoleDao roleDao) {
        this.roleDao = roleDao;
    }


    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @EventListener(id = "roleValidEventListener", classes = EntityPreSaveEvent.class
            , condition = "event.source instanceof T(com.calnelor.event.dto.RoleChangedValid)")
    public void validListener(final EntityPreSaveEvent<RoleChangedValid> event) {
        RoleChangedValid roleChanged = event.getSource();

        Long tenantId = roleChanged.getTenantId();
        // A missing tenant is treated as tenant 0, so such a role is compared against the roles
        // counted under tenant 0.
        if (tenantId == null) {
            tenantId = 0L;
        }
        RoleModel.Request.Query query = RoleModel.Request.Query.builder()
                .tenantId(tenantId)
                .noneId(roleChanged.getId())
                .build();
        final Pair<String, String> codePair = roleChanged.getCodePair();
        // When both the code and the name are duplicates, only the code error is raised, since it
        // is thrown first.
        if (codePair != null) {
            String code = codePair.getLeft();
            query.setRoleCode(code);
            long count = roleDao.count(RoleQueryHelper.querySpecification(query));
            if (count > 0) {
                throw new InvalidDataException("UCTSCM0003", "重复的角色代码(" + code + ")");
            }
        }

        final Pair<String, String> namePair = roleChanged.getNamePair();
        if (namePair != null) {
            String name = namePair.getLeft();
            // Clearing the code stops the code set above from also narrowing the name count.
            query.setRoleCode(null);
            query.setRoleNameEquals(name);
            long count = roleDao.count(RoleQueryHelper.querySpecification(query));
            if (count > 0) {
                throw new InvalidDataException("UCTSCM0003", "重复的角色名称(" + name + ")");
            }
        }
    }
}
