/*
 * Pages users with the org they are bound to. Each public method picks one org condition and its
 * parameter; page() appends it to a fixed join of OrgUserRel, User and OrgStruct, adds optional
 * create-time bounds, and runs a count query and a row query that share the where clause and
 * parameters. Rows become OrgUserDTO, with name, phone and e-mail taken from the user's account
 * when there is one.
 */
package com.calnelor.dao.user;

import com.calnelor.bo.user.OrgUserBO;
import com.calnelor.bo.user.OrgUserComplexBO;
import com.calnelor.dto.user.OrgUserDTO;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.User;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Pages of users bound to an org (current org) or to an org or any org under it (belong org, by
 * the org's parentIds path).
 */
@Repository
public class OrgUserExtendDao {

    @PersistenceContext
    private EntityManager entityManager;

    public Page<OrgUserDTO> pageByCurrentOrg(Pageable pageable, OrgUserBO bo) {
        return page(pageable, "o.orgId = :orgId", params("orgId", bo.getOrgId()), null, null);
    }

    public Page<OrgUserDTO> pageByBelongOrg(Pageable pageable, OrgUserBO bo) {
        // The trailing "%" makes a prefix match, taking every org whose parentIds path starts with
        // the given path.
        return page(pageable, "o.parentIds like :parentIds", params("parentIds", bo.getParentIds() + "%"), null, null);
    }

    public Page<OrgUserDTO> pageByCurrentOrgQueryType(Pageable pageable, OrgUserComplexBO bo) {
        // queryType 2 matches by org code, 3 by org name, and any other value, null included, by
        // org id; every case applies the create-time bounds.
        if (bo.getQueryType() != null && bo.getQueryType() == 2) {
            return page(pageable, "o.orgCode = :orgCode", params("orgCode", bo.getOrgCode()), bo.getCreatedDateBegin(), bo.getCreatedDateEnd());
        }
        if (bo.getQueryType() != null && bo.getQueryType() == 3) {
            return page(pageable, "o.orgName = :orgName", params("orgName", bo.getOrgName()), bo.getCreatedDateBegin(), bo.getCreatedDateEnd());
        }
        return page(pageable, "o.orgId = :orgId", params("orgId", bo.getOrgId()), bo.getCreatedDateBegin(), bo.getCreatedDateEnd());
    }

    public Page<OrgUserDTO> pageByBelongOrgQueryType(Pageable pageable, OrgUserComplexBO bo) {
        return page(pageable, "o.parentIds like :parentIds", params("parentIds", bo.getParentIds() + "%"), bo.getCreatedDateBegin(), bo.getCreatedDateEnd());
    }

    /**
     * The map stays mutable because page() adds the "begin" and "end" parameters to it.
     */
    private static Map<String, Object> params(String name, Object value) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(name, value);
        return params;
    }

    private Page<OrgUserDTO> page(Pageable pageable, String orgCondition, Map<String, Object> params, Date begin, Date end) {
        // Joining in the where clause drops users without a binding; a user bound to several
        // matching orgs appears once per binding.
        StringBuilder where = new StringBuilder(" from OrgUserRel r, User u, OrgStruct o where r.userId = u.id and r.orgStructId = o.orgId and ")
                .append(orgCondition);
        // Both bounds are inclusive and optional; a null one leaves that side open.
        if (begin != null) {
            where.append(" and u.createTime >= :begin");
            params.put("begin", begin);
        }
        if (end != null) {
            where.append(" and u.createTime <= :end");
            params.put("end", end);
        }
        // Counting relation rows matches the row query one for one, so the total fits the content.
        TypedQuery<Long> countQuery = entityManager.createQuery("select count(r)" + where, Long.class);
        // Ordering by relation id keeps rows in a stable order from page to page.
        TypedQuery<Object[]> query = entityManager.createQuery("select u, o" + where + " order by r.id", Object[].class);
        // Every parameter goes to both queries, which is needed since both use the same where
        // clause.
        params.forEach((k, v) -> {
            countQuery.setParameter(k, v);
            query.setParameter(k, v);
        });
        long total = countQuery.getSingleResult();
        // An unpaged request returns every row; the offset is cast to int for setFirstResult.
        if (pageable.isPaged()) {
            query.setFirstResult((int) pageable.getOffset());
            query.setMaxResults(pageable.getPageSize());
        }
        List<OrgUserDTO> content = query.getResultList().stream().map(row -> {
            User user = (User) row[0];
            OrgStruct org = (OrgStruct) row[1];
            // A user without an account gets null username, phone and e-mail in its row.
            com.calnelor.entity.Account account = user.getAccount();
            return new OrgUserDTO(user.getId(), user.getAccountId(), user.getTenantId(), user.getUserCode(),
                    user.getUserName(),
                    account == null ? null : account.getUsername(),
                    account == null ? null : account.getTelPhone(),
                    account == null ? null : account.getEmail(),
                    user.getStatus(), org.getOrgId(), org.getOrgCode(), org.getOrgName(), user.getCreateTime());
        }).collect(Collectors.toList());
        // The total comes from the separate count query, not from the size of the content.
        return new PageImpl<>(content, pageable, total);
    }
}
