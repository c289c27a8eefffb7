/*
 * Converts service packages and their resource set links to and from a wrapper that holds two
 * lists. Export fills one row per package and one row per link, and ties each link row to its
 * package by that package's 1-based position in the package list. Import walks the package rows
 * first, creating new packages and writing their ids back into the rows. It then resolves each
 * link row's position against those same rows to find the package id. Only the rows that failed
 * come back from an import.
 */
package com.calnelor.business.resource.service;

import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.domain.resource.ResourcesetExtendDto;
import com.calnelor.domain.resource.ServicePackageExtendDto;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.utils.excel.QueryUtils;
import com.calnelor.utils.excel.ServicePackageWrapper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * 服务包导入导出: service packages (sheet 1) and their resource sets (sheet 2, one row per link;
 * relResourceIndex is the 1-based row of the package in sheet 1).
 */
@Service
public class ServicePackagePortService {

    private static final Logger log = LoggerFactory.getLogger(ServicePackagePortService.class);

    /**
     * Operator name recorded on links created by an import.
     */
    private static final String OPERATE_USER_NAME = "手动导入";

    private final ServicePackageService servicePackageService;
    private final ResourcesetService resourcesetService;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final AppDao appDao;

    public ServicePackagePortService(ServicePackageService servicePackageService,
                                     ResourcesetService resourcesetService,
                                     ServiceResourcesetRelDao serviceResourcesetRelDao,
                                     AppDao appDao) {
        this.servicePackageService = servicePackageService;
        this.resourcesetService = resourcesetService;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.appDao = appDao;
    }

    public ServicePackageWrapper getExportData(List<Long> servicePackageIds) {
        // The same id filter drives both the package query and the link query.
        Specification<ServicePackage> specification = QueryUtils.getSpecification("servicePackageId", servicePackageIds);
        List<ServicePackage> packages = servicePackageService.list(specification, Sort.unsorted());
        if (CollectionUtils.isEmpty(packages)) {
            // Throws only when none of the ids is found; if some are found, only those are
            // exported.
            throw new IllegalArgumentException("所选id记录不存在。");
        }
        List<ServicePackageExtendDto> packageRows = new ArrayList<>(packages.size());
        Map<Long, Integer> packageIndex = new HashMap<>(packages.size());
        for (ServicePackage servicePackage : packages) {
            ServicePackageExtendDto row = new ServicePackageExtendDto();
            BeanUtils.copyProperties(servicePackage, row);
            // The position is read after add, so the list size equals the new row's position:
            // packages 7 and 9 map to 1 and 2.
            packageRows.add(row);
            //服务包序号从1开始
            packageIndex.put(servicePackage.getServicePackageId(), packageRows.size());
        }

        List<ServiceResourcesetRel> rels = serviceResourcesetRelDao.findAll(
                QueryUtils.<ServiceResourcesetRel>getSpecification("servicePackageId", servicePackageIds));
        List<ResourcesetExtendDto> resourcesetRows = new ArrayList<>(rels.size());
        // With no links the resource set list stays empty, and resource sets are not queried.
        if (!rels.isEmpty()) {
            Set<Long> resourcesetIds = rels.stream().map(ServiceResourcesetRel::getResourcesetId).collect(Collectors.toSet());
            Map<Long, Resourceset> resourcesets = resourcesetService.list(
                            QueryUtils.<Resourceset>getSpecification("resourcesetId", resourcesetIds), Sort.unsorted())
                    .stream().collect(Collectors.toMap(Resourceset::getResourcesetId, Function.identity(), (a, b) -> a));
            // A resource set gets one row per link, so a set tied to two packages gives two rows.
            for (ServiceResourcesetRel rel : rels) {
                Resourceset resourceset = resourcesets.get(rel.getResourcesetId());
                // Links to a resource set that is not found are left out of the export.
                if (resourceset == null) {
                    continue;
                }
                ResourcesetExtendDto row = new ResourcesetExtendDto();
                BeanUtils.copyProperties(resourceset, row);
                // For example, a link from package 9 to resource set 3 gives a row for set 3 with
                // index 2.
                row.setRelResourceIndex(packageIndex.get(rel.getServicePackageId()));
                resourcesetRows.add(row);
            }
        }
        ServicePackageWrapper result = new ServicePackageWrapper();
        result.setServicePackages(packageRows);
        result.setResourcesets(resourcesetRows);
        return result;
    }

