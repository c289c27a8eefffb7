/*
 * Reads and updates Role rows: attribute queries, tenant-scoped lookups, preset-role queries
 * against tenant -1, export row builders and bulk updates. findAttributes and findTuples both
 * build their filter with RoleQueryHelper.querySpecification. The export methods run multi-entity
 * JPQL that returns Object[] rows and copy the parts into export DTOs. The two update methods
 * clear the persistence context afterwards, so later reads see the new values.
 */
package com.calnelor.dao;

import com.calnelor.api.model.RoleModel;
import com.calnelor.domain.tenant.RoleExportDto;
import com.calnelor.domain.tenant.RoleRelAccountExportDto;
import com.calnelor.domain.tenant.RoleUserCntDTO;
import com.calnelor.dto.role.OrgRoleNameDTO;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.query.RoleQueryHelper;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import javax.persistence.Tuple;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Roles of the tenants; preset roles belong to tenant -1.
 */
public interface RoleDao extends EntityGraphJpaRepository<Role, Long> {

    /**
     * Loads the matching roles, then fills bindDate only when a user id is given and bindDate is
     * requested, using that user's role relations.
     */
    default List<Role> findAttributes(RoleModel.Request.Query query, Sort sort) {
        List<Role> roles = this.findAll(RoleQueryHelper.querySpecification(query), sort);
        // the "bindDate" attribute of a user's roles: the creation time of the user's relation to each role
        if (query.getUserId() != null && query.getAttributes() != null && query.getAttributes().contains("bindDate")) {
            Map<Long, Date> bindDates = new HashMap<>();
            // putIfAbsent keeps the first relation's createTime when the user has several
            // relations to one role; a role with no relation gets a null bindDate.
            this.findUserRelsByUserId(query.getUserId()).forEach(rel -> bindDates.putIfAbsent(rel.getRoleId(), rel.getCreateTime()));
            roles.forEach(role -> role.setBindDate(bindDates.get(role.getId())));
        }
        return roles;
    }

    @Query("select r from RoleUserRel r where r.userId = :userId")
    List<RoleUserRel> findUserRelsByUserId(@Param("userId") Long userId);

    default Page<Role> findAttributes(RoleModel.Request.Query query, Pageable pageable) {
        return this.findAll(RoleQueryHelper.querySpecification(query), pageable);
    }

    /**
     * Rows of the query's attributes, or of the role's own columns when it names none
     * (RoleQueryHelper.tupleMapper maps them back to roles).
     */
    default Page<Tuple> findTuples(RoleModel.Request.Query query, Pageable pageable) {
        // With no requested attributes, the role's own 15 columns are used.
        Collection<String> attributes = query.getAttributes() == null || query.getAttributes().isEmpty()
                ? Arrays.asList("id", "tenantId", "code", "name", "roleDesc", "type", "status", "orgId", "fromRoleId",
                        "createTime", "createrId", "createrName", "updateTime", "updaterId", "updaterName")
                : query.getAttributes();
        // Paging runs on Role entities and each page element is then converted to a tuple, so page
        // totals count roles.
        return this.findAll(RoleQueryHelper.querySpecification(query), pageable)
                .map(role -> OrgQueryHelper.toTuple(role, attributes));
    }

    List<Role> findByTenantId(Long tenantId);

    @Query("select r from Role r where r.tenantId = :tenantId and r.code = :code")
    List<Role> findByListTenantIdAndCode(@Param("tenantId") Long tenantId, @Param("code") String code);

    @Query("select r from Role r where r.tenantId = :tenantId and r.name = :name")
    List<Role> findByListTenantIdAndName(@Param("tenantId") Long tenantId, @Param("name") String name);

    /**
     * Several roles may share a tenant and code; the first returned is used, and null when there
     * is none.
     */
    default Role findByTenantIdAndCode(Long tenantId, String code) {
        return this.findByListTenantIdAndCode(tenantId, code).stream().findFirst().orElse(null);
    }

    default Long findIdByTenantIdAndCode(Long tenantId, String code) {
        Role role = this.findByTenantIdAndCode(tenantId, code);
        return role == null ? null : role.getId();
    }

    @Query("select r from Role r where r.tenantId = :tenantId and r.code in :codes")
    List<Role> findByTenantIdAndRoleCodes(@Param("tenantId") Long tenantId, @Param("codes") Collection<String> codes);

    /**
     * JPQL boolean from count(r) > 0: true when the role id belongs to that tenant.
     */
    @Query("select count(r) > 0 from Role r where r.tenantId = :tenantId and r.id = :roleId")
    boolean existsByTenantIdAndRoleId(@Param("tenantId") Long tenantId, @Param("roleId") Long roleId);

    /**
     * Number of roles of type type matching the id or the code, among the tenant's roles and the
     * preset roles (tenant -1).
     */
    @Query("select count(r) from Role r where (r.tenantId = :tenantId or r.tenantId = -1) and r.type = :type and (r.id = :roleId or r.code = :roleCode)")
    long queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(@Param("tenantId") Long tenantId, @Param("roleId") Long roleId, @Param("roleCode") String roleCode, @Param("type") Integer type);

    /**
     * Filters the given ids down to preset roles, those of tenant -1.
     */
    @Query("select r.id from Role r where r.tenantId = -1 and r.id in :roleIds")
    List<Long> findPreRoleIdsIn(@Param("roleIds") Collection<Long> roleIds);

    @Query("select r.id from Role r where r.tenantId = -1")
    List<Long> findPreRoleIds();

