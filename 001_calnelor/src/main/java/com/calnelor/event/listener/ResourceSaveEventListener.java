/*
 * Validates a resource before it is saved. The event source must carry an appId, and when it
 * carries a code pair whose left value is non-blank, another resource that already has that code
 * makes the listener throw. NOT_SUPPORTED suspends any transaction of the caller while the count
 * query runs. Because this is a plain synchronous event listener, the IllegalArgumentException
 * reaches the code that published the event.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.dao.ResourceDao;
import com.calnelor.entity.Resource;
import com.calnelor.event.dto.ResourceChangedValid;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.query.ResourceQueryHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ResourceSaveEventListener {
    private static final Logger log = LoggerFactory.getLogger(ResourceSaveEventListener.class);

    private final ResourceDao resourceDao;

    public ResourceSaveEventListener(final ResourceDao resourceDao) {
        this.resourceDao = resourceDao;
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @EventListener(id = "resourceValidEventListener", classes = EntityPreSaveEvent.class
            , condition = "event.source instanceof T(com.calnelor.event.dto.ResourceChangedValid)")
    public void validListener(final EntityPreSaveEvent<ResourceChangedValid> event) {
        ResourceChangedValid resourceChangedValid = event.getSource();
        // This check comes before the code pair test, so an event without an appId fails even when
        // no code is being changed.
        if (resourceChangedValid.getAppId() == null) {
            throw new IllegalArgumentException("资源码的appId不能为空");
        }
        Pair<String, String> codePair = resourceChangedValid.getCodePair();
        // A null code pair means no duplicate check at all, and the method returns without
        // querying.
        if(codePair != null) {
            ResourceModel.Request.Query query = new ResourceModel.Request.Query();
            Specification<Resource> specification = ResourceQueryHelper.querySpecification(query);
            // The resource itself is left out, so keeping its own code is not a duplicate.
            if (resourceChangedValid.getId() != null && resourceChangedValid.getId() > 0) {
                specification = specification.and((root, criteriaQuery, builder) -> builder.notEqual(root.get("resourceId"), resourceChangedValid.getId()));
            }
            // Filters apply only for a positive appId and a non-blank left value of the code pair;
            // any other matching resource counts as a duplicate.
            if (resourceChangedValid.getAppId() != null && resourceChangedValid.getAppId() > 0) {
                query.setAppId(resourceChangedValid.getAppId());
            }
            if (StringUtils.isNotBlank(codePair.getLeft())) {
                query.setResourceCode(codePair.getLeft());
            }
            // A blank code skips the database and counts as zero, so it is never reported as a
            // duplicate; for example, a left value of only spaces passes.
            long count = StringUtils.isNotBlank(codePair.getLeft())
                    ? resourceDao.count(specification) : 0;
            if (count > 0) {
                throw new IllegalArgumentException("已经存在同名的资源码" + "(appId:" + resourceChangedValid.getAppId() + ", " + "code:" + codePair.getLeft() + ")");
            }
        }
    }
}
