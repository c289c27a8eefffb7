/*
 * Manages client records: it creates them with a generated secret, updates, deletes, binds or
 * unbinds a user, and looks them up by client id, secret or query filters. Writes go through
 * ClientDao with saveAndFlush. Tenant links are kept separately in ClientTenantRelService, and
 * findByClientId reads them back into the returned client. The clientInfo cache is keyed by client
 * id, and every write method that takes a client id evicts that key. getByClientIdAndSecret checks
 * existence first because findByClientId throws rather than returning null when nothing matches.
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

  public ClientSecretService(
          ClientDao clientDao,
          UserDao userDao,
          ClientTenantRelService clientTenantRelService
  ) {
    this.clientDao = clientDao;
    this.userDao = userDao;
    this.clientTenantRelService = clientTenantRelService;
  }

  /*
   * 新增
   */

  @Transactional(rollbackFor = Exception.class)
  public Client create(ClientModel.Request.Save clientForm) {
    // A client id that already has any row is rejected before anything is written.
    if(existsByClientId(clientForm.getClientId())) {
      throw new IllegalArgumentException("重复的clientId");
    }
    // userId is optional; when present it must name an existing user, otherwise a 400
    // ProcessedException with code UCTSCM0003 is thrown.
    if(clientForm.getUserId() != null) {
      boolean userExsits = this.userDao.existsById(clientForm.getUserId());
      if(!userExsits) {
        throw new ProcessedException("用户userId: " + clientForm.getUserId() + "不存在", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
      }
    }
    Client client = new Client();
    BeanUtils.copyProperties(clientForm, client);
    // 自动生成secret
    client.setSecret(UUID.randomUUID().toString());
    // The flush writes the client before its tenant relations are created; both run in one
    // transaction that rolls back on any Exception.
    client = this.clientDao.saveAndFlush(client);
    log.info(client.toString());
    // Tenant ids reach the entity through the bean copy from the form; a null or empty list
    // creates no relations.
    if(CollectionUtils.isNotEmpty(client.getTenantIds())) {
      clientTenantRelService.createBatch(client.getClientId(), client.getTenantIds());
    }
    return client;
  }

  private boolean existsByClientId(String clientId) {
    List<Client> clients = this.clientDao.findByClientId(clientId);
    return clients != null && !clients.isEmpty();
  }

  @Transactional(rollbackFor = Exception.class)
  @CacheEvict(cacheNames = "clientInfo", key = "#clientId")
  public Client update(String clientId, ClientModel.Request.Save saveModel) {
    // An unknown client id throws a 404 ProcessedException, so update never inserts a new client.
    Client existClient = this.findByClientId(clientId);
    if(saveModel.getUserId() != null) {
      boolean userExsits = this.userDao.existsById(saveModel.getUserId());
      if(!userExsits) {
        throw new ProcessedException("用户userId: " + saveModel.getUserId() + "不存在", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
      }
    }
    // Every form property is copied onto the loaded entity except id, so the primary key stays
    // that of the stored row.
    BeanUtils.copyProperties(saveModel, existClient, new String[] {"id"});
    // Relations are only added here: a non-empty list goes to createBatch, while an empty list
    // makes no relation call at all.
    if(CollectionUtils.isNotEmpty(saveModel.getTenantIds())) {
      clientTenantRelService.createBatch(clientId, saveModel.getTenantIds());
    }
    existClient = this.clientDao.saveAndFlush(existClient);
    return existClient;
  }

  /**
   * 删除 client
   *
   * @param clientId clientId
   */
  @Transactional(rollbackFor = Exception.class)
  @CacheEvict(cacheNames = "clientInfo", key = "#clientId")
  public void delete(String clientId) {
    // Both deletes share one transaction, so the client rows and their tenant relations are
    // removed together or not at all.
    clientDao.deleteByClientId(clientId);
    clientTenantRelService.deleteByClientId(clientId);
  }
  /*
   * 查询
   */
  /**
   * 根据 clientId 查询实体
   *
   * @param clientId clientId
   * @return 返回实体对象
   * @throws ProcessedException if cannot find expected entity
   */
  @Cacheable(cacheNames = "clientInfo", key = "#clientId")
  public Client findByClientId(String clientId) {
    // Several rows may share the client id; only the first in the list is returned.
    List<Client> clients =  clientDao.findByClientId(clientId);
    if(clients != null && !clients.isEmpty()) {
      Client client = clients.stream().findFirst().get();
      // tenantIds is filled from the relation service on every lookup, so it reflects the relation
      // table rather than the client row.
      List<Long> tenantIds = clientTenantRelService.findTenantIdByClientId(clientId);
      client.setTenantIds(tenantIds);
      return client;
    }
    throw new ProcessedException("未找到合法的client", HttpStatus.NOT_FOUND.value());
  }

  /**
   * 根据 clientId 查询实体
   *
   * @param clientId clientId
   * @return 返回实体对象
   * @throws ProcessedException if cannot find expected entity
   */
  public Client findOne(String clientId) {
    return findByClientId(clientId);
  }

  /**
   * 根据 clientId 和 secret 判断实体是否存在
   *
   * @param clientId clientId
   * @param secret           secret
   * @return 实体判断值 true or false
   */
  public boolean existsByClientIdAndSecret(String clientId, String secret) {
    Client client = this.getByClientIdAndSecret(clientId, secret);
    return client != null;
  }

  /**
   * 根据 clientId 和 secret 查询实体
   *
   * @param  clientId clientId
   * @param  secret   secret
   * @return 返回实体对象
   */
  public Client getByClientIdAndSecret(String clientId, String secret) {
    // findByClientId throws for unknown ids, so existence is tested first and an unknown id yields
    // null here instead of an exception.
    Client client = existsByClientId(clientId) ? this.findByClientId(clientId) : null;
    if (client == null) {
      log.warn("clientId not found");
      return null;
    }
    // A null secret never matches, even when the stored secret is also null.
    if (secret == null || !secret.equals(client.getSecret())) {
      log.warn("wrong secret");
      return null;
    }

    // Status must be exactly true; null or false counts as disabled and yields null without a log
    // entry.
    if (client.getStatus() == null || !client.getStatus()) {
      return null;
    }
    return client;
  }

  /**
   * 根据 clientId 和 secret 查询实体, 不存在抛出异常
   *
   * @param  clientId   clientId
   * @param  secret   secret
   * @return 返回实体对象
   */
  public Client findByClientIdAndSecret(String clientId, String secret) {
    Client client = getByClientIdAndSecret(clientId, secret);
    if(client == null) {
      // A missing client, a wrong secret and a disabled client all surface as the same 404.
      throw new ProcessedException("client不合法。", HttpStatus.NOT_FOUND.value());
    }
    return client;
  }

  /**
   * 获取所有 client
   *
   * @return 返回实体对象列表
   */
  public List<Client> findAll() {
    // The Iterable from the DAO is copied into a mutable list.
    return Lists.newArrayList(this.clientDao.findAll());
  }

  public Page<Client> findAll(Pageable pageable) {
    return this.clientDao.findAll(pageable);
  }

  public List<Client> findBySecret(final String secret) {
    // Matches clients whose stored secret equals the argument exactly.
    Specification<Client> specification = (Specification<Client> & Serializable) (root, criteriaQuery, criteriaBuilder) ->
        criteriaBuilder.and(
            criteriaBuilder.equal(root.get(Client_.secret), secret)
        );
    return this.clientDao.findAll(specification);
  }

  public Page<Client> findByQuery(final ClientModel.Request.Query query, Pageable pageable) {
    Specification<Client> specification = (Specification<Client> & Serializable) (root, criteriaQuery, builder) -> {
      List<Predicate> predicates = new ArrayList<>();
      // The appId filter applies only when it is positive; null, zero or a negative value leaves
      // it out.
      if(query.getAppId() != null && query.getAppId() > 0) {
        predicates.add(
            builder.equal(root.get(Client_.appId), query.getAppId())
        );
      }
      if(StringUtils.isNotBlank(query.getClientId())) {
        predicates.add(
            builder.like(root.get(Client_.clientId), StringUtils.wrapIfMissing(query.getClientId(), "%"))
        );
      }
      if(StringUtils.isNotBlank(query.getClientName())) {
        predicates.add(
            builder.like(root.get(Client_.clientName), StringUtils.wrapIfMissing(query.getClientName(), "%"))
        );
      }
      if(query.getUserId() != null && query.getUserId() > 0) {
        predicates.add(
            builder.equal(root.get(Client_.userId), query.getUserId())
        );
      }
      // where combines all collected predicates with AND; with none, getRestriction stays null and
      // every client is returned, paged.
      if(!predicates.isEmpty()) {
        criteriaQuery.where(predicates.toArray(new Predicate[0]));
      }
      return criteriaQuery.getRestriction();
    };
    return this.clientDao.findAll(specification, pageable);
  }

  public boolean existsBySecret(final String secret) {
    Specification<Client> specification = (Specification<Client> & Serializable) (root, criteriaQuery, criteriaBuilder) ->
        criteriaBuilder.and(
            criteriaBuilder.equal(root.get(Client_.secret), secret)
        );
    // True when at least one client has exactly this secret.
    return this.clientDao.count(specification) > 0;
  }

  @CacheEvict(cacheNames = "clientInfo", key = "#clientId")
  @Transactional(rollbackFor = Exception.class)
  public Client bindUserId(String clientId, Long userId) {
    // An unknown client id throws a 404 ProcessedException before any check on the user.
    Client client = this.findByClientId(clientId);
    // A client can be bound only once; rebinding it needs unbindUserId first.
    if(client.getUserId() != null) {
      throw new ProcessedException("client已经绑定过用户", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
    }
    boolean userExsits = this.userDao.existsById(userId);
    if(!userExsits) {
      throw new ProcessedException("用户userId: " + userId + "不存在", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
    }
    client.setUserId(userId);
    client = this.clientDao.saveAndFlush(client);
    return client;
  }

  @CacheEvict(cacheNames = "clientInfo", key = "#clientId")
  @Transactional(rollbackFor = Exception.class)
  public Client unbindUserId(String clientId) {
    Client client = this.findByClientId(clientId);
    // Unbinding a client that has no user fails with the same 400 code as the bind errors.
    if(client.getUserId() == null) {
      throw new ProcessedException("client未绑定用户", "UCTSCM0003", HttpStatus.BAD_REQUEST.value());
    }
    client.setUserId(null);
    return this.clientDao.saveAndFlush(client);
  }

}
