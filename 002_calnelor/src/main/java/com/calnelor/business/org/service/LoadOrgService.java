/*
 * Loads organisation records (OrgStruct) by query or by id, and can add related data to them on
 * request. The list method narrows the query's parent-id filter using module codes, then replaces
 * the modules with those of the user in UserInfoHolder. It fetches rows either as tuples or as
 * entities through a specification, and hands them to fillOrgExtend. fillOrgExtend reads the
 * comma-separated withExtendParams, runs one batched lookup per requested extra over the collected
 * ids, and builds fresh copies that carry those extras. findById loads one organisation, adding
 * extensions and direct children according to bits in extraInfoDimension.
 */
package com.calnelor.business.org.service;

import com.calnelor.api.model.OrgExtensionModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.bo.org.OrgUserStatisticsQueryBo;
import com.calnelor.business.tenant.service.OrgExtensionService;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.dao.OrgExtensionDao;
import com.calnelor.dao.OrgStructDao;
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
import io.geewit.core.utils.reflection.BeanUtils;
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

import javax.persistence.Tuple;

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

    private final OrgExtensionService orgExtensionService;

    public LoadOrgService(OrgStructDao orgStructDao, OrgCompanyNoDao orgCompanyNoDao, OrgExtensionDao orgExtensionDao, OrgExtensionService orgExtensionService) {
        this.orgStructDao = orgStructDao;
        this.orgCompanyNoDao = orgCompanyNoDao;
        this.orgExtensionDao = orgExtensionDao;
        this.orgExtensionService = orgExtensionService;
    }

    public List<OrgStruct> list(OrgModel.Request.Query query, Sort sort) {

        // Module filtering runs only with a positive tenant id and non-blank modules, and it uses
        // the modules the caller passed, because buildCurrentQuery overwrites them afterwards. For
        // modules "a,b", the codes {a,b} are resolved to parent ids within that tenant.
        if(query.getTenantId() != null && query.getTenantId() > 0 && StringUtils.isNotBlank(query.getModules())) {
            final String[] orgCodes = StringUtils.split(query.getModules(), ",");
            if (ArrayUtils.isNotEmpty(orgCodes)) {
                final List<String> filteringParentIdsList = orgStructDao.findParentIdsByTenantIdAndOrgCodes(query.getTenantId(), Stream.of(orgCodes).collect(Collectors.toSet()));
                Set<String> filterParentIds;
                if(query.getFilterParentIds() != null && !query.getFilterParentIds().isEmpty()) {
                    filterParentIds = query.getFilterParentIds();
                    // A caller-supplied filter is intersected with the ids found for the modules:
                    // {1,2,3} and found [2,3,9] give {2,3}. If no ids were found, the caller's set
                    // stays unchanged rather than becoming empty.
                    if(filteringParentIdsList != null && !filteringParentIdsList.isEmpty()) {
                        filterParentIds = filterParentIds.stream()
                                .filter(i -> filteringParentIdsList.stream().anyMatch(p -> p.equals(i)))
                                .collect(Collectors.toSet());
                    }
                } else {
                    // Without a caller filter, the ids found for the modules become the filter.
                    filterParentIds = new HashSet<>(filteringParentIdsList);
                }
                query.setFilterParentIds(filterParentIds);
            }
        }

        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // An InvalidParameterException while building the user-scoped query yields an empty list
        // instead of an error.
        try {
            this.buildCurrentQuery(query, authorizedUser);
        } catch (InvalidParameterException e) {
            return Collections.emptyList();
        }

        final List<OrgStruct> list;

        // Tuple selection maps each tuple through a mapper built from the query; otherwise whole
        // entities are loaded with the "Org.graph" entity graph.
        if (query.isTupleSelection()) {
            List<Tuple> tuples = orgStructDao.findTuples(query, sort);
            list = tuples.stream()
                    .map(OrgQueryHelper.tupleMapper(query))
                    .collect(Collectors.toList());
        } else {
            Specification<OrgStruct> specification = OrgQueryHelper.querySpecification(query);

            list = orgStructDao.findAll(specification, sort, EntityGraphs.named("Org.graph"));
        }

        return this.fillOrgExtend(list, query);
    }

    /**
     * Replaces the query's modules with the authorized user's modules; with no user, the query is
     * left as is. list calls this only after the module-based parent filter has already been
     * applied.
     */
    public void buildCurrentQuery(OrgModel.Request.Query query, IAuthorizedUser authorizedUser) {
       if(authorizedUser == null) {
           return;
       }
       final String modules = authorizedUser.getModules();
       query.setModules(modules);
    }

    /**
     * Returns the input itself when it is null or empty; otherwise returns a new list of copies,
     * leaving out null orgs and orgs whose id is null or not positive. Copies never carry
     * companyNos or orgUserRels from the source, and extras are set only when requested.
     */
    private List<OrgStruct> fillOrgExtend(List<OrgStruct> orgs, OrgModel.Request.Query query) {
        if (orgs == null || orgs.isEmpty()) {
            return orgs;
        }
        final List<OrgStruct> result = new ArrayList<>(orgs.size());
        boolean enableUserCount = false;
        boolean enableParentName = false;
        boolean enableExtensions = false;
        boolean enableCompanyNos = false;
        boolean enableParentOrgs = false;
        // childrenCount can be switched on either by withChildrenCount or by a "childrenCount"
        // token. Tokens are compared ignoring case and unknown ones are ignored, so
        // "userCount,PARENTNAME,foo" enables just the first two.
        boolean enableChildrenCount = (boolean) ObjectUtils.defaultIfNull(query.getWithChildrenCount(), false);
        if(StringUtils.isNotBlank(query.getWithExtendParams())) {
            String[] withExtendParamsArray = StringUtils.split(query.getWithExtendParams(), ",");
            for (String withExtendParam : withExtendParamsArray) {
                if("userCount".equalsIgnoreCase(withExtendParam)) {
                    enableUserCount = true;
                } else if("parentName".equalsIgnoreCase(withExtendParam)) {
                    enableParentName = true;
                } else if("extensions".equalsIgnoreCase(withExtendParam)) {
                    enableExtensions = true;
                } else if("companyNos".equalsIgnoreCase(withExtendParam)) {
                    enableCompanyNos = true;
                } else if("parentOrgs".equalsIgnoreCase(withExtendParam)) {
                    enableParentOrgs = true;
                } else if(!enableChildrenCount && "childrenCount".equalsIgnoreCase(withExtendParam)) {
                    enableChildrenCount = true;
                }
            }
        }
        Set<Long> orgIds  = new HashSet<>(orgs.size());
        // Maps start empty so a disabled extra costs no query; the ids gathered once below feed
        // each enabled batch lookup.
        Map<Long, Long> orgUserStatisticsDTOMap = Collections.emptyMap();
        Map<Long, String> orgParentDTOMap = Collections.emptyMap();
        Map<Long, Set<String>> orgCompanyNoMap = new HashMap<>();
        Map<Long, List<OrgExtension>> orgExtensionMap = Collections.emptyMap();
        Map<Long, Long> childrenCountMaps = Collections.emptyMap();
        Set<Long> orgParentIds  = new HashSet<>(orgs.size());
        for (OrgStruct org : orgs) {
            if(org == null) {
                continue;
            }
            if (org.getOrgId() != null) {
                orgIds.add(org.getOrgId());
            }
            if(org.getParentId() != null) {
                orgParentIds.add(org.getParentId());
            }
        }
        if(enableUserCount) {
            orgUserStatisticsDTOMap = findOrgUserStatisticsByOrgIds(orgIds);
        }
        if(enableParentName) {
            orgParentDTOMap = orgStructDao.findOrgParentNameByOrgParentIds(orgParentIds);
        }
        if(enableExtensions) {
            orgExtensionMap = findOrgExtensionByOrgIds(orgIds);
        }
        if(enableChildrenCount) {
            // Each pair maps an org id to its child count; Collectors.toMap throws on a repeated
            // org id, so one pair per org is needed.
            final List<Pair<Long, Long>> childrenCountPairs = orgStructDao.findChildrenCountMapsByOrgIds(orgIds);
            childrenCountMaps = childrenCountPairs
                    .stream()
                    .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        }
        if(enableCompanyNos) {
            OrgCompanyNoModel.Request.Query companyNoQuery = new OrgCompanyNoModel.Request.Query();
            companyNoQuery.setOrgIds(orgIds);
            final List<OrgCompanyNo> orgCompanyRels = orgCompanyNoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(companyNoQuery));
            // Builds a map from org id to its set of company numbers. Blank numbers are skipped
            // and repeats collapse in the set, so rows (5,"A"), (5,"A"), (5,"B") give 5 -> {A,B}.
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
        for (OrgStruct org : orgs) {
            if (org == null || org.getOrgId() == null || org.getOrgId() <= 0L) {
                continue;
            }
            OrgStruct resultOrg = new OrgStruct();
            BeanUtils.copyProperties(org, resultOrg, Stream.of("companyNos", "orgUserRels").distinct().toArray(String[]::new));
            // Orgs with no statistics row or no child-count row get 0 rather than null.
            if(enableUserCount) {
                resultOrg.setUserCount(orgUserStatisticsDTOMap.getOrDefault(org.getOrgId(), 0L));
            }
            if(enableChildrenCount) {
                resultOrg.setChildrenCount(childrenCountMaps.getOrDefault(org.getOrgId(), 0L));
            }
            if(enableParentName) {
                // Roots (parent id null or not positive) and parents missing from the lookup get
                // an empty name.
                if(org.getParentId() != null && org.getParentId() > 0L && orgParentDTOMap.containsKey(org.getParentId())) {
                    resultOrg.setParentName(orgParentDTOMap.get(org.getParentId()));
                } else {
                    resultOrg.setParentName("");
                }
            }
            if(enableExtensions) {
                // findOrgExtensionByOrgIds only has keys for orgs that have extensions, hence the
                // empty-set fallback.
                if (orgExtensionMap.containsKey(org.getOrgId())) {
                    List<OrgExtension> extentions = orgExtensionMap.get(org.getOrgId());
                    resultOrg.setExtensions(new HashSet<>(extentions));
                } else {
                    resultOrg.setExtensions(Collections.emptySet());
                }
            }
            // Parent ids come from the parentIds value via OrgUtils. A parent already in the
            // loaded list is copied without its parentOrgs and children. Any other parent is
            // fetched on its own with the "Org.graph.full" graph, one query per parent per org,
            // and is left out if not found.
            if(enableParentOrgs) {
                Set<Long> parentOrgIds = OrgUtils.findOrgIdInParentIds(org.getParentIds());
                List<OrgStruct> parentOrgs = new ArrayList<>();
                for(Long parentOrgId : parentOrgIds) {
                    // prefer a parent already in the loaded list, otherwise load it
                    Optional<OrgStruct> orgOptional = orgs.stream().filter(o -> o.getOrgId().equals(parentOrgId)).findAny();
                    if(orgOptional.isPresent()) {
                        OrgStruct parentOrg = new OrgStruct();
                        BeanUtils.copyProperties(orgOptional.get(), parentOrg, Stream.of("parentOrgs", "children").toArray(String[]::new));
                        parentOrgs.add(parentOrg);
                    } else {
                        OrgStruct parentOrg = orgStructDao.findById(parentOrgId, EntityGraphs.named("Org.graph.full")).orElse(null);
                        if(parentOrg != null) {
                            parentOrgs.add(parentOrg);
                        }
                    }
                }
                resultOrg.setParentOrgs(parentOrgs);
            }
            if(enableCompanyNos) {
                if (orgCompanyNoMap.containsKey(org.getOrgId())) {
                    Set<String> companyNos = orgCompanyNoMap.get(org.getOrgId());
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
     * Throws IllegalArgumentException when no organisation has the id. Extensions are loaded when
     * the extentions bit is set in extraInfoDimension. Direct children are loaded by tenant and
     * parent id with the "Org.graph" graph, but only when the children bit is set and the tenant
     * id is positive; otherwise the org is returned without them.
     */
    public OrgStruct findById(long orgId, int extraInfoDimension) {
        OrgStruct org = orgStructDao.findById(orgId, EntityGraphs.named("Org.graph.full"))
                .orElseThrow(() -> new IllegalArgumentException("未找到组织实体(orgId:" + orgId + ")"));
        if (BinaryUtils.is(OrgExtraInfo.extentions, extraInfoDimension)) {
            OrgExtensionModel.Request.Query query = OrgExtensionModel.Request.Query.builder().orgStructId(orgId).build();
            query.setOrgStructId(orgId);
            List<OrgExtension> extentions = orgExtensionDao.findAll(OrgExtensionQueryHelper.querySpecification(query), Sort.unsorted());
            org.setExtensions(new HashSet<>(extentions));
        }

        if (!BinaryUtils.is(OrgExtraInfo.children, extraInfoDimension) || org.getTenantId() == null || org.getTenantId() <= 0L) {
            return org;
        }
        OrgModel.Request.Query childrenQuery = new OrgModel.Request.Query();
        childrenQuery.setTenantId(org.getTenantId());
        childrenQuery.setParentId(org.getOrgId());

        Specification<OrgStruct> childrenSpecification = OrgQueryHelper.querySpecification(childrenQuery);

        List<OrgStruct> children = orgStructDao.findAll(childrenSpecification, EntityGraphs.named("Org.graph"));
        org.setChildren(children);
        return org;
    }

    /**
     * Returns a map from org id to total user count using one batched query. Empty ids or no rows
     * give an empty map without further work, and a repeated org id in the rows makes toMap throw.
     */
    public Map<Long, Long> findOrgUserStatisticsByOrgIds(Set<Long> orgIds) {
        if(CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }

        OrgUserStatisticsQueryBo queryBo = new OrgUserStatisticsQueryBo();
        queryBo.setOrgIds(orgIds);

        final List<OrgUserStatisticsDTO> list = orgStructDao.findUserStatisticsByOrgIds(queryBo);
        if(CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        return list.stream().collect(Collectors.toMap(OrgUserStatisticsDTO::getOrgId, OrgUserStatisticsDTO::getUserTotalNum));
    }

    /**
     * Groups all extensions of the given orgs by org id using one query; orgs with no extensions
     * have no key.
     */
    public Map<Long, List<OrgExtension>> findOrgExtensionByOrgIds(Collection<Long> orgIds) {
        if(CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }

        List<OrgExtension> orgExtensionList = orgExtensionDao.findByOrgIds(orgIds);
        return orgExtensionList.stream().collect(Collectors.groupingBy(OrgExtension::getOrgStructId));
    }

    /**
     * Lists organisations with status 1 for a user in a tenant, with withIsHost set. It runs
     * through list, so when a user is in UserInfoHolder, the modules passed here narrow the parent
     * filter but are then replaced by that user's modules.
     */
    public List<OrgStruct> listByTenantIdAndUserId(long tenantId, long userId, String modules, Set<String> attributes) {
        final OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(tenantId);
        orgQuery.setUserId(userId);
        orgQuery.setStatus(1);
        orgQuery.setWithIsHost(Boolean.TRUE);
        orgQuery.setModules(modules);
        orgQuery.setAttributes(attributes);
        List<OrgStruct> orgs = list(orgQuery, Sort.unsorted());
        return orgs;
    }
}
