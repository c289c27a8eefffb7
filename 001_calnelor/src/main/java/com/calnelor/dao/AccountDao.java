package com.calnelor.dao;

import com.calnelor.api.model.AccountModel;
import com.calnelor.entity.Account;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collections;
import java.util.List;

public interface AccountDao extends EntityGraphJpaRepository<Account, Long> {

    Account findByEmail(String email);

    Account findByTelPhone(String telPhone);

    Account findByUsername(String username);

    /**
     * Accounts whose user name, e-mail or phone is the given login name.
     */
    @Query("select a from Account a where a.username = :loginName or a.email = :loginName or a.telPhone = :loginName")
    List<Account> findAllByLoginName(@Param("loginName") String loginName);

    /**
     * Ids of the tenants that have a user of an account signing in with the given name.
     */
    @Query("select distinct u.tenantId from User u, Account a where u.accountId = a.accountId"
            + " and (a.username = :loginName or a.email = :loginName or a.telPhone = :loginName)")
    List<Long> findTenantIdsByLoginName(@Param("loginName") String loginName);

    /**
     * Values of the accounts that the login names (user name, e-mail or phone); the only attribute
     * read so far is "tenantId": the ids of the tenants that have a user of those accounts.
     */
    default List<Long> findAttributes(AccountModel.Request.Login login, Sort sort) {
        String loginName = login.getUsername();
        if (loginName == null || loginName.isEmpty()) {
            loginName = login.getEmail();
        }
        if (loginName == null || loginName.isEmpty()) {
            loginName = login.getTelPhone();
        }
        if (loginName == null || loginName.isEmpty()) {
            return Collections.emptyList();
        }
        return this.findTenantIdsByLoginName(loginName);
    }
}
