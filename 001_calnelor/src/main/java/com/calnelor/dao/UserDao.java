/*
 * Repository of tenant users. Derived and JPQL queries find users by account, tenant, user code,
 * id and org binding, and two modifying queries delete a user bound to an org or move users to
 * another tenant. The query-model methods build a specification with UserQueryHelper, run it as a
 * list or a page and call postLoad on each user loaded; findOne and both findAttributes overloads
 * go through listAttributes or pageAttributes.
 */
package com.calnelor.dao;

import com.calnelor.api.model.UserModel;
import com.calnelor.domain.tenant.GradingRoleUser;
import com.calnelor.entity.User;
import com.calnelor.query.UserQueryHelper;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public interface UserDao extends EntityGraphJpaRepository<User, Long> {

    List<User> findByAccountId(Long accountId);

    List<User> findByAccountIdIn(Collection<Long> accountIds);

    List<User> findByTenantId(Long tenantId);

    List<User> findByTenantIdAndAccountId(Long tenantId, Long accountId);

    List<User> findByTenantIdAndUserCode(Long tenantId, String userCode);

    long countByTenantIdAndUserCode(Long tenantId, String userCode);

    /**
     * Both tenant and id must match, so the id of a user in another tenant gives an empty
     * Optional.
     */
    @Query("select u from User u where u.tenantId = :tenantId and u.id = :userId")
    Optional<User> findTenantIdAndUserId(@Param("tenantId") long tenantId, @Param("userId") long userId);

    @Query("select u.id from User u where u.tenantId = :tenantId and u.userCode = :userCode")
    List<Long> selectIdsByTenantIdAndUserCode(@Param("tenantId") long tenantId, @Param("userCode") String userCode);

    /**
     * "distinct" folds several users of one account in the same tenant into one tenant id.
     */
    @Query("select distinct u.tenantId from User u where u.accountId = :accountId")
    Set<Long> findTenantIdsByAccountId(@Param("accountId") Long accountId);

    /**
     * Of the given users, the ids of those in the tenant.
     */
    @Query("select u.id from User u where u.id in :userIds and u.tenantId = :tenantId")
    List<Long> checkUser(@Param("userIds") Collection<Long> userIds, @Param("tenantId") Long tenantId);

    /**
     * Of the given users, those bound to the org.
     */
    @Query("select u from User u where u.id in :userIds"
            + " and exists (select r.id from OrgUserRel r where r.userId = u.id and r.orgStructId = :orgId)")
    List<User> findByOrgIdAndUserIds(@Param("orgId") Long orgId, @Param("userIds") Collection<Long> userIds);

    /**
     * Deletes the user if it is bound to the org.
     */
    @Modifying
    @Query("delete from User u where u.id = :userId"
            + " and exists (select r.id from OrgUserRel r where r.userId = :userId and r.orgStructId = :orgId)")
    int deleteByOrgIdAndId(@Param("orgId") long orgId, @Param("userId") long userId);

    /**
     * The bulk update bypasses the persistence context; clearAutomatically empties it afterwards,
     * so users read later in the transaction come back with the new tenant, not a stale cached
     * one.
     */
    @Modifying(clearAutomatically = true)
    @Query("update User u set u.tenantId = :tenantId where u.id in :userIds")
    int batchUpdateTenant(@Param("userIds") Collection<Long> userIds, @Param("tenantId") Long tenantId);

    /**
     * Null or empty input returns an empty list without a query; ids with no user are skipped by
     * findAllById, and each GradingRoleUser is built with null as its first argument.
     */
    default List<GradingRoleUser> findGradingRoleUserByUserIds(Collection<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyList();
        }
        return this.findAllById(userIds).stream()
                .map(user -> new GradingRoleUser(null, user.getId(), user.getUserName(), user.getUserCode()))
                .collect(Collectors.toList());
    }

    /**
     * The one user that matches the query (the requested attributes / relations are fetched).
     */
    default Optional<User> findOne(UserModel.Request.Query query) {
        // All matches are loaded unsorted and the first kept, so with several matches which one is
        // returned is not fixed.
        List<User> users = this.listAttributes(query, Sort.unsorted());
        return users.stream().findFirst();
    }

    default List<User> listAttributes(UserModel.Request.Query query, Sort sort) {
        List<User> users = this.findAll(UserQueryHelper.querySpecification(query), sort);
        // Each user gets postLoad before it is returned; pageAttributes does the same, so list and
        // page results come back in the same state.
        users.forEach(User::postLoad);
        return users;
    }

    default List<User> findAttributes(UserModel.Request.Query query, Sort sort) {
        return this.listAttributes(query, sort);
    }

    default Page<User> pageAttributes(UserModel.Request.Query query, Pageable pageable) {
        Page<User> users = this.findAll(UserQueryHelper.querySpecification(query), pageable);
        // Page.forEach walks the page's content, calling postLoad on the users of this page only.
        users.forEach(User::postLoad);
        return users;
    }

    default Page<User> findAttributes(UserModel.Request.Query query, Pageable pageable) {
        return this.pageAttributes(query, pageable);
    }
}
