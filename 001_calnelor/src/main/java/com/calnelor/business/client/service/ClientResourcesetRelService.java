/*
 * Keeps the links between a client and its resource sets, and serves the resource codes those sets
 * grant, cached per client as a Redis set. getClientResource reads the cache first; on a miss it
 * goes from client to resource set ids to resources through ResourceService, then stores the
 * codes. createBatch and deleteByClientId change the links and delete that client's key, so the
 * next read rebuilds it. The key format string is written out in three methods and must stay
 * identical in all of them.
 */
package com.calnelor.business.client.service;

import com.google.common.collect.Lists;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.dao.ClientResourcesetRelDao;
import com.calnelor.entity.ClientResourcesetRel;
import com.calnelor.entity.Resource;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 客户资源集关系服务
 */
@Service
public class ClientResourcesetRelService {

    @Autowired
    private ClientResourcesetRelDao clientResourcesetRelDao;

    @Autowired
    private ResourceService resourceService;

    @Autowired
    private RedisTemplate redisTemplate;


    @Transactional(rollbackFor = Exception.class)
    public ClientResourcesetRel create(ClientResourcesetRel rel) {
        // Flushes at once, so the returned entity carries the generated id before the transaction
        // commits.
        return this.clientResourcesetRelDao.saveAndFlush(rel);
    }

    @Transactional(rollbackFor = Exception.class)
    public void createBatch(String clientId, List<Long> resourcesetIds) {

        // Replaces rather than appends. Old links are removed first, so a null or empty list
        // leaves the client with no resource sets.
        this.clientResourcesetRelDao.deleteByClientId(clientId);
        IAuthorizedUser user = UserInfoHolder.get();
        if (!CollectionUtils.isEmpty(resourcesetIds)) {
            List<ClientResourcesetRel> rels = new ArrayList<>();
            // Ids are not deduplicated; a repeated id yields a repeated row.
            for (Long resourcesetId : resourcesetIds) {
                ClientResourcesetRel rel = new ClientResourcesetRel();
                rel.setClientId(clientId);
                rel.setResourcesetId(resourcesetId);
                rel.setCreateTime(new Date());
                // With no user in context, the creator fields stay unset and the rows are still
                // saved.
                if (null != user) {
                    rel.setCreateUserId(String.valueOf(user.getId()));
                    rel.setCreateUserName(user.getUserName());
                }
                rels.add(rel);
            }
            this.clientResourcesetRelDao.saveAllAndFlush(rels);
        }

        // 删除缓存
        String clientResourcesKey = String.format("uc:clientResource:clientId:%s:resources", clientId);
        // Runs after the writes so a later read rebuilds from the new links, e.g. client "web"
        // clears "uc:clientResource:clientId:web:resources".
        redisTemplate.delete(clientResourcesKey);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(Long relId) {
        this.clientResourcesetRelDao.deleteById(relId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByClientId(String clientId) {
        this.clientResourcesetRelDao.deleteByClientId(clientId);
        this.evictClientResourceCache(clientId);
    }

    /**
     * 根据client id获得关联的资源集关系列表
     * @param clientId
     * @return
     */
    public List<ClientResourcesetRel> findByClientId(String clientId) {
        return this.clientResourcesetRelDao.findByClientId(clientId);
    }

    public List<Long> findResourcesetIdsByClientId(String clientId) {
        List<ClientResourcesetRel> list = this.findByClientId(clientId);
        if (CollectionUtils.isEmpty(list)) {
            // Returns a raw, immutable empty list, so callers must not add to it.
            return Collections.EMPTY_LIST;
        }
        List<Long> ids = list
                .stream()
                .map(t -> t.getResourcesetId())
                .collect(Collectors.toList());
        return ids;
    }

    public List<ClientResourcesetRel> findAll(){
        // Copies the DAO's iterable into a mutable list.
        return Lists.newArrayList(this.clientResourcesetRelDao.findAll());
    }


    public Set<String> getClientResource(String clientId) {

        String clientResourcesKey = String.format("uc:clientResource:clientId:%s:resources", clientId);

        // A hit returns the cached members without touching the database.
        if (Boolean.TRUE.equals(redisTemplate.hasKey(clientResourcesKey))) {
            return redisTemplate.opsForSet().members(clientResourcesKey);
        }

        List<Long> resourcesetIds = findResourcesetIdsByClientId(clientId);

        if (CollectionUtils.isEmpty(resourcesetIds)) {
            // Empty results are never cached, because these early returns skip the write. A client
            // with no resources queries the database on every call.
            return Collections.EMPTY_SET;
        }
        List<Resource> resources = resourceService.listByResourcesetIds(resourcesetIds);

        if (CollectionUtils.isEmpty(resources)) {
            return Collections.EMPTY_SET;
        }

        // Collecting to a set merges duplicates, e.g. codes "a", "b", "a" from sets 3 and 5 become
        // {a, b}.
        Set<String> resourcecodes = resources.stream().map(Resource::getResourceCode).collect(Collectors.toSet());

        // No expiry is set, so the entry stays until createBatch, deleteByClientId or
        // evictClientResourceCache deletes the key.
        redisTemplate.opsForSet().add(clientResourcesKey, resourcecodes.toArray());

        return resourcecodes;
    }

    public void evictClientResourceCache(String clientId) {
        // Must match the key built in getClientResource, or the stale set survives.
        String clientResourcesKey = String.format("uc:clientResource:clientId:%s:resources", clientId);
        redisTemplate.delete(clientResourcesKey);
    }

}