    /**
     * Ids of the preset roles among roleIds (binded) or not among them.
     */
    default List<Long> queryUserPreRole(Long tenantId, Boolean binded, Collection<Long> roleIds) {
        // binded is checked with Boolean.TRUE.equals, so null acts like false; with preset roles
        // 1, 2 and 3 and roleIds {2}, true gives [2] and false gives [1, 3].
        if (Boolean.TRUE.equals(binded)) {
            // A null or empty roleIds yields no ids without running the IN query.
            return roleIds == null || roleIds.isEmpty() ? Collections.emptyList() : this.findPreRoleIdsIn(roleIds);
        }
        return this.findPreRoleIds().stream()
                .filter(id -> roleIds == null || !roleIds.contains(id))
                .collect(Collectors.toList());
    }

    /**
     * A null tenantId skips the tenant filter and counts across tenants; roles with no user
     * relation get no DTO.
     */
    @Query("select new com.calnelor.domain.tenant.RoleUserCntDTO(r.roleId, count(r)) from RoleUserRel r where (:tenantId is null or r.tenantId = :tenantId) and r.roleId in :roleIds group by r.roleId")
    List<RoleUserCntDTO> getRoleUserCntByRoleIds(@Param("tenantId") Long tenantId, @Param("roleIds") Collection<Long> roleIds);

    @Query("select new com.calnelor.dto.role.OrgRoleNameDTO(u.userId, r.name) from Role r, RoleUserRel u where u.roleId = r.id and r.orgId = :orgId and u.userId in :userIds")
    List<OrgRoleNameDTO> findOrgRoleNameByOrgIdsAndUserIds(@Param("orgId") Long orgId, @Param("userIds") Collection<Long> userIds);

    /**
     * Inner joins through RoleResourcesetRel, so a role with no bound resourceset produces no
     * export row, and a role with two sets produces two.
     */
    @Query("select r, rs from Role r, RoleResourcesetRel rr, Resourceset rs where rr.roleId = r.id and rs.resourcesetId = rr.resousesetId and r.tenantId = :tenantId")
    List<Object[]> findRoleResourcesetRows(@Param("tenantId") Long tenantId, Sort sort);

    /**
     * One row per role and bound resourceset.
     */
    default List<RoleExportDto> findRolesResourcesetRel(Long tenantId, RoleModel.Request.Export query, Sort sort) {
        return this.findRoleResourcesetRows(tenantId, sort).stream().map(row -> {
            Role role = (Role) row[0];
            // Element order follows the select list: role first, resourceset second.
            com.calnelor.entity.Resourceset resourceset = (com.calnelor.entity.Resourceset) row[1];
            RoleExportDto dto = new RoleExportDto();
            dto.setRoleId(String.valueOf(role.getId()));
            dto.setRoleCode(role.getCode());
            dto.setRoleName(role.getName());
            dto.setRoleDesc(role.getRoleDesc());
            dto.setType(role.getType());
            dto.setStatus(role.getStatus());
            dto.setResourcesetCode(resourceset.getResourcesetCode());
            dto.setResourcesetName(resourceset.getResourcesetName());
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * left join fetch loads each user's account together with the user; users without an account
     * still appear in the rows.
     */
    @Query("select r, u from Role r, RoleUserRel ru, User u left join fetch u.account where ru.roleId = r.id and u.id = ru.userId and r.tenantId = :tenantId")
    List<Object[]> findRoleUserRows(@Param("tenantId") Long tenantId, Sort sort);

    /**
     * One row per role and bound user.
     */
    default List<RoleRelAccountExportDto> findRolesRelAccount(Long tenantId, RoleModel.Request.Export query, Sort sort) {
        return this.findRoleUserRows(tenantId, sort).stream().map(row -> {
            Role role = (Role) row[0];
            com.calnelor.entity.User user = (com.calnelor.entity.User) row[1];
            RoleRelAccountExportDto dto = new RoleRelAccountExportDto();
            dto.setRoleId(String.valueOf(role.getId()));
            dto.setRoleCode(role.getCode());
            dto.setRoleName(role.getName());
            dto.setUserId(String.valueOf(user.getId()));
            dto.setUserName(user.getUserName());
            dto.setUserCode(user.getUserCode());
            // A user without an account leaves account name, email and telephone unset in the DTO.
            if (user.getAccount() != null) {
                dto.setAccountName(user.getAccount().getUsername());
                dto.setEmail(user.getAccount().getEmail());
                dto.setTel(user.getAccount().getTelPhone());
            }
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * clearAutomatically detaches managed entities after the bulk update, so a Role loaded earlier
     * in the same persistence context is not returned with its old status.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Role r set r.status = :status where r.id = :roleId")
    int updateStatus(@Param("roleId") Long roleId, @Param("status") Integer status);

    /**
     * Moves the listed roles to another tenant; returns the number of rows updated.
     */
    @Modifying(clearAutomatically = true)
    @Query("update Role r set r.tenantId = :tenantId where r.id in :ids")
    int batchUpdateTenant(@Param("ids") Collection<Long> ids, @Param("tenantId") Long tenantId);

    /**
     * Deletes only ids that belong to the given tenant; ids of other tenants are left untouched.
     */
    @Modifying
    @Query("delete from Role r where r.tenantId = :tenantId and r.id in :ids")
    int deleteByTenantIdAndIds(@Param("tenantId") Long tenantId, @Param("ids") Collection<Long> ids);
}
