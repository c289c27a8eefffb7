/*
 * Binds users to organizations in bulk once the transaction publishing an AutoBindOrgsUserEvent
 * has committed. It loads the committed parent-id paths of the given orgs, compresses them and
 * checks that they name some org other than the given ones. It then asks
 * OrgUtils.parentIdsMapOrgIds for a map from a target org to a set of orgs. Users already bound to
 * the orgs in each set are bound to that set's target org, and all resulting rels are saved in one
 * flush.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.event.model.AutoBindOrgsUserEvent;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.utils.OrgUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class AutoBindOrgUserEventListener {
    private static final Logger log = LoggerFactory.getLogger(AutoBindOrgUserEventListener.class);

    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;

    public AutoBindOrgUserEventListener(OrgStructDao orgStructDao, OrgUserRelDao orgUserRelDao) {
        this.orgStructDao = orgStructDao;
        this.orgUserRelDao = orgUserRelDao;
    }


    /**
     * Runs after the publisher's commit in the publisher's thread. REQUIRES_NEW gives it a
     * transaction of its own for the writes, because the publishing transaction has already
     * completed. Any exception rolls that new transaction back.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener(id = "autoBindOrgUserEventListener", classes = AutoBindOrgsUserEvent.class)
    public void autoBindUsers(AutoBindOrgsUserEvent autoBindOrgsUser) {
        List<String> parentIdsList = orgStructDao.findCommittedParentIdsByOrgIds(autoBindOrgsUser.getOrgIds());
        Set<String> parentIdsSet = OrgUtils.compressParentIdsCollection(parentIdsList);
        if (CollectionUtils.isEmpty(parentIdsSet)) {
            log.info("传的orgId({})不存在或对应的parentIds为空, parentIds={}", autoBindOrgsUser.getOrgIds(), parentIdsSet);
            return;
        }
        Set<Long> parentOrgIds = parentIdsSet.stream()
                .flatMap(parentIds -> OrgUtils.findOrgIdInParentIds(parentIds).stream())
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(parentOrgIds)) {
            log.info("传的orgId({})不存在或对应的parentIds为空", autoBindOrgsUser.getOrgIds());
            return;
        }
        // parentOrgIds only gates the early return and appears in logs; the map built next is what
        // drives the binding.
        parentOrgIds.removeAll(autoBindOrgsUser.getOrgIds());
        if (CollectionUtils.isEmpty(parentOrgIds)) {
            log.info("传的orgId({})不存在或对应的parentIds为空", autoBindOrgsUser.getOrgIds());
            return;
        }

        Map<Long, Set<Long>> parentIdMapOrgIds = OrgUtils.parentIdsMapOrgIds(parentIdsSet, autoBindOrgsUser.getOrgIds());
        Set<OrgUserRel> shouldBoundRels = new HashSet<>();
        for (Map.Entry<Long, Set<Long>> entry : parentIdMapOrgIds.entrySet()) {
            List<OrgUserRel> boundUserOrgRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(
                    OrgUserRelModel.Request.Query.builder()
                            .tenantId(autoBindOrgsUser.getTenantId())
                            .orgIds(entry.getValue())
                            .build()));
            // An empty target group is skipped rather than ending the run, so the other map
            // entries are still processed.
            if (CollectionUtils.isEmpty(boundUserOrgRels)) {
                log.info("在父组织中没有找到已绑定的用户,orgId={},parentOrgIds={}", autoBindOrgsUser.getOrgIds(), parentOrgIds);
                continue;
            }

            log.info("boundUserOrgRels.size = {}, orgIds = {}", boundUserOrgRels.size(), autoBindOrgsUser.getOrgIds());
            boundUserOrgRels.stream().filter(Objects::nonNull).forEach(boundUserOrgRel -> {
                Optional<OrgUserRel> relOptional = orgUserRelDao.findOne(OrgUserRelQueryHelper.querySpecification(
                        OrgUserRelModel.Request.Query.builder()
                                .userId(boundUserOrgRel.getUserId())
                                .orgId(entry.getKey())
                                .build()));
                OrgUserRel rel;
                // An existing rel is reused, and gets the event's tenant only if it has none. Rel
                // type 2 is kept, and any other type becomes 1; for example, type 0 becomes 1. A
                // missing rel is created as type 1.
                if (relOptional.isPresent()) {
                    rel = relOptional.get();
                    if (rel.getTenantId() == null) {
                        rel.setTenantId(autoBindOrgsUser.getTenantId());
                    }
                    if (rel.getRelType() == 2) {
                        rel.setRelType(2);
                    } else {
                        rel.setRelType(1);
                    }
                } else {
                    rel = new OrgUserRel();
                    rel.setOrgStructId(entry.getKey());
                    rel.setUserId(boundUserOrgRel.getUserId());
                    rel.setTenantId(autoBindOrgsUser.getTenantId());
                    rel.setRelType(1);
                }
                shouldBoundRels.add(rel);
            });
        }

        if (!shouldBoundRels.isEmpty()) {
            orgUserRelDao.saveAllAndFlush(shouldBoundRels);
        }
        // The last value logged is the elapsed milliseconds since the event's start time.
        log.info("auto_bind_user_end, orgId={},count:{}, caused:{}", autoBindOrgsUser.getOrgIds(), shouldBoundRels.size()
                , System.currentTimeMillis() - autoBindOrgsUser.getStartTime());
    }
}
