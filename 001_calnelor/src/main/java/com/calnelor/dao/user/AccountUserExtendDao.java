/*
 * Reads the users of one account as AccountUserDTO rows by a JPQL constructor expression, joining
 * each user's tenant for its code and name, oldest user first.
 */
package com.calnelor.dao.user;

import com.calnelor.dto.user.AccountUserDTO;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.List;

/**
 * The users of an account with their tenants.
 */
@Repository
public class AccountUserExtendDao {

    @PersistenceContext
    private EntityManager entityManager;

    public List<AccountUserDTO> findUserByAccountId(long accountId) {
        // The left join keeps users without a tenant, whose tenant code and name come back null.
        return entityManager.createQuery("select new com.calnelor.dto.user.AccountUserDTO("
                        + "u.id, u.accountId, u.tenantId, t.tenantCode, t.tenantName, u.userCode, u.userName, u.status, u.createTime)"
                        + " from User u left join u.tenant t where u.accountId = :accountId order by u.createTime", AccountUserDTO.class)
                .setParameter("accountId", accountId)
                .getResultList();
    }
}
