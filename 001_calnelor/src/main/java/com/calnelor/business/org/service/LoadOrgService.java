/*
 * Reads organisation structures from the database and optionally enriches them. list narrows the
 * query's parent-id filter by module codes, replaces the query's modules with those of the user in
 * UserInfoHolder, queries OrgStructDao, and passes the rows to fillOrgExtend. fillOrgExtend copies
 * each row into a new OrgStruct and attaches extras named in withExtendParams: user counts, parent
 * names, extensions, company numbers, ancestor orgs and child counts. findById loads one org with
 * extras chosen by a bit flag. checkUserOrgPermission splits requested org ids into permitted and
 * not permitted.
 */
package com.calnelor.business.org.service;

import com.calnelor.api.model.OrgExtensionModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.bo.org.OrgUserStatisticsQueryBo;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.dao.OrgExtensionDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.domain.org.view.OrgExtraInfo;
import com.calnelor.dto.org.OrgUserStatisticsDTO;
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.query.OrgCompanyNoQueryHelper;
import com.calnelor.query.OrgExtensionQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.OrgUtils;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class LoadOrgService {
    private static final Logger log = LoggerFactory.getLogger(LoadOrgService.class);

    private final OrgStructDao orgStructDao;
    private final OrgCompanyNoDao orgCompanyNoDao;
    private final OrgExtensionDao orgExtensionDao;
    private final OrgUserRelDao orgUserRelDao;

    public LoadOrgService(OrgStructDao orgStructDao, OrgCompanyNoDao orgCompanyNoDao, OrgExtensionDao orgExtensionDao, OrgUserRelDao orgUserRelDao) {
        this.orgStructDao = orgStructDao;
        this.orgCompanyNoDao = orgCompanyNoDao;
        this.orgExtensionDao = orgExtensionDao;
        this.orgUserRelDao = orgUserRelDao;
    }

    /**
     * Lists orgs for the query and sort. This mutates the passed query: its filterParentIds may be
     * replaced and its modules overwritten.
     */
    public List<OrgStruct> list(OrgModel.Request.Query query, Sort sort) {
        // The module-based parent filter applies only for a positive tenant id and non-blank
        // modules. It uses the caller's modules, before buildCurrentQuery overwrites them.
        if (query.getTenantId() != null && query.getTenantId() > 0L && StringUtils.isNotBlank(query.getModules())) {
            String[] orgCodes = StringUtils.split(query.getModules(), ",");
            if (ArrayUtils.isNotEmpty(orgCodes)) {
                // Parent ids of the orgs whose codes appear in the comma-separated modules value.
                List<String> filteringParentIdsList = orgStructDao.findParentIdsByTenantIdAndOrgCodes(query.getTenantId(), Stream.of(orgCodes).collect(Collectors.toSet()));
                Set<String> filterParentIds;
                // With no caller filter, the looked-up ids become the filter. Otherwise the
                // caller's ids are intersected with them; for example {"1","2"} and ["2","3"] give
                // {"2"}. If the lookup is empty, the caller's filter is kept unchanged.
                if (CollectionUtils.isEmpty(query.getFilterParentIds())) {
                    filterParentIds = new HashSet<>(filteringParentIdsList);
                } else {
                    filterParentIds = query.getFilterParentIds();
                    if (CollectionUtils.isNotEmpty(filteringParentIdsList)) {
                        filterParentIds = filterParentIds.stream().filter(i -> filteringParentIdsList.stream().anyMatch(p -> p.equals(i))).collect(Collectors.toSet());
                    }
                }
                query.setFilterParentIds(filterParentIds);
            }
        }

        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // An InvalidParameterException while building the query yields an empty result instead of
        // an error.
        try {
            this.buildCurrentQuery(query, authorizedUser);
        } catch (InvalidParameterException ignored) {
            return Collections.emptyList();
        }

        List<OrgStruct> list = orgStructDao.listAttributes(query, sort);
        list = this.fillOrgExtend(list, query);
        return list;
    }

    /**
     * Without an authorised user the query is left as is. Otherwise its modules are replaced by
     * the user's, even when the user's value is null.
     */
    public void buildCurrentQuery(OrgModel.Request.Query query, IAuthorizedUser authorizedUser) {
        if (authorizedUser == null) {
            return;
        }
        final String modules = authorizedUser.getModules();
        query.setModules(modules);
    }

    /**
     * 组装扩展参数
     *
     * @param orgs  数据
     * @param query 查询条件
     * @return 组装后的数据
     */
    private List<OrgStruct> fillOrgExtend(List<OrgStruct> orgs, OrgModel.Request.Query query) {
        // Null or empty input is returned unchanged, not copied.
        if (orgs == null || orgs.isEmpty()) {
            return orgs;
        }
        List<OrgStruct> result = new ArrayList<>(orgs.size());
        // 用户数量
        boolean enableUserCount = false;
        // 上级组织名称
        boolean enableParentName = true;
        // 扩展信息
        boolean enableExtensions = false;
        // 公司号码
        boolean enableCompanyNos = false;
        // 上级组织信息
        boolean enableParentOrgs = false;
        // 子数量
        boolean enableChildrenCount = ObjectUtils.defaultIfNull(query.getWithChildrenCount(), false);
        // withExtendParams is a comma-separated list matched case-insensitively, and unknown
        // tokens are ignored. For example, "userCount,Extensions" turns on user counts and
        // extensions.
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            String[] withExtendParamsArray = StringUtils.split(query.getWithExtendParams(), ",");
            for (String withExtendParam : withExtendParamsArray) {
                if ("userCount".equalsIgnoreCase(withExtendParam)) {
                    enableUserCount = true;
                } else if ("parentName".equalsIgnoreCase(withExtendParam)) {
                    enableParentName = true;
                } else if ("extensions".equalsIgnoreCase(withExtendParam)) {
                    enableExtensions = true;
                } else if ("companyNos".equalsIgnoreCase(withExtendParam)) {
                    enableCompanyNos = true;
                } else if ("parentOrgs".equalsIgnoreCase(withExtendParam)) {
                    enableParentOrgs = true;
                } else if (enableChildrenCount == false && "childrenCount".equalsIgnoreCase(withExtendParam)) {
                    enableChildrenCount = true;
                }
            }
        }
        Set<Long> orgIds = new HashSet<>(orgs.size());
        // Disabled extras keep empty maps, so nothing is queried for them. The company-number map
        // is a mutable HashMap because the loop below fills it.
        Map<Long, Long> orgUserStatisticsDTOMap = Collections.emptyMap();
        Map<Long, String> orgParentDTOMap = Collections.emptyMap();
        Map<Long, Set<String>> orgCompanyNoMap = new HashMap<>();
        Map<Long, List<OrgExtension>> orgExtensionMap = Collections.emptyMap();
        Map<Long, Long> childrenCountMaps = Collections.emptyMap();
        Set<Long> orgParentIds = new HashSet<>(orgs.size());
        // First pass: gathers distinct org and parent ids, skipping nulls, so each lookup below
        // runs once for the whole batch.
        for (OrgStruct org : orgs) {
            if (org == null) {
                continue;
            }
            if (org.getOrgId() != null) {
                orgIds.add(org.getOrgId());
            }
            if (org.getParentId() != null) {
                orgParentIds.add(org.getParentId());
            }
        }
        // 翻译用户数量
        if (enableUserCount) {
            orgUserStatisticsDTOMap = findOrgUserStatisticsByOrgIds(orgIds);
        }
        // 翻译上级组织名称
        if (enableParentName) {
            orgParentDTOMap = orgStructDao.findOrgParentNameByOrgParentIds(orgParentIds);
        }
        // 翻译扩展
        if (enableExtensions) {
            orgExtensionMap = findOrgExtensionByOrgIds(orgIds);
        }
        // 翻译子数量
        if (enableChildrenCount) {
            List<Pair<Long, Long>> childrenCountPairs = orgStructDao.findChildrenCountMapsByOrgIds(orgIds);
            // If the DAO returns the same org id twice, the first count is kept.
            childrenCountMaps = childrenCountPairs.stream()
                    .collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (oldKey, newKey) -> oldKey));
        }
        // 查询公司纽带关系
        if (enableCompanyNos) {
            final OrgCompanyNoModel.Request.Query companyNoQuery = new OrgCompanyNoModel.Request.Query();
            companyNoQuery.setOrgIds(orgIds);
            final List<OrgCompanyNo> orgCompanyRels = orgCompanyNoDao
                    .findAll(OrgCompanyNoQueryHelper.querySpecification(companyNoQuery));
            // Groups company numbers into one set per org id. Blank numbers are skipped, and
            // duplicate numbers collapse in the set.
            for (OrgCompanyNo rel : orgCompanyRels) {
                if (StringUtils.isBlank(rel.getCompanyNo())) {
                    continue;
                }
                if (orgCompanyNoMap.containsKey(rel.getOrgStructId())) {
                    Set<String> companyNos = orgCompanyNoMap.get(rel.getOrgStructId());
                    if (companyNos == null) {
                        companyNos = Stream.of(rel.getCompanyNo()).collect(Collectors.toSet());
                    } else {
                        companyNos.add(rel.getCompanyNo());
                    }
                    orgCompanyNoMap.put(rel.getOrgStructId(), companyNos);
                } else {
                    orgCompanyNoMap.put(rel.getOrgStructId(), Stream.of(rel.getCompanyNo()).collect(Collectors.toSet()));
                }
            }
        }

        // Second pass: null orgs and orgs without a positive id are dropped, so the result can be
        // shorter than the input.
        for (OrgStruct org : orgs) {
            if (org == null || org.getOrgId() == null || org.getOrgId() <= 0L) {
                continue;
            }
            // Builds a fresh object field by field. Anything not copied here, such as children, is
            // absent from the result unless one of the extras below sets it.
            OrgStruct resultOrg = new OrgStruct();
            resultOrg.setOrgId(org.getOrgId());
            resultOrg.setTenantId(org.getTenantId());
            resultOrg.setCompanyId(org.getCompanyId());
            resultOrg.setParentId(org.getParentId());
            resultOrg.setParentIds(org.getParentIds());
            resultOrg.setOrgName(org.getOrgName());
            resultOrg.setOrgCode(org.getOrgCode());
            resultOrg.setOrgType(org.getOrgType());
            resultOrg.setOrgDesc(org.getOrgDesc());
            resultOrg.setOrgBizType(org.getOrgBizType());
            resultOrg.setStatus(org.getStatus());
            resultOrg.setAuditStatus(org.getAuditStatus());
            resultOrg.setCreaterId(org.getCreaterId());
            resultOrg.setCreaterName(org.getCreaterName());
            resultOrg.setCreateTime(org.getCreateTime());
            resultOrg.setUpdaterId(org.getUpdaterId());
            resultOrg.setUpdaterName(org.getUpdaterName());
            resultOrg.setUpdateTime(org.getUpdateTime());
            resultOrg.setCompanyName(org.getCompanyName());
            resultOrg.setCompanyCode(org.getCompanyCode());
            resultOrg.setTaxNum(org.getTaxNum());
            resultOrg.setTenantCode(org.getTenantCode());
            resultOrg.setTenantName(org.getTenantName());
            resultOrg.setThisIsHost(org.getThisIsHost());
            resultOrg.setUserBound(org.getUserBound());
            resultOrg.setUserCount(org.getUserCount());
            resultOrg.setCompany(org.getCompany());
            resultOrg.setTenant(org.getTenant());
            resultOrg.setOrgStructType(org.getOrgStructType());
            resultOrg.setOrgTypeName(org.getOrgTypeName());
            resultOrg.setOrgTypeCode(org.getOrgTypeCode());
            resultOrg.setEnabledTime(org.getEnabledTime());
            resultOrg.setDisabledTime(org.getDisabledTime());
            resultOrg.setSign(org.getSign());
            resultOrg.setIsOrgAdmin(org.getIsOrgAdmin());

            if (enableUserCount) {
                // Orgs with no statistics row get 0.
                resultOrg.setUserCount(orgUserStatisticsDTOMap.getOrDefault(org.getOrgId(), 0L));
            }

            if (enableChildrenCount) {
                resultOrg.setChildrenCount(childrenCountMaps.getOrDefault(org.getOrgId(), 0L));
            }

            if (enableParentName) {
                // An empty string is used when the org has no positive parent id or the parent's
                // name was not found.
                if (org.getParentId() != null && org.getParentId() > 0L && orgParentDTOMap.containsKey(org.getParentId())) {
                    resultOrg.setParentName(orgParentDTOMap.get(org.getParentId()));
                } else {
                    resultOrg.setParentName("");
                }
            }
            if (enableExtensions) {
                if (orgExtensionMap.containsKey(org.getOrgId())) {
                    List<OrgExtension> extentions = orgExtensionMap.get(org.getOrgId());
                    resultOrg.setExtensions(new HashSet<>(extentions));
                } else {
                    resultOrg.setExtensions(Collections.emptySet());
                }
            }
            if (enableParentOrgs) {
                // Ancestor ids come from the org's parentIds value via OrgUtils. Each is looked up
                // first in the current batch, then in the database.
                Set<Long> parentOrgIds = OrgUtils.findOrgIdInParentIds(org.getParentIds());
                List<OrgStruct> parentOrgs = new ArrayList<>();
                for (Long parentOrgId : parentOrgIds) {
                    Optional<OrgStruct> orgOptional = orgs.stream().filter(o -> o.getOrgId().equals(parentOrgId)).findAny();
                    if (orgOptional.isPresent()) {
                        OrgStruct parentOrg = orgOptional.get();
                        // This clears parentOrgs on the object from the input list, not on a copy.
                        parentOrg.setParentOrgs(null);
                        parentOrgs.add(parentOrg);
                    } else {
                        // An ancestor id that does not exist is skipped rather than aborting the
                        // whole listing.
                        final OrgStruct parentOrg = orgStructDao.findById(parentOrgId, EntityGraphs.named("Org.graph.full")).orElse(null);
                        if (parentOrg != null) {
                            parentOrgs.add(parentOrg);
                        }
                    }
                }
                resultOrg.setParentOrgs(parentOrgs);
            }
            if (enableCompanyNos) {
                if (orgCompanyNoMap.containsKey(org.getOrgId())) {
                    Set<String> companyNos = orgCompanyNoMap.get(org.getOrgId());
                    // Orgs in the map get their set from the map; others get an empty set, not
                    // null.
                    resultOrg.setCompanyNos(companyNos);
                } else {
                    resultOrg.setCompanyNos(Collections.emptySet());
                }
            }
            result.add(resultOrg);
        }
        return result;
    }

    /**
     * 根据组织ID查询组织，按 extraInfoDimension 加载扩展信息和下级组织
     */
    public OrgStruct findById(long orgId, final int extraInfoDimension) {
        // Throws IllegalArgumentException with the id when no org exists. Extras are added only
        // when their bit is set in extraInfoDimension.
        final OrgStruct org = orgStructDao.findById(orgId, EntityGraphs.named("Org.graph.full")).orElseThrow(() -> new IllegalArgumentException("未找到组织实体(orgId:" + orgId + ")"));

        if (BinaryUtils.is(OrgExtraInfo.extentions, extraInfoDimension)) {
            OrgExtensionModel.Request.Query query = OrgExtensionModel.Request.Query.builder().orgStructId(orgId).build();
            query.setOrgStructId(orgId);
            final List<OrgExtension> extentions = orgExtensionDao.findAll(OrgExtensionQueryHelper.querySpecification(query), Sort.unsorted());
            org.setExtensions(new HashSet<>(extentions));
        }
        // Children are loaded only for a positive tenant id. The query matches the org's direct
        // children by parentId within that tenant, using the lighter "Org.graph" entity graph.
        if (BinaryUtils.is(OrgExtraInfo.children, extraInfoDimension) && org.getTenantId() != null && org.getTenantId() > 0L) {
            OrgModel.Request.Query childrenQuery = new OrgModel.Request.Query();
            childrenQuery.setTenantId(org.getTenantId());
            childrenQuery.setParentId(org.getOrgId());
            Specification<OrgStruct> childrenSpecification = OrgQueryHelper.querySpecification(childrenQuery);
            List<OrgStruct> children = orgStructDao.findAll(childrenSpecification, EntityGraphs.named("Org.graph"));
            org.setChildren(children);
        }
        return org;
    }

    /**
     * 根据组织机构IDS查询机构人员统计
     */
    public Map<Long, Long> findOrgUserStatisticsByOrgIds(Set<Long> orgIds) {
        // Empty or null input returns an empty map without querying. If an org id repeats in the
        // result, the first total is kept.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        OrgUserStatisticsQueryBo queryBo = new OrgUserStatisticsQueryBo();
        queryBo.setOrgIds(orgIds);
        List<OrgUserStatisticsDTO> list = orgStructDao.findUserStatisticsByOrgIds(queryBo);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        return list.stream()
                .collect(Collectors.toMap(OrgUserStatisticsDTO::getOrgId, OrgUserStatisticsDTO::getUserTotalNum, (oldKey, newKey) -> oldKey));
    }

    /**
     * 根据OrgId查询组织机构扩展关系
     *
     * @param orgIds 列表
     * @return 扩展字段
     */
    public Map<Long, List<OrgExtension>> findOrgExtensionByOrgIds(Collection<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        List<OrgExtension> orgExtensionList = orgExtensionDao.findByOrgIds(orgIds);
        // Orgs without extensions do not appear in the map. fillOrgExtend gives them an empty set.
        return orgExtensionList.stream().collect(Collectors.groupingBy(OrgExtension::getOrgStructId));
    }


    /**
     * 根据租户+用户 查询相关的组织信息
     *
     * @param tenantId   租户ID
     * @param userId     用户ID
     * @param attributes 扩展字段
     * @return 组织信息
     */
    public List<OrgStruct> listByTenantIdAndUserId(long tenantId, long userId, String modules, Set<String> attributes) {
        // Queries orgs with status 1, including the host marker. Because this goes through list,
        // the modules argument is replaced by the current user's modules whenever UserInfoHolder
        // returns a user.
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(tenantId);
        orgQuery.setUserId(userId);
        orgQuery.setStatus(1);
        orgQuery.setWithIsHost(Boolean.TRUE);
        orgQuery.setModules(modules);
        orgQuery.setAttributes(attributes);

        List<OrgStruct> orgs = this.list(orgQuery, Sort.unsorted());
        return orgs;
    }

    // 判断权限：   1、请求方是租户管理员，则拥有所有组织的权限  2、查看请求方的所属组织，看请求方是否是传入组织的管理员  3、如果都不是，则无权限
    public Map<Boolean, Set<Long>> checkUserOrgPermission(Long tenantId, Long currentUserId, Set<Long> orgIds) {
        // 查出组织信息
        List<OrgStruct> orgs = orgStructDao.findOrgByTenantIdAndOrgIds(tenantId, orgIds);
        // Only orgs that exist in this tenant contribute ids here.
        Set<Long> tempIds = orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
        //先判断是否有租户管理员
        List<Long> tenantAdminIds = orgUserRelDao.findAdminsByTenantId(tenantId);
        Map<Boolean, Set<Long>> map = new HashMap<>();
        // 是租户管理员 直接返回 所有组织具有权限
        if (tenantAdminIds.contains(currentUserId)) {
            map.put(true, tempIds);
            map.put(false, new HashSet<>(0));
        } else {
            // 查询当前用户在哪些组织是组织管理员角色
            List<String> adminOrgIds = orgUserRelDao.findAdminParentOrgIds(currentUserId);
            Set<Long> hasPermission = new HashSet<>();
            // 判断 传入的组织 的parent_ids符合其中任何一个就拥有权限
            for (OrgStruct org : orgs) {
                // Permission is a string prefix match. An admin entry "A" grants every org whose
                // parentIds starts with "A".
                if (adminOrgIds.stream().anyMatch(adminOrgId -> StringUtils.startsWith(org.getParentIds(), adminOrgId))) {
                    hasPermission.add(org.getOrgId());
                }
            }
            //取差集
            Set<Long> noPermission = orgIds.stream().filter(item -> !hasPermission.contains(item)).collect(Collectors.toSet());
            map.put(true, hasPermission);
            map.put(false, noPermission);
        }
        // Both keys, true and false, are always present.
        return map;
    }
}
