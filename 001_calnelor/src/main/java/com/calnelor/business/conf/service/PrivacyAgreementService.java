/*
 * Keeps privacy agreements and their protocol rows in two repositories, with the protocols linked
 * to an agreement by agreementId rather than saved through it. Writes save and flush the agreement
 * first, so its id exists, and then build new protocol entities from the request and save them; on
 * update they replace the existing ones. Version uniqueness is checked with a query before an add
 * and before a version change. Status is stored as 1 for enabled and 0 for disabled, and only
 * enabled agreements are returned as the latest for a company type. sortProtocols swaps one
 * protocol's ordinal with its neighbour's, using direct ordinal updates.
 */
package com.calnelor.business.conf.service;

import com.calnelor.api.model.PrivacyAgreementModel;
import com.calnelor.dao.PrivacyAgreementDao;
import com.calnelor.dao.PrivacyAgreementProtocolDao;
import com.calnelor.domain.conf.PrivacyAgreementDto;
import com.calnelor.entity.PrivacyAgreement;
import com.calnelor.entity.PrivacyAgreementProtocol;
import com.calnelor.query.PrivacyAgreementQueryHelper;

import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PrivacyAgreementService {
    private static final Logger log = LoggerFactory.getLogger(PrivacyAgreementService.class);
    /**
     * getLatest searches only for ENABLE, and add falls back to it when the request has no status.
     */
    private static final Integer ENABLE = 1;
    private static final Integer DISABLE = 0;

    private final PrivacyAgreementDao privacyAgreementDao;
    private final PrivacyAgreementProtocolDao privacyAgreementProtocolDao;

    public PrivacyAgreementService(
            PrivacyAgreementDao privacyAgreementDao,
            PrivacyAgreementProtocolDao privacyAgreementProtocolDao
    ) {
        this.privacyAgreementDao = privacyAgreementDao;
        this.privacyAgreementProtocolDao = privacyAgreementProtocolDao;
    }

    /**
     * No entity graph is passed here, unlike get, add and update.
     */
    public Page<PrivacyAgreement> page(PrivacyAgreementModel.Request.Query query, Pageable pageable) {
        return privacyAgreementDao.findAll(
                PrivacyAgreementQueryHelper.querySpecification(query),
                pageable
        );
    }

    @Transactional(rollbackFor = Exception.class)
    public PrivacyAgreement add(PrivacyAgreementModel.Request.Save model) {
        // The query carries only the version. A match raises IllegalArgumentException, and because
        // rollbackFor = Exception, nothing is written.
        PrivacyAgreementModel.Request.Query query = PrivacyAgreementModel.Request.Query.builder()
                .version(model.getVersion())
                .build();
        List<PrivacyAgreement> privacyAgreements = privacyAgreementDao.findAll(
                PrivacyAgreementQueryHelper.querySpecification(query),
                EntityGraphs.named("PrivacyAgreement.graph")
        );
        Optional<PrivacyAgreement> existPrivacyAgreementOptional = privacyAgreements.stream().filter(Objects::nonNull).findFirst();
        if (existPrivacyAgreementOptional.isPresent()) {
            throw new IllegalArgumentException("已存在版本为:" + model.getVersion() + "的隐私协议");
        }
        PrivacyAgreement privacyAgreement = new PrivacyAgreement();
        privacyAgreement.setContent(model.getContent());
        privacyAgreement.setVersion(model.getVersion());
        // A missing company type defaults to 1 and a missing status to ENABLE.
        privacyAgreement.setCompanyType(ObjectUtils.defaultIfNull(model.getCompanyType(), 1));
        privacyAgreement.setStatus(ObjectUtils.defaultIfNull(model.getStatus(), ENABLE));
        // Saved and flushed first so that the generated id exists before the protocols refer to it
        // through agreementId.
        privacyAgreement = privacyAgreementDao.saveAndFlush(privacyAgreement);
        // A null or empty protocol list leaves the new agreement with no protocol rows.
        if (model.getProtocols() != null && ! model.getProtocols().isEmpty()) {
            Long privacyAgreementId = privacyAgreement.getId();
            List<PrivacyAgreementProtocol> protocols = model.getProtocols().stream().map(protocolModel -> {
                PrivacyAgreementProtocol agreementProtocol = new PrivacyAgreementProtocol();
                agreementProtocol.setAgreementId(privacyAgreementId);
                agreementProtocol.setTitle(protocolModel.getTitle());
                agreementProtocol.setUrl(protocolModel.getUrl());
                return agreementProtocol;
            }).collect(Collectors.toList());
            privacyAgreement.setProtocols(protocols);
            // Runs after setProtocols and before saveAll, so any ordinals it gives the list are
            // part of what saveAll stores.
            privacyAgreement.arrangeProtocolsOrdinal();
            privacyAgreementProtocolDao.saveAll(protocols);
        }
        return privacyAgreement;
    }

    public PrivacyAgreement get(long id) {
        return privacyAgreementDao.findById(
                id, EntityGraphs.named("PrivacyAgreement.graph")
        ).orElseThrow(() -> new IllegalArgumentException("无法找到该信息(" + id + ")"));
    }

    @Transactional(rollbackFor = Exception.class)
    public PrivacyAgreement update(PrivacyAgreementModel.Request.Save model) {
        PrivacyAgreement existEntity = privacyAgreementDao.findById(
                model.getId(), EntityGraphs.named("PrivacyAgreement.graph")
        ).orElseThrow(() -> new IllegalArgumentException("无法找到该信息(" + model.getId() + ")"));
        // The duplicate check runs only for a non-blank version that differs from the stored one.
        // Sending the same version skips it, and a blank version keeps the old one.
        if (StringUtils.isNotBlank(model.getVersion()) && ! Objects.equals(model.getVersion(), existEntity.getVersion())) {
            PrivacyAgreementModel.Request.Query query = PrivacyAgreementModel.Request.Query.builder()
                    .version(model.getVersion())
                    .build();
            long count = privacyAgreementDao.count(PrivacyAgreementQueryHelper.querySpecification(query));
            if (count > 0) {
                throw new IllegalArgumentException("该version(" + model.getVersion() + ")的隐私协议已存在");
            }
            existEntity.setVersion(model.getVersion());
        }
        // Blank content, a null or non-positive company type, and a null status each leave the
        // stored value unchanged, so a caller can send a partial update.
        if (StringUtils.isNotBlank(model.getContent())) {
            existEntity.setContent(model.getContent());
        }
        if (Objects.nonNull(model.getCompanyType()) && model.getCompanyType() > 0) {
            existEntity.setCompanyType(model.getCompanyType());
        }
        if (model.getStatus() != null) {
            existEntity.setStatus(model.getStatus());
        }
        existEntity = privacyAgreementDao.saveAndFlush(existEntity);

        // A non-empty list replaces every protocol: the old rows are deleted by agreement id, then
        // new ones are built and saved. A null or empty list keeps the old protocols, so update
        // cannot clear them.
        if (model.getProtocols() != null && ! model.getProtocols().isEmpty()) {
            privacyAgreementProtocolDao.deleteByAgreementId(existEntity.getId());
            List<PrivacyAgreementProtocol> protocols = new ArrayList<>(model.getProtocols().size());
            List<PrivacyAgreementModel.Request.ProtocolSave> protocolModels = model.getProtocols();
            for (PrivacyAgreementModel.Request.ProtocolSave protocolModel : protocolModels) {
                PrivacyAgreementProtocol agreementProtocol = new PrivacyAgreementProtocol();
                agreementProtocol.setAgreementId(existEntity.getId());
                agreementProtocol.setTitle(protocolModel.getTitle());
                agreementProtocol.setUrl(protocolModel.getUrl());
                protocols.add(agreementProtocol);
            }
            existEntity.setProtocols(protocols);
            existEntity.arrangeProtocolsOrdinal();
            privacyAgreementProtocolDao.saveAll(protocols);
        }
        return existEntity;
    }

    @Transactional(rollbackFor = Exception.class)
    public PrivacyAgreement enable(long id) {
        // Loaded without the entity graph; only the status changes before the save.
        PrivacyAgreement existEntity = privacyAgreementDao.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("无法找到该信息(" + id + ")"));
        existEntity.setStatus(ENABLE);
        return privacyAgreementDao.saveAndFlush(existEntity);
    }

    @Transactional(rollbackFor = Exception.class)
    public PrivacyAgreement disable(Long id) {
        PrivacyAgreement existEntity = privacyAgreementDao.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("无法找到该信息(" + id + ")"));
        existEntity.setStatus(DISABLE);
        return privacyAgreementDao.saveAndFlush(existEntity);
    }

    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        // The lookup makes an unknown id fail with IllegalArgumentException; the agreement and
        // then its protocols are deleted in the same transaction.
        PrivacyAgreement existEntity = privacyAgreementDao.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("无法找到该信息(" + id + ")"));
        privacyAgreementDao.deleteById(existEntity.getId());
        privacyAgreementProtocolDao.deleteByAgreementId(existEntity.getId());
    }

    public PrivacyAgreement getLatest(Integer companyType) {
        // Takes the most recently created enabled agreement of the given company type, then loads
        // its protocols separately and sorts them in memory. No match throws
        // IllegalArgumentException.
        Optional<PrivacyAgreement> privacyAgreementOptional = privacyAgreementDao.findFirstByStatusAndCompanyTypeOrderByCreateTimeDesc(ENABLE, companyType);
        if (privacyAgreementOptional.isPresent()) {
            PrivacyAgreement privacyAgreement = privacyAgreementOptional.get();
            List<PrivacyAgreementProtocol> protocols = privacyAgreementProtocolDao.findByAgreementId(privacyAgreement.getId());
            privacyAgreement.setProtocols(protocols);
            privacyAgreement.sortProtocols();
            return privacyAgreement;
        }
        throw new IllegalArgumentException("沒有找到有效的信息！");
    }

    /**
     * 排序隐私协议详情
     *
     * @param protocolId 隐私协议详情 id
     * @param direction  排序方向
     */
    @Transactional(rollbackFor = Exception.class)
    public void sortProtocols(long protocolId, Sort.Direction direction) {
        // A null direction makes the whole call a no-op.
        if (direction == null){
            return;
        }
        // The agreement id is looked up first so that all sibling protocols can be loaded, and the
        // requested protocol is then found among them.
        Long agreementId = privacyAgreementProtocolDao.findAgreementIdById(protocolId);
        if (agreementId == null) {
            throw new IllegalArgumentException("隐私协议详情(" + protocolId + ")不存在agreementId的");
        }
        List<PrivacyAgreementProtocol> protocols = privacyAgreementProtocolDao.findByAgreementId(agreementId);
        PrivacyAgreementProtocol protocol = protocols.stream().filter(p -> p.getId().equals(protocolId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("不存在id(" + protocolId + ")的隐私协议详情"));
        // Sorting and then renumbering the siblings gives the order against which the one-step
        // move below is computed.
        PrivacyAgreementDto.sortProtocols(protocols);
        PrivacyAgreementDto.arrangeProtocolsOrdinal(protocols);
        // A null ordinal is taken as 1.
        int ordinal = ObjectUtils.defaultIfNull(protocol.getOrdinal(), 1);
        // Descending moves toward larger ordinals. At the last place (ordinal >= list size) there
        // is no next position, so only the protocol's current ordinal is written back.
        if (ordinal >= protocols.size() && !direction.isAscending()) {
            privacyAgreementProtocolDao.updateOrdinalById(protocol.getId(), ordinal);
        } else {
            int anotherOrdinal;
            // Ascending moves one place toward ordinal 1, descending one place toward the end. For
            // example, with ordinals 1..3, moving the protocol at 2 ascending gives anotherOrdinal
            // 1, so it is set to 1 and the protocol at 1 is set to 2.
            if (direction.isAscending()) {
                anotherOrdinal = ordinal - 1;
            } else {
                anotherOrdinal = ordinal + 1;
            }
            // Keeps the moved protocol within 1..size. Ascending from ordinal 1 gives 0, so the
            // moved protocol's own ordinal is not updated.
            if (anotherOrdinal > 0 && anotherOrdinal <= protocols.size()) {
                privacyAgreementProtocolDao.updateOrdinalById(protocol.getId(), anotherOrdinal);
            }
            // The neighbour found at anotherOrdinal takes the moved protocol's old ordinal, which
            // completes the swap.
            protocols.stream().filter(p -> p.getOrdinal().equals(anotherOrdinal)).findFirst().ifPresent(anotherProtocol -> {
                privacyAgreementProtocolDao.updateOrdinalById(anotherProtocol.getId(), ordinal);
            });
        }
    }


}
