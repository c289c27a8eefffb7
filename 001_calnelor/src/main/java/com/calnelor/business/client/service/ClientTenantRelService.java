/*
 * Stores the links between a clientId and tenant ids. createBatch replaces a client's whole tenant
 * set, the delete and find methods work by row id or by clientId, and findTenantIdByClientId gives
 * ClientSecretService a plain list of tenant ids.
 */
package com.calnelor.business.client.service;

import com.google.common.collect.Lists;
import com.calnelor.dao.ClientTenantRelDao;
import com.calnelor.entity.ClientTenantRel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ClientTenantRelService {
    private final ClientTenantRelDao clientTenantRelDao;

    public ClientTenantRelService(ClientTenantRelDao clientTenantRelDao) {
        this.clientTenantRelDao = clientTenantRelDao;
    }

    @Transactional(rollbackFor = Exception.class)
    public ClientTenantRel create(ClientTenantRel rel) {
        return clientTenantRelDao.saveAndFlush(rel);
    }

    /**
     * Deletes all existing links for the client first, then inserts one row per tenant id, so null
     * or empty tenantIds leave the client with no links. Duplicate ids in the list are not
     * filtered here. Example: existing links {1, 2} and input [2, 3] leave rows for tenants 2 and
     * 3 only. Both steps share one transaction, so a failed insert also restores the deleted rows.
     */
    @Transactional(rollbackFor = Exception.class)
    public void createBatch(String clientId, List<Long> tenantIds) {
        clientTenantRelDao.deleteByClientId(clientId);

        if (!CollectionUtils.isEmpty(tenantIds)) {
            List<ClientTenantRel> rels = new ArrayList<>();
            for (Long tenantId : tenantIds) {
                ClientTenantRel rel = new ClientTenantRel();
                rel.setClientId(clientId);
                rel.setTenantId(tenantId);
                rels.add(rel);
            }
            clientTenantRelDao.saveAll(rels);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(Long relId) {
        clientTenantRelDao.deleteById(relId);
    }

    /**
     * Removes every link of the client; createBatch makes the same call before it inserts.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByClientId(String clientId) {
        clientTenantRelDao.deleteByClientId(clientId);
    }

    public List<ClientTenantRel> findByClientId(String clientId) {
        return clientTenantRelDao.findByClientId(clientId);
    }

    /**
     * Keeps the DAO's row order and returns an empty list when the client has no links.
     */
    public List<Long> findTenantIdByClientId(String clientId) {
        return this.findByClientId(clientId).stream().map(ClientTenantRel::getTenantId).collect(Collectors.toList());
    }

    public List<ClientTenantRel> findAll() {
        return Lists.newArrayList(clientTenantRelDao.findAll());
    }
}
