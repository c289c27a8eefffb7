/*
 * Maintains system enum entries, each a code inside a named group, through the SysEnumDao
 * repository. Paging filters by an optional query built as a JPA specification, and reads and
 * deletes by group trim the group name first. Add and update keep the group-and-code pair unique
 * by counting existing entries before saving. Every write runs in a transaction that rolls back on
 * any exception and flushes at once.
 */
package com.calnelor.business.conf.service;

import com.calnelor.api.model.SysEnumModel;
import com.calnelor.dao.SysEnumDao;
import com.calnelor.entity.SysEnum;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 系统枚举值: entries grouped by enum group name; a code is unique within its group.
 */
@Service
public class SysEnumService {

    private final SysEnumDao sysEnumDao;

    public SysEnumService(SysEnumDao sysEnumDao) {
        this.sysEnumDao = sysEnumDao;
    }

    public Page<SysEnum> page(SysEnumModel.Query query, Pageable pageable) {
        // Group name and code match exactly after trimming, the name matches as a substring and
        // status matches exactly; e.g. a name of " abc " becomes the pattern %abc%.
        Specification<SysEnum> specification = (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            // A null query adds no predicate.
            if (query != null) {
                if (StringUtils.isNotBlank(query.getEnumGroupName())) {
                    predicates.add(builder.equal(root.get("enumGroupName"), query.getEnumGroupName().trim()));
                }
                if (StringUtils.isNotBlank(query.getEnumCode())) {
                    predicates.add(builder.equal(root.get("enumCode"), query.getEnumCode().trim()));
                }
                if (StringUtils.isNotBlank(query.getEnumName())) {
                    predicates.add(builder.like(root.get("enumName"), "%" + query.getEnumName().trim() + "%"));
                }
                if (query.getStatus() != null) {
                    predicates.add(builder.equal(root.<Integer>get("status"), query.getStatus()));
                }
            }
            // With no predicate the conjunction matches every row, so an empty or null query pages
            // the whole table.
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
        return sysEnumDao.findAll(specification, pageable);
    }

    public List<SysEnum> getByEnumGroupName(String enumGroupName) {
        // Trimmed so a padded group name still matches; StringUtils.trim keeps null as null.
        return sysEnumDao.findByEnumGroupNameOrderByOrdinalAsc(StringUtils.trim(enumGroupName));
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByGroupName(String enumGroupName) {
        sysEnumDao.deleteByEnumGroupName(StringUtils.trim(enumGroupName));
    }

    @Transactional(rollbackFor = Exception.class)
    public void delete(long id) {
        // An unknown id throws before anything is deleted.
        SysEnum existEntity = sysEnumDao.findById(id).orElseThrow(() -> new IllegalArgumentException("未找到枚举值(" + id + ")"));
        sysEnumDao.delete(existEntity);
    }

    @Transactional(rollbackFor = Exception.class)
    public SysEnum add(SysEnumModel.Save model) {
        if (StringUtils.isBlank(model.getEnumGroupName()) || StringUtils.isBlank(model.getEnumCode())) {
            throw new IllegalArgumentException("枚举组名和枚举代码不能为空");
        }
        // The pair is checked as given, without trimming, before the insert.
        if (sysEnumDao.countByEnumGroupNameAndEnumCode(model.getEnumGroupName(), model.getEnumCode()) > 0) {
            throw new IllegalArgumentException("枚举组(" + model.getEnumGroupName() + ")已存在代码(" + model.getEnumCode() + ")");
        }
        SysEnum entity = new SysEnum();
        BeanUtils.copyProperties(model, entity);
        // Cleared after the copy so add always inserts a new row, whatever id the model carried.
        entity.setId(null);
        // Status defaults to 1 when the model gives none.
        if (entity.getStatus() == null) {
            entity.setStatus(1);
        }
        entity.setCreateTime(new Date());
        // Flushing inside the transaction makes database errors appear in this call rather than at
        // commit.
        return sysEnumDao.saveAndFlush(entity);
    }

    @Transactional(rollbackFor = Exception.class)
    public SysEnum update(SysEnumModel.Update model) {
        if (model.getId() == null) {
            throw new IllegalArgumentException("枚举值ID不能为空");
        }
        SysEnum existEntity = sysEnumDao.findById(model.getId()).orElseThrow(() -> new IllegalArgumentException("未找到枚举值(" + model.getId() + ")"));
        // A blank group or code in the model keeps the stored one.
        String groupName = StringUtils.defaultIfBlank(model.getEnumGroupName(), existEntity.getEnumGroupName());
        String code = StringUtils.defaultIfBlank(model.getEnumCode(), existEntity.getEnumCode());
        // The duplicate check runs only when the key changes, so saving an entry with its own key
        // does not count itself; e.g. stored (G, A) and model code B lead to a count for (G, B).
        boolean keyChanged = !Objects.equals(groupName, existEntity.getEnumGroupName()) || !Objects.equals(code, existEntity.getEnumCode());
        if (keyChanged && sysEnumDao.countByEnumGroupNameAndEnumCode(groupName, code) > 0) {
            throw new IllegalArgumentException("枚举组(" + groupName + ")已存在代码(" + code + ")");
        }
        // The copy may overwrite group, code and creation time from the model, so the resolved key
        // and the stored creation time are set again after it.
        Date createTime = existEntity.getCreateTime();
        BeanUtils.copyProperties(model, existEntity);
        existEntity.setEnumGroupName(groupName);
        existEntity.setEnumCode(code);
        existEntity.setCreateTime(createTime);
        return sysEnumDao.saveAndFlush(existEntity);
    }
}
