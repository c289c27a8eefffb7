/*
 * Rejects a service package save when another package already has its new code or, within the same
 * app, its new name, throwing InvalidDataException with code UCTSCM0003. A single query object
 * starts with only the package's id as noneId. The code count adds just the code, and the name
 * count then adds the appId and swaps the code for the name.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.event.dto.ServicePackageChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.query.ServicePackageQueryHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ServicePackageSaveEventListener {
    private static final Logger log = LoggerFactory.getLogger(ServicePackageSaveEventListener.class);

    private final ServicePackageDao servicePackageDao;

    public ServicePackageSaveEventListener(final ServicePackageDao servicePackageDao) {
        this.servicePackageDao = servicePackageDao;
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @EventListener(id = "servicePackageValidEventListener", classes = EntityPreSaveEvent.class
            , condition = "event.source instanceof T(com.calnelor.event.dto.ServicePackageChangedValid)")
    public void validListener(final EntityPreSaveEvent<ServicePackageChangedValid> event) {
        ServicePackageChangedValid servicePackageChanged = event.getSource();

        final Pair<String, String> codePair = servicePackageChanged.getCodePair();
        // No appId is set yet when the code count below runs; it is added only for the name check.
        ServicePackageModel.Request.Query query =
                ServicePackageModel.Request.Query.builder().noneId(servicePackageChanged.getId()).build();

        // A duplicate code is reported before the name is looked at.
        if (codePair != null) {
            // Only the left value of the code pair is checked.
            String code = codePair.getLeft();
            query.setPackageCode(code);
            long count = servicePackageDao.count(ServicePackageQueryHelper.querySpecification(query));
            if (count > 0) {
                throw new InvalidDataException("UCTSCM0003", "已存在该服务包代码(" + code + ")");
            }
        }

        final Pair<String, String> namePair = servicePackageChanged.getNamePair();
        if (namePair != null) {
            String name = namePair.getLeft();
            query.setAppId(servicePackageChanged.getAppId());
            // The code is cleared so the name count is not also limited to packages that share the
            // new code.
            query.setPackageCode(null);
            query.setServicePackageNameEqual(name);
            long count = servicePackageDao.count(ServicePackageQueryHelper.querySpecification(query));
            if (count > 0) {
                throw new InvalidDataException("UCTSCM0003", "已存在该服务包名称(appId:" + servicePackageChanged.getAppId() + ",名称:" + name + ")");
            }
        }
    }
}
