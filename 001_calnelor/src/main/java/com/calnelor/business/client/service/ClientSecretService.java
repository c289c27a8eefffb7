/*
 * Manages client records, each identified by a string clientId with a generated secret, plus their
 * tenant links kept by ClientTenantRelService. Lookups by clientId go through findByClientId,
 * which loads the client, attaches its tenant ids and is cached in clientInfo under the clientId.
 * update, delete, bindUserId and unbindUserId evict that entry. Credential checks combine
 * existsByClientId, findByClientId and a secret-and-status comparison, and either return null or
 * throw depending on the entry point. The query methods build JPA criteria specifications for
 * secret lookups and filtered paging.
 */
package com.calnelor.business.client.service;

import com.google.common.collect.Lists;
import com.calnelor.api.model.ClientModel;
import com.calnelor.dao.ClientDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Client;
import com.calnelor.entity.Client_;

import io.geewit.core.exception.ProcessedException;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.utils.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@CacheConfig(cacheNames = "clientInfo")
public class ClientSecretService {
    private static final Logger log = LoggerFactory.getLogger(ClientSecretService.class);
    private final ClientDao clientDao;
    private final UserDao userDao;
    private final ClientTenantRelService clientTenantRelService;

    public ClientSecretService(ClientDao clientDao, UserDao userDao, ClientTenantRelService clientTenantRelService) {
        this.clientDao = clientDao;
        this.userDao = userDao;
        this.clientTenantRelService = clientTenantRelService;
    }