    /**
     * Saves the new packages (existing codes are kept) and links the resource sets (found by
     * code) to them. Only the rows that were not saved or linked come back, each with its reason.
     */
    public ServicePackageWrapper saveData(ServicePackageWrapper wrapper) {
        // Missing lists count as empty, so a wrapper without links still saves its packages.
        List<ServicePackageExtendDto> packageRows = wrapper.getServicePackages() == null ? new ArrayList<>() : wrapper.getServicePackages();
        List<ResourcesetExtendDto> resourcesetRows = wrapper.getResourcesets() == null ? new ArrayList<>() : wrapper.getResourcesets();

        List<ServicePackageExtendDto> failedPackages = new ArrayList<>();
        for (ServicePackageExtendDto row : packageRows) {
            // The checks run in order (appId, blank code, then existing code), and only the first
            // failing one sets the reason.
            if (row.getAppId() == null || !appDao.existsById(row.getAppId())) {
                row.setReason("无效的appId。");
                failedPackages.add(row);
                continue;
            }
            if (StringUtils.isBlank(row.getServicePackageCode())) {
                row.setReason("服务包代码不能为空。");
                failedPackages.add(row);
                continue;
            }
            Optional<ServicePackage> exist = servicePackageService.findByServicePackageCode(row.getServicePackageCode());
            // An existing code is reported as failed, but its id is written into the row, so link
            // rows pointing at it still link to the stored package.
            if (exist.isPresent()) {
                row.setServicePackageId(exist.get().getServicePackageId());
                row.setReason("该服务包已经存在。id==" + exist.get().getServicePackageId());
                failedPackages.add(row);
                continue;
            }
            ServicePackageModel.Request.Save model = new ServicePackageModel.Request.Save();
            BeanUtils.copyProperties(row, model);
            // Creation goes through ServicePackageService.create, with the row's properties copied
            // into a save request.
            ServicePackage saved = servicePackageService.create(model);
            // Later link rows pick up this new id through their index.
            row.setServicePackageId(saved.getServicePackageId());
        }

        List<ResourcesetExtendDto> failedResourcesets = new ArrayList<>();
        for (ResourcesetExtendDto row : resourcesetRows) {
            Integer index = row.getRelResourceIndex();
            // The index counts every package row, failed ones included, so with 3 package rows
            // only 1 to 3 pass.
            if (index == null || index <= 0 || index > packageRows.size()) {
                row.setReason("关联服务包序号不正确。");
                failedResourcesets.add(row);
                continue;
            }
            // A package row that was neither created nor matched to an existing code keeps the id
            // it arrived with; a null id is reported as not imported.
            Long servicePackageId = packageRows.get(index - 1).getServicePackageId();
            if (servicePackageId == null) {
                row.setReason("关联的服务包未导入。");
                failedResourcesets.add(row);
                continue;
            }
            Resourceset resourceset = findResourceset(row);
            if (resourceset == null) {
                row.setReason("数据库没有对应功能集，请先导入该功能集。");
                failedResourcesets.add(row);
                log.info("没有找到功能集 code=={}", row.getResourcesetCode());
                continue;
            }
            // A true result is reported as the package already being linked, and the row goes to
            // the failed list with that reason.
            boolean exists = servicePackageService.saveResourcesetRel(servicePackageId, resourceset.getResourcesetId(), OPERATE_USER_NAME);
            if (exists) {
                row.setReason("该服务包已经和该功能集关联。");
                failedResourcesets.add(row);
            }
        }

        ServicePackageWrapper result = new ServicePackageWrapper();
        result.setServicePackages(failedPackages);
        result.setResourcesets(failedResourcesets);
        return result;
    }

    /**
     * A resource set matches on code (or, without a code, on name), and on appId when that is
     * positive.
     */
    private Resourceset findResourceset(ResourcesetExtendDto row) {
        // Without a code or a name there is nothing to match on.
        if (StringUtils.isBlank(row.getResourcesetCode()) && StringUtils.isBlank(row.getResourcesetName())) {
            return null;
        }
        List<Resourceset> list = resourcesetService.list((Specification<Resourceset>) (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The code takes precedence: the name is matched only when the code is blank.
            if (StringUtils.isNotBlank(row.getResourcesetCode())) {
                predicates.add(builder.equal(root.get("resourcesetCode"), row.getResourcesetCode()));
            } else {
                predicates.add(builder.equal(root.get("resourcesetName"), row.getResourcesetName()));
            }
            // A null or non-positive appId matches resource sets of any app.
            if (row.getAppId() != null && row.getAppId() > 0) {
                predicates.add(builder.equal(root.get("appId"), row.getAppId()));
            }
            return builder.and(predicates.toArray(new Predicate[0]));
        }, Sort.unsorted());
        // With several matches, the first of an unsorted list is taken, so this code does not fix
        // which one is picked.
        return list.isEmpty() ? null : list.get(0);
    }
}
