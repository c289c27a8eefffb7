/*
 * Copies users already bound to the ancestor orgs of the event's orgs onto the orgs mapped to
 * them, once the publishing transaction has committed. It reads the committed parent-id paths,
 * collects the ancestor org ids and stops early when no ancestor is left besides the event's own
 * orgs. Each mapping entry then drives a tenant-scoped lookup of bound users. For each such user
 * it reuses the existing user/org relation or builds a new one. All gathered relations are saved
 * in one new transaction.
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

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Slf4j
@Component
public class AutoBindOrgUserEventListener {

    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;

    public AutoBindOrgUserEventListener(OrgStructDao orgStructDao, OrgUserRelDao orgUserRelDao) {
        this.orgStructDao = orgStructDao;
        this.orgUserRelDao = orgUserRelDao;
    }

    /**
     * The listener runs in the default after-commit phase, when the publisher's transaction is
     * already finished, so REQUIRES_NEW gives it a fresh transaction for its writes; any exception
     * rolls all of them back.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener(classes = AutoBindOrgsUserEvent.class)
    public void autoBindUsers(AutoBindOrgsUserEvent autoBindOrgsUser) {
        // Only committed rows are asked for, which the after-commit phase makes visible.
        List<String> parentIdsList = orgStructDao.findCommittedParentIdsByOrgIds(autoBindOrgsUser.getOrgIds());
        Set<String> parentIdsSet = OrgUtils.compressParentIdsCollection(parentIdsList);
        if (CollectionUtils.isEmpty(parentIdsSet)) {
            log.warn("传的orgId({})不存在或对应的parentIds为空, parentIds={}", autoBindOrgsUser.getOrgIds(), parentIdsSet);
            return;
        }

        // Collecting into a set merges ancestors shared by several paths, so each org id appears
        // once.
        Set<Long> parentOrgIds = parentIdsSet.stream()
                .flatMap(parentIds -> OrgUtils.findOrgIdInParentIds(parentIds).stream())
                .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(parentOrgIds)) {
            log.info("传的orgId({})不存在或对应的parentIds为空", autoBindOrgsUser.getOrgIds());
            return;
        }

        // Dropping the event's own org ids leaves only true ancestors; if nothing remains, for
        // example for top-level orgs, there is no one to copy and the method returns.
        parentOrgIds.removeAll(autoBindOrgsUser.getOrgIds());

        if (CollectionUtils.isEmpty(parentOrgIds)) {
            log.info("传的orgId({})不存在或对应的parentIds为空", autoBindOrgsUser.getOrgIds());
            return;
        }

        Map<Long, Set<Long>> parentIdMapOrgIds = OrgUtils.parentIdsMapOrgIds(parentIdsSet, autoBindOrgsUser.getOrgIds());
        Set<OrgUserRel> shouldBoundRels = new HashSet<>();
        // Each entry's value names the orgs whose bound users are read, and its key is the org
        // those users are bound to.
        for (Map.Entry<Long, Set<Long>> entry : parentIdMapOrgIds.entrySet()) {
            //找到这些组织上已绑定的用户，再绑定到对应的组织上
            List<OrgUserRel> boundUserOrgRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(
                    OrgUserRelModel.Request.Query.builder()
                            .tenantId(autoBindOrgsUser.getTenantId())
                            .orgIds(entry.getValue())
                            .build()));

            if (CollectionUtils.isEmpty(boundUserOrgRels)) {
                log.info("在父组织中没有找到已绑定的用户,orgId={},parentOrgIds={}", autoBindOrgsUser.getOrgIds(), parentOrgIds);
                continue;
            }
            log.info("boundUserOrgRels.size = {}, orgIds = {}", boundUserOrgRels.size(), autoBindOrgsUser.getOrgIds());
            boundUserOrgRels.stream()
                    .filter(Objects::nonNull)
                    .forEach(boundUserOrgRel -> {
                        OrgUserRel rel;
                        // The lookup is by user and target org only, not tenant, so an existing
                        // row is updated instead of a second one being inserted.
                        Optional<OrgUserRel> relOptional = orgUserRelDao.findOne(OrgUserRelQueryHelper.querySpecification(
                                OrgUserRelModel.Request.Query.builder().userId(boundUserOrgRel.getUserId()).orgId(entry.getKey()).build()
                        ));
                        if (relOptional.isPresent()) {
                            rel = relOptional.get();
                            // A missing tenant on an existing row is filled from the event; a
                            // tenant already set is left as it is.
                            if (rel.getTenantId() == null) {
                                rel.setTenantId(autoBindOrgsUser.getTenantId());
                            }
                            // An existing relType of 2 is kept; any other value becomes 1, the
                            // same type that new relations get.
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
                        // Whether a user reached through two source orgs gives one row or two
                        // depends on how OrgUserRel defines equals and hashCode.
                        shouldBoundRels.add(rel);
                    });
        }
        if (!shouldBoundRels.isEmpty()) {
            // Each relation is flushed as it is saved, inside the one new transaction.
            shouldBoundRels.forEach(orgUserRelDao::saveAndFlush);
        }
        // The last value is the number of milliseconds since the start time carried by the event.
        log.info("auto_bind_user_end, orgId={},count:{}, caused:{}",
                autoBindOrgsUser.getOrgIds(),
                shouldBoundRels.size(),
                System.currentTimeMillis() - autoBindOrgsUser.getStartTime());
    }

}