    /**
     * Rejects a clientId that already has any row, and checks userId only when one is given. The
     * secret is generated here, replacing whatever the property copy left in it. Tenant links are
     * written after the client is flushed and in the same transaction, so a failure in createBatch
     * also rolls back the client insert.
     */
    @Transactional(rollbackFor = Exception.class)
    public Client create(ClientModel.Request.Save clientForm) {
        if (existsByClientId(clientForm.getClientId())) {
            throw new IllegalArgumentException("重复的clientId");
        }
        if (clientForm.getUserId() != null) {
            boolean userExsits = userDao.existsById(clientForm.getUserId());
            if (!userExsits) {
                throw new ProcessedException("用户userId: " + clientForm.getUserId() + "不存在", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
            }
        }
        Client client = new Client();
        BeanUtils.copyProperties(clientForm, client);
        client.setSecret(UUID.randomUUID().toString());
        client = clientDao.saveAndFlush(client);
        log.info(client.toString());
        if (CollectionUtils.isNotEmpty(client.getTenantIds())) {
            clientTenantRelService.createBatch(client.getClientId(), client.getTenantIds());
        }
        return client;
    }

    /**
     * True when at least one row has this clientId; a null list from the DAO counts as none.
     */
    private boolean existsByClientId(String clientId) {
        List<Client> clients = clientDao.findByClientId(clientId);
        return (clients != null && !clients.isEmpty());
    }

    /**
     * Loads the existing client, which throws when it is absent, copies every form property except
     * id onto it, and saves. Tenant links are replaced only when the form carries a non-empty
     * tenantIds list, so a null or empty list leaves the current links as they are. The cache
     * entry for clientId is evicted once the method returns successfully.
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(cacheNames = "clientInfo", key = "#clientId")
    public Client update(String clientId, ClientModel.Request.Save saveModel) {
        Client existClient = this.findByClientId(clientId);
        if (saveModel.getUserId() != null) {
            boolean userExsits = userDao.existsById(saveModel.getUserId());
            if (!userExsits) {
                throw new ProcessedException("用户userId: " + saveModel.getUserId() + "不存在", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
            }
        }
        BeanUtils.copyProperties(saveModel, existClient, Stream.of("id").toArray(String[]::new));

        if (CollectionUtils.isNotEmpty(saveModel.getTenantIds())) {
            clientTenantRelService.createBatch(clientId, saveModel.getTenantIds());
        }
        existClient = clientDao.saveAndFlush(existClient);
        return existClient;
    }


    /**
     * Removes the client rows and then their tenant links in one transaction, then evicts the
     * cached entry for clientId.
     */
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(cacheNames = "clientInfo", key = "#clientId")
    public void delete(String clientId) {
        clientDao.deleteByClientId(clientId);
        clientTenantRelService.deleteByClientId(clientId);
    }

    /**
     * Throws a 404 ProcessedException when no row exists. If several rows share the clientId, the
     * first one the DAO returns is used. The tenant ids are set on the returned entity, so the
     * cached value includes them.
     */
    @Cacheable(cacheNames = "clientInfo", key = "#clientId")
    public Client findByClientId(String clientId) {
        List<Client> clients = clientDao.findByClientId(clientId);
        if (clients == null || clients.isEmpty()) {
            throw new ProcessedException("未找到合法的client", HttpStatus.NOT_FOUND.value());
        }

        Client client = clients.stream().findFirst().get();
        List<Long> tenantIds = clientTenantRelService.findTenantIdByClientId(clientId);
        client.setTenantIds(tenantIds);
        return client;
    }

    /**
     * Same result and exceptions as findByClientId.
     */
    public Client findOne(String clientId) {
        return this.findByClientId(clientId);
    }


    /**
     * True only when getByClientIdAndSecret accepts the pair: the client exists, the secret
     * matches exactly and the status is true.
     */
    public boolean existsByClientIdAndSecret(String clientId, String secret) {
        Client client = this.getByClientIdAndSecret(clientId, secret);
        return client != null;
    }

    /**
     * Returns null rather than throwing for every rejection: unknown clientId, null or
     * non-matching secret, or a status that is null or false. Checking existsByClientId first
     * keeps findByClientId from throwing its not-found exception. Example: a correct secret on a
     * client with status false still yields null.
     */
    public Client getByClientIdAndSecret(String clientId, String secret) {
        Client client = existsByClientId(clientId) ? this.findByClientId(clientId) : null;
        if (client == null) {
            log.warn("clientId not found");
            return null;
        }
        if (secret == null || !secret.equals(client.getSecret())) {
            log.warn("wrong secret");
            return null;
        }
        if (client.getStatus() != null && client.getStatus()) {
            return client;
        }
        return null;
    }


    /**
     * Every rejection from getByClientIdAndSecret becomes the same 404, so callers cannot tell an
     * unknown client from a wrong secret or a disabled client.
     */
    public Client findByClientIdAndSecret(String clientId, String secret) {
        Client client = this.getByClientIdAndSecret(clientId, secret);
        if (client == null) {
            throw new ProcessedException("client不合法。", HttpStatus.NOT_FOUND.value());
        }
        return client;
    }

    public List<Client> findAll() {
        return Lists.newArrayList(clientDao.findAll());
    }


    public Page<Client> findAll(Pageable pageable) {
        return clientDao.findAll(pageable);
    }

    /**
     * Exact match on secret; returns an empty list when no client matches.
     */
    public List<Client> findBySecret(String secret) {
        Specification<Client> specification = (Specification<Client> & Serializable) (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.and(
                criteriaBuilder.equal(root.get(Client_.secret), secret)
        );
        return clientDao.findAll(specification);
    }

    /**
     * Each filter is added only when it is set: appId and userId only when positive, and clientId
     * and clientName only when not blank, as LIKE patterns. wrapIfMissing adds % only on the sides
     * that lack it, so "abc" and "%abc" both become "%abc%". With no filters, no where clause is
     * set and the restriction stays null, so every client is paged.
     */
    public Page<Client> findByQuery(ClientModel.Request.Query query, Pageable pageable) {
        Specification<Client> specification = (Specification<Client> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getAppId() != null && query.getAppId() > 0) {
                predicates.add(builder.equal(root.get(Client_.appId), query.getAppId()));
            }
            if (StringUtils.isNotBlank(query.getClientId())) {
                predicates.add(builder.like(root.get(Client_.clientId), StringUtils.wrapIfMissing(query.getClientId(), "%")));
            }

            if (StringUtils.isNotBlank(query.getClientName())) {
                predicates.add(builder.like(root.get(Client_.clientName), StringUtils.wrapIfMissing(query.getClientName(), "%")));
            }
            if (query.getUserId() != null && query.getUserId() > 0) {
                predicates.add(builder.equal(root.get(Client_.userId), query.getUserId()));
            }

            if (!predicates.isEmpty()) {
                criteriaQuery.where(predicates.toArray(new Predicate[0]));
            }
            return criteriaQuery.getRestriction();
        };

        return clientDao.findAll(specification, pageable);
    }

    /**
     * Counts rows instead of loading them; any count above zero, duplicates included, gives true.
     */
    public boolean existsBySecret(String secret) {
        Specification<Client> specification = (Specification<Client> & Serializable) (root, criteriaQuery, criteriaBuilder) -> criteriaBuilder.and(
                criteriaBuilder.equal(root.get(Client_.secret), secret)
        );

        long count = clientDao.count(specification);
        return count > 0;
    }


    /**
     * Binds only a client that has no user yet, so rebinding needs unbindUserId first, and the
     * user must exist. The cached entry is evicted so later lookups see the new userId.
     */
    @CacheEvict(cacheNames = "clientInfo", key = "#clientId")
    @Transactional(rollbackFor = Exception.class)
    public Client bindUserId(String clientId, Long userId) {
        Client client = this.findByClientId(clientId);
        if (client.getUserId() != null) {
            throw new ProcessedException("client已经绑定过用户", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
        }

        boolean userExsits = userDao.existsById(userId);
        if (!userExsits) {
            throw new ProcessedException("用户userId: " + userId + "不存在", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
        }

        client.setUserId(userId);
        client = clientDao.saveAndFlush(client);
        return client;
    }


    /**
     * Fails when the client has no user bound; otherwise clears userId, saves the client and
     * evicts the cached entry.
     */
    @CacheEvict(cacheNames = "clientInfo", key = "#clientId")
    @Transactional(rollbackFor = Exception.class)
    public Client unbindUserId(String clientId) {
        Client client = this.findByClientId(clientId);
        if (client.getUserId() == null) {
            throw new ProcessedException("client未绑定用户", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
        }
        client.setUserId(null);
        return clientDao.saveAndFlush(client);
    }
}
