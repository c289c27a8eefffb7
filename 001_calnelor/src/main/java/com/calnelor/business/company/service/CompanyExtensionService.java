/*
 * Keeps per-company key/value extension records and reads authorization switches from them.
 * querySpecification turns a query into equality filters shared by page, list and findByCompanyId.
 * page and list also require the enabled status, while findByCompanyId returns records of any
 * status. save, setTerminalSwitch and setCompanyAuthByTaxNum each upsert one key, and batchSave
 * syncs a whole list of keys for one company. Switch reads build the key from a prefix plus the
 * tenant id, such as terminal_7, and fall back to the enabled default when no enabled record has
 * that key.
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
import com.calnelor.entity.CompanyExtension_;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

@Validated
@Service
public class CompanyExtensionService {
    private static final Logger log = LoggerFactory.getLogger(CompanyExtensionService.class);

    private final CompanyExtensionDao companyExtensionDao;
    private final CompanyDao companyDao;

    public CompanyExtensionService(CompanyExtensionDao companyExtensionDao, CompanyDao companyDao) {
        this.companyExtensionDao = companyExtensionDao;
        this.companyDao = companyDao;
    }

    /**
     * A filter is added only when its value is set: companyId and status must be above 0, and key
     * and value must not be blank. With no filters there is no where clause and every record
     * matches. For example, companyId 5 with status null filters on the company only.
     */
    private Specification<CompanyExtension> querySpecification(CompanyExtensionModel.Request.Query query, Integer status){
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if(query.getCompanyId() != null && query.getCompanyId() > 0){
                predicates.add(
                        builder.equal(
                                root.get(CompanyExtension_.companyId),
                                query.getCompanyId()
                        )
                );
            }
            if(StringUtils.isNotBlank(query.getExtensionKey())){
                predicates.add(
                        builder.equal(
                                root.get(CompanyExtension_.extensionKey),
                                query.getExtensionKey()
                        )
                );
            }
            if(StringUtils.isNotBlank(query.getExtensionValue())){
                predicates.add(
                        builder.equal(
                                root.get(CompanyExtension_.extensionValue),
                                query.getExtensionValue()
                        )
                );
            }
            if(status != null && status>0){
                predicates.add(
                        builder.equal(
                                root.get(CompanyExtension_.status),
                                status
                        )
                );
            }
            // Predicates passed together to where are combined with AND.
            if(!predicates.isEmpty()) {
                criteriaQuery.where(predicates.toArray(new Predicate[0]));
            }
            // Returns the restriction just set, or null when none was set.
            return criteriaQuery.getRestriction();
        };
    }

    public Page<CompanyExtension> page(CompanyExtensionModel.Request.Query query, Pageable pageable){
        // Only enabled records are paged; list below applies the same rule with a sort instead of
        // paging.
        Specification<CompanyExtension> specification = querySpecification(query,ExtensionStatus.ENABLE);
        return companyExtensionDao.findAll(specification, pageable);
    }

    public List<CompanyExtension> list(CompanyExtensionModel.Request.Query query, Sort sort){
        Specification<CompanyExtension> specification = querySpecification(query,ExtensionStatus.ENABLE);
        return companyExtensionDao.findAll(specification, sort);
    }

    @Transactional(rollbackFor = Exception.class)
    public CompanyExtension save(CompanyExtensionDto companyExtensionDto){
        // Upsert keyed on company id and extension key; when several rows match, only the first
        // one is updated.
        List<CompanyExtension> list = companyExtensionDao.findByCompanyIdAndKey(
                companyExtensionDto.getCompanyId(),
                companyExtensionDto.getExtensionKey()
        );
        if(CollectionUtils.isEmpty(list)){
            CompanyExtension entity = new CompanyExtension();
            BeanUtils.copyProperties(companyExtensionDto, entity);
            entity.setStatus(ExtensionStatus.ENABLE);
            // Create time is set only for new rows; the update branch keeps the stored one.
            entity.setCreateTime(new Date());
            entity.setUpdateTime(new Date());
            return companyExtensionDao.saveAndFlush(entity);
        } else {
            CompanyExtension entity = list.get(0);
            entity.setExtensionValue(companyExtensionDto.getExtensionValue());
            // Re-enables a disabled row that is being reused.
            entity.setStatus(ExtensionStatus.ENABLE);
            entity.setUpdateTime(new Date());
            return companyExtensionDao.saveAndFlush(entity);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public Set<CompanyExtension> batchSave(long companyId, List<CompanyModel.Request.Extension> extensions, boolean isOverwrite){
        // Returns null, not an empty set, when the company id is not positive or there is nothing
        // to save.
        if(companyId <= 0 || CollectionUtils.isEmpty(extensions)){
            return null;
        }
        // Read before any saving, so the overwrite step below compares only against rows that
        // existed when the call began.
        List<CompanyExtension> existExtensions = findByCompanyId(companyId);
        Set<CompanyExtension> savingExtensions = extensions.stream()
                .filter(Objects::nonNull)
                .map(extension -> {
                    // Each item runs its own lookup, one query per extension. A found row is
                    // reused and only its value is replaced; a new row gets company id, key and
                    // value only.
                    List<CompanyExtension> exists = companyExtensionDao.findByCompanyIdAndKey(
                            companyId,
                            extension.getExtensionKey()
                    );
                    CompanyExtension savingExtension;
                    if(CollectionUtils.isEmpty(exists)){
                        savingExtension = new CompanyExtension();
                        savingExtension.setCompanyId(companyId);
                        savingExtension.setExtensionKey(extension.getExtensionKey());
                    } else {
                        savingExtension = exists.get(0);
                    }
                    savingExtension.setExtensionValue(extension.getExtensionValue());
                    return savingExtension;
                }).collect(Collectors.toSet());
        if(!savingExtensions.isEmpty()){
            // Each entity is flushed one at a time inside the surrounding transaction.
            savingExtensions.forEach(companyExtensionDao::saveAndFlush);
        }

        Set<CompanyExtension> result = new HashSet<>(savingExtensions);

        // With overwrite, stored keys missing from the input are deleted: stored a, b, c with
        // input a, b deletes c. Without it, all stored rows are added to the result next to the
        // saved ones.
        if(isOverwrite){
            existExtensions.stream()
                    .filter(existExtension -> extensions.stream().noneMatch(extension ->
                            extension != null && extension.getExtensionKey().equals(existExtension.getExtensionKey())
                    ))
                    .forEach(extension -> {
                        // 删除companyExtension记录
                        log.info("deleting CompanyExtension record, {}", extension);
                        // A failed delete is logged and not rethrown, so the loop goes on to the
                        // next record.
                        try {
                            companyExtensionDao.deleteById(extension.getCompanyExtensionId());
                        } catch(Exception e){
                            log.warn(e.getMessage(), e);
                        }
                    });
        } else {
            result.addAll(existExtensions);
        }
        return result;
    }

    /**
     * Filters on company id alone with status null, so disabled records are included; callers that
     * need enabled ones check status themselves.
     */
    public List<CompanyExtension> findByCompanyId(long companyId){
        CompanyExtensionModel.Request.Query query = new CompanyExtensionModel.Request.Query();
        query.setCompanyId(companyId);
        Specification<CompanyExtension> specification = querySpecification(query,null);
        return companyExtensionDao.findAll(specification, Sort.unsorted());
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByCompanyId(long companyId){
        // Runs in a transaction that rolls back on any exception.
        companyExtensionDao.deleteByCompanyId(companyId);
    }

    @Transactional(rollbackFor = Exception.class)
    public Boolean setTerminalSwitch(Long tenantId,Long companyId, Integer terminalSwitch,String key) {
        List<CompanyExtension> extensionList = findByCompanyId(companyId);
        CompanyExtension companyExtension;
        if(CollectionUtils.isEmpty(extensionList)) {
            companyExtension = buildCompanyExtention(companyId, key, String.valueOf(terminalSwitch));
        } else {
            Optional<CompanyExtension> companyExtensionOptional = extensionList.stream().filter(item->item.getExtensionKey().equals(key) && item.getStatus().equals(1)).findAny();
            if(companyExtensionOptional.isPresent()) {
                companyExtension = companyExtensionOptional.get();
                companyExtension.setExtensionValue(String.valueOf(terminalSwitch));
                companyExtension.setStatus(1);
            } else {
                companyExtension = buildCompanyExtention(companyId, key, String.valueOf(terminalSwitch));
            }
        }
        log.info("companyId {} tenantId {} ,key{} 鉴权开关变更为{}",companyId,tenantId,key,terminalSwitch);
        companyExtensionDao.saveAndFlush(companyExtension);
        return true;
    }


    /**
     * Both switches start at 1 from the builder and stay that way when the company has no
     * extensions. For tenantId 7, the method looks for enabled rows keyed terminal_7 and device_7
     * and parses each value as an int. A missing row yields AUTH_SWITCH_ENABLED, and a non-numeric
     * value throws NumberFormatException.
     */
    public CompanyModel.Response.CompanyDeviceAndTerminalAuthInfo getCompanyDeviceAndTerminalSwitchInfo(Long tenantId,Long companyId) {

        List<CompanyExtension> extensionList = findByCompanyId(companyId);
        CompanyModel.Response.CompanyDeviceAndTerminalAuthInfo authInfo = CompanyModel.Response.CompanyDeviceAndTerminalAuthInfo.builder().terminalAuthInfo(1).deviceAuthInfo(1).build();
        if(CollectionUtils.isEmpty(extensionList)) {
            return authInfo;
        }
        String terminalKey = "terminal_"+tenantId;
        Optional<CompanyExtension> terminalExtensionOptional = extensionList.stream().filter(item->item.getExtensionKey().equals(terminalKey) && item.getStatus().equals(1)).findAny();
        int terminalAuthInfo =  terminalExtensionOptional.map(companyExtension -> Integer.parseInt(companyExtension.getExtensionValue())).orElse(SystemConstants.AUTH_SWITCH_ENABLED);
        authInfo.setTerminalAuthInfo(terminalAuthInfo);

        String deviceKey = "device_"+tenantId;
        Optional<CompanyExtension> deviceExtensionOptional = extensionList.stream().filter(item->item.getExtensionKey().equals(deviceKey) && item.getStatus().equals(1)).findAny();
        int deviceAuthInfo =  deviceExtensionOptional.map(companyExtension -> Integer.parseInt(companyExtension.getExtensionValue())).orElse(SystemConstants.AUTH_SWITCH_ENABLED);
        authInfo.setDeviceAuthInfo(deviceAuthInfo);
        return authInfo;
    }

    public Integer getCompanyTerminalSwitch(Long tenantId,Long companyId) {
       return getCompanySwitch(tenantId,companyId,"terminal_");
    }

    public Integer getDeviceAuthSwitch(Long tenantId,Long companyId) {
        return getCompanySwitch(tenantId,companyId,"device_");
    }

    /**
     * Shared by the terminal and device getters, which pass the prefix terminal_ or device_. The
     * tenant id is appended to form the key, and matching and fallback follow
     * getCompanyDeviceAndTerminalSwitchInfo.
     */
    private Integer getCompanySwitch(Long tenantId,Long companyId, String key) {
        String extensionKey = key+tenantId;
        List<CompanyExtension> extensionList = findByCompanyId(companyId);
        if(CollectionUtils.isEmpty(extensionList)) {
            return SystemConstants.AUTH_SWITCH_ENABLED;
        }
        Optional<CompanyExtension> terminalExtensionOptional = extensionList.stream().filter(item->item.getExtensionKey().equals(extensionKey) && item.getStatus().equals(1)).findAny();
        return terminalExtensionOptional.map(companyExtension -> Integer.parseInt(companyExtension.getExtensionValue())).orElse(SystemConstants.AUTH_SWITCH_ENABLED);
    }


    /**
     * Builds an unsaved, enabled record; no timestamps are set here.
     */
    private CompanyExtension buildCompanyExtention(Long companyId,String key,String value) {
        CompanyExtension companyExtension = new CompanyExtension();
        companyExtension.setCompanyId(companyId);
        companyExtension.setExtensionKey(key);
        companyExtension.setExtensionValue(value);
        companyExtension.setStatus(ExtensionStatus.ENABLE);
        return companyExtension;
    }

    /**
     * Resolves the company by tax number first and returns false with a warning when there is
     * none. Unlike setTerminalSwitch, it has no transaction of its own and takes the first enabled
     * match with findFirst.
     */
    public Boolean setCompanyAuthByTaxNum(String taxNum, Integer terminalAuth,String key) {
       Optional<Long> optionalLong =  companyDao.findIdByTaxNum(taxNum);
       if(optionalLong.isPresent()) {
           Long companyId = optionalLong.get();
           List<CompanyExtension> extensionList = findByCompanyId(companyId);
           Optional<CompanyExtension> companyExtensionOptional = extensionList.stream().filter(item->item.getExtensionKey().equals(key) && item.getStatus().equals(1)).findFirst();
           CompanyExtension companyExtension ;
           if(companyExtensionOptional.isPresent()) {
                companyExtension =  companyExtensionOptional.get();
                companyExtension.setExtensionValue(String.valueOf(terminalAuth));
           } else {
               companyExtension = buildCompanyExtention(companyId, key, String.valueOf(terminalAuth));
           }
           companyExtensionDao.saveAndFlush(companyExtension);
           return true;
       }
        log.warn("税号{}对应的公司不存在，无法设置终端鉴权",taxNum);
        return false;
    }
}
