/*
 * Stores and reads per-company key/value extension records through a single JPA Specification
 * builder that paging, listing and per-company lookups all use. Writes either update the first
 * existing record for a company and key or build a new enabled one, and each save is flushed at
 * once. Auth switches are read from keys made of the prefix "terminal_" or "device_" plus the
 * tenant id. When no matching record with status 1 exists, reads fall back to
 * SystemConstants.AUTH_SWITCH_ENABLED. batchSave can also delete a company's records whose keys
 * are missing from the incoming list.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyExtensionModel;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.constants.ExtensionStatus;
import com.calnelor.constants.SystemConstants;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyExtensionDao;
import com.calnelor.domain.company.CompanyExtensionDto;
import com.calnelor.entity.CompanyExtension;

import io.geewit.core.utils.reflection.BeanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.criteria.Predicate;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

@Slf4j
@Validated
@Service
public class CompanyExtensionService {

    @Resource
    private CompanyExtensionDao companyExtensionDao;
    @Resource
    private CompanyDao companyDao;

    /**
     * Adds a predicate only for each filter that is present: a company id above zero, a non-blank
     * key, a non-blank value, or a status above zero. A null or zero status therefore matches
     * every status. For example, companyId 5 with a blank key and a null status yields the single
     * condition companyId = 5. With no predicates, where is never called, so getRestriction
     * returns the query's empty restriction and every row matches.
     */
    private Specification<CompanyExtension> querySpecification(CompanyExtensionModel.Request.Query query, Integer status) {
        // The intersection cast with Serializable makes the lambda serializable.
        return (Specification<CompanyExtension> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getCompanyId() != null && query.getCompanyId() > 0) {
                predicates.add(builder.equal(root.get(CompanyExtension.Fields.companyId), query.getCompanyId()));
            }
            if (StringUtils.isNotBlank(query.getExtensionKey())) {
                predicates.add(builder.equal(root.get(CompanyExtension.Fields.extensionKey), query.getExtensionKey()));
            }
            if (StringUtils.isNotBlank(query.getExtensionValue())) {
                predicates.add(builder.equal(root.get(CompanyExtension.Fields.extensionValue), query.getExtensionValue()));
            }

            if (status != null && status > 0) {
                predicates.add(builder.equal(root.get(CompanyExtension.Fields.status), status));
            }

            if (!predicates.isEmpty()) {
                criteriaQuery.where(predicates.toArray(new Predicate[0]));
            }

            return criteriaQuery.getRestriction();
        };
    }

    public Page<CompanyExtension> page(CompanyExtensionModel.Request.Query query, Pageable pageable) {
        // Forcing ENABLE here means disabled records never show up in paged results.
        Specification<CompanyExtension> specification = querySpecification(query, ExtensionStatus.ENABLE);

        return companyExtensionDao.findAll(specification, pageable);
    }

    public List<CompanyExtension> list(CompanyExtensionModel.Request.Query query, Sort sort) {
        // Same enabled-only filter as page, but returns every match in the given sort order.
        Specification<CompanyExtension> specification = querySpecification(query, ExtensionStatus.ENABLE);

        return companyExtensionDao.findAll(specification, sort);
    }

    @Transactional(rollbackFor = Exception.class)
    public CompanyExtension save(CompanyExtensionDto companyExtensionDto) {
        // The lookup can return several rows for one company and key; only the first is ever
        // touched.
        List<CompanyExtension> list = companyExtensionDao.findByCompanyIdAndKey(companyExtensionDto.getCompanyId(), companyExtensionDto.getExtensionKey());

        if (CollectionUtils.isEmpty(list)) {
            CompanyExtension entity = new CompanyExtension();
            // Copies the DTO's properties onto the entity first, so the status and timestamps set
            // below take precedence over anything copied.
            BeanUtils.copyProperties(companyExtensionDto, entity);
            entity.setStatus(ExtensionStatus.ENABLE);
            entity.setCreateTime(new Date());
            entity.setUpdateTime(new Date());
            return companyExtensionDao.saveAndFlush(entity);
        }

        // An existing record takes only the new value, status and update time from the DTO. A
        // disabled record is enabled again.
        CompanyExtension entity = list.get(0);
        entity.setExtensionValue(companyExtensionDto.getExtensionValue());
        entity.setStatus(ExtensionStatus.ENABLE);
        entity.setUpdateTime(new Date());
        return companyExtensionDao.saveAndFlush(entity);
    }

    @Transactional(rollbackFor = Exception.class)
    public Set<CompanyExtension> batchSave(long companyId, List<CompanyModel.Request.Extension> extensions, boolean isOverwrite) {
        // Returns null rather than an empty set for a non-positive company id or a null or empty
        // list, so callers must check for null.
        if (companyId <= 0L || CollectionUtils.isEmpty(extensions)) {
            return null;
        }

        // Snapshot of all records of any status, taken before anything is saved. It therefore
        // reflects the state before this call.
        List<CompanyExtension> existExtensions = findByCompanyId(companyId);

        Set<CompanyExtension> savingExtensions =
                extensions.stream()
                        .filter(Objects::nonNull)
                        .map(extension -> {
                            CompanyExtension savingExtension;
                            // One query per incoming extension. A newly built record gets a
                            // company, key and value here, but no status or timestamps.
                            List<CompanyExtension> exists = companyExtensionDao.findByCompanyIdAndKey(companyId, extension.getExtensionKey());
                            if (CollectionUtils.isEmpty(exists)) {
                                savingExtension = new CompanyExtension();
                                savingExtension.setCompanyId(companyId);
                                savingExtension.setExtensionKey(extension.getExtensionKey());
                            } else savingExtension = exists.get(0);

                            savingExtension.setExtensionValue(extension.getExtensionValue());

                            return savingExtension;
                        })
                        .collect(Collectors.toSet());

        if (!savingExtensions.isEmpty()) {
            savingExtensions.forEach(companyExtensionDao::saveAndFlush);
        }

        Set<CompanyExtension> result = new HashSet<>(savingExtensions);

        // Example: existing keys a and b, input keys a and c. With overwrite, a is updated, c is
        // created and b is deleted, giving the result {a, c}. Without overwrite, the result also
        // includes the snapshot records a and b.
        if (isOverwrite) {
            existExtensions.stream()
                    .filter(existExtension ->
                            extensions.stream()
                                    .filter(Objects::nonNull)
                                    .noneMatch(extension -> extension.getExtensionKey().equals(existExtension.getExtensionKey()))
                    )
                    .forEach(extension -> {
                        log.info("deleting CompanyExtension record, {}", extension);
                        try {
                            // A failed delete is logged and the loop moves on to the next record.
                            companyExtensionDao.deleteById(extension.getCompanyExtensionId());
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                    });
        } else {
            result.addAll(existExtensions);
        }
        return result;
    }

    /**
     * Passes a null status, so disabled records are returned too. Callers that need enabled
     * records filter on status 1 themselves.
     */
    public List<CompanyExtension> findByCompanyId(long companyId) {
        CompanyExtensionModel.Request.Query query = new CompanyExtensionModel.Request.Query();
        query.setCompanyId(companyId);
        Specification<CompanyExtension> specification = querySpecification(query, null);
        return companyExtensionDao.findAll(specification, Sort.unsorted());
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByCompanyId(long companyId) {
        // Removes every record of the company, whatever its key or status.
        companyExtensionDao.deleteByCompanyId(companyId);
    }

    //设置公司鉴权开关
    @Transactional(rollbackFor = Exception.class)
    public Boolean setTerminalSwitch(Long tenantId, Long companyId, Integer terminalSwitch, String key) {
        // Loads all records of the company and searches them in memory for the exact key.
        List<CompanyExtension> extensionList = findByCompanyId(companyId);
        CompanyExtension companyExtension;
        if (CollectionUtils.isEmpty(extensionList)) {
            companyExtension = buildCompanyExtention(companyId, tenantId, key, String.valueOf(terminalSwitch));
        } else {
            // Only a record with status 1 counts as a match. If the only record for the key is
            // disabled, a new record is built instead of reusing it.
            Optional<CompanyExtension> companyExtensionOptional = extensionList.stream().filter(item -> item.getExtensionKey().equals(key) && item.getStatus().equals(1)).findAny();
            if (companyExtensionOptional.isPresent()) {
                companyExtension = companyExtensionOptional.get();
                companyExtension.setExtensionValue(String.valueOf(terminalSwitch));
                companyExtension.setStatus(1);
            } else {
                companyExtension = buildCompanyExtention(companyId, tenantId, key, String.valueOf(terminalSwitch));
            }
        }
        log.info("companyId {} tenantId {} ,key{} 鉴权开关变更为{}", companyId, tenantId, key, terminalSwitch);
        companyExtensionDao.saveAndFlush(companyExtension);
        // Returns true whenever no exception is thrown.
        return true;
    }

    /**
     * 获取设备和终端授权信息
     *
     * @param tenantId  租户号
     * @param companyId 公司号
     * @return CompanyDeviceAndTerminalAuthInfo 公司设备和调用终端鉴权信息
     */
    public CompanyModel.Response.CompanyDeviceAndTerminalAuthInfo getCompanyDeviceAndTerminalSwitchInfo(Long tenantId, Long companyId) {
        List<CompanyExtension> extensionList = findByCompanyId(companyId);
        // With no records at all, both switches default to 1.
        val authInfo = CompanyModel.Response.CompanyDeviceAndTerminalAuthInfo.builder().terminalAuthInfo(1).deviceAuthInfo(1).build();
        if (CollectionUtils.isEmpty(extensionList)) {
            return authInfo;
        }

        // For tenant 7 this key is "terminal_7", and the device key below is "device_7".
        String terminalKey = "terminal_" + tenantId;
        Optional<CompanyExtension> terminalExtensionOptional = extensionList.stream().filter(item -> item.getExtensionKey().equals(terminalKey) && item.getStatus().equals(1)).findAny();
        // The stored value is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException. A missing or disabled record falls back to AUTH_SWITCH_ENABLED.
        int terminalAuthInfo = terminalExtensionOptional.map(companyExtension -> Integer.parseInt(companyExtension.getExtensionValue())).orElse(SystemConstants.AUTH_SWITCH_ENABLED);
        authInfo.setTerminalAuthInfo(terminalAuthInfo);

        String deviceKey = "device_" + tenantId;
        Optional<CompanyExtension> deviceExtensionOptional = extensionList.stream().filter(item -> item.getExtensionKey().equals(deviceKey) && item.getStatus().equals(1)).findAny();
        int deviceAuthInfo = deviceExtensionOptional.map(companyExtension -> Integer.parseInt(companyExtension.getExtensionValue())).orElse(SystemConstants.AUTH_SWITCH_ENABLED);
        authInfo.setDeviceAuthInfo(deviceAuthInfo);
        return authInfo;
    }

    public Integer getCompanyTerminalSwitch(Long tenantId, Long companyId) {
        return getCompanySwitch(tenantId, companyId, "terminal_");
    }

    public Integer getDeviceAuthSwitch(Long tenantId, Long companyId) {
        return getCompanySwitch(tenantId, companyId, "device_");
    }

    /**
     * Shared by the terminal and device getters. The key is the prefix plus the tenant id, for
     * example "device_" and 3 give "device_3".
     */
    private Integer getCompanySwitch(Long tenantId, Long companyId, String key) {
        String extensionKey = key + tenantId;
        //查询授权开关
        List<CompanyExtension> extensionList = findByCompanyId(companyId);
        if (CollectionUtils.isEmpty(extensionList)) {
            // Unlike getCompanyDeviceAndTerminalSwitchInfo, an empty record list returns
            // AUTH_SWITCH_ENABLED rather than the literal 1.
            return SystemConstants.AUTH_SWITCH_ENABLED;
        }
        Optional<CompanyExtension> terminalExtensionOptional = extensionList.stream().filter(item -> item.getExtensionKey().equals(extensionKey) && item.getStatus().equals(1)).findAny();
        return terminalExtensionOptional.map(companyExtension -> Integer.parseInt(companyExtension.getExtensionValue())).orElse(SystemConstants.AUTH_SWITCH_ENABLED);
    }

    /**
     * The tenantId argument is not stored on the record, and no timestamps are set. The status is
     * always ENABLE.
     */
    private CompanyExtension buildCompanyExtention(Long companyId, Long tenantId, String key, String value) {
        CompanyExtension companyExtension = new CompanyExtension();
        companyExtension.setCompanyId(companyId);
        companyExtension.setExtensionKey(key);
        companyExtension.setExtensionValue(value);
        companyExtension.setStatus(ExtensionStatus.ENABLE);
        return companyExtension;
    }

    /**
     * Builds the record and saves it at once, with no check for an existing record under the same
     * key.
     */
    private void addDefaultTerminalSwitch(Long companyId, Long tenantId, String key, String value) {
        CompanyExtension companyExtension = buildCompanyExtention(companyId, tenantId, key, value);
        companyExtensionDao.saveAndFlush(companyExtension);
    }

    public Boolean setCompanyAuthByTaxNum(String taxNum, Long tenantId, Integer terminalAuth, String key) {
        // The company is resolved from its tax number. When none is found, nothing is written and
        // false is returned.
        Optional<Long> optionalLong = companyDao.findIdByTaxNum(taxNum);
        if (optionalLong.isPresent()) {
            Long companyId = optionalLong.get();
            List<CompanyExtension> extensionList = findByCompanyId(companyId);
            // Takes the first record with status 1 and the exact key. Only its value is changed,
            // since its status is already 1.
            Optional<CompanyExtension> companyExtensionOptional = extensionList.stream().filter(item -> item.getExtensionKey().equals(key) && item.getStatus().equals(1)).findFirst();
            CompanyExtension companyExtension;
            if (companyExtensionOptional.isPresent()) {
                companyExtension = companyExtensionOptional.get();
                companyExtension.setExtensionValue(String.valueOf(terminalAuth));
            } else {
                companyExtension = buildCompanyExtention(companyId, tenantId, key, String.valueOf(terminalAuth));
            }
            companyExtensionDao.saveAndFlush(companyExtension);
            return true;
        }
        // Logs the tax number that matched no company before returning false.
        log.warn("税号{}对应的公司不存在，无法设置终端鉴权", taxNum);
        return false;
    }
}
