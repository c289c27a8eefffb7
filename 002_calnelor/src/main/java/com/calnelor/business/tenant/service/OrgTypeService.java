/*
 * Reads, creates and updates organisation types scoped by tenant, and resolves a type given as
 * text to its integer id. Query methods turn a request model into a JPA specification through the
 * query helper. Both writes first pass valid, which rejects blank codes or names and any clash
 * with the types held under tenant 0. codeConvertId tries the built-in enum before tenant-specific
 * rows, so enum values take precedence over stored ones.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.org.OrgTypeModel;
import com.calnelor.dao.OrgTypeDao;
import com.calnelor.entity.OrgType;
import com.calnelor.query.OrgTypeQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrgTypeService {
  private static final Logger log = LoggerFactory.getLogger(OrgTypeService.class);

  private final OrgTypeDao orgTypeDao;

  public OrgTypeService(OrgTypeDao orgTypeDao) {
    this.orgTypeDao = orgTypeDao;
  }

  public Page<OrgType> page(OrgTypeModel.Request.Query query, Pageable pageable) {
    Specification<OrgType> specification = OrgTypeQueryHelper.querySpecification(query);
    return orgTypeDao.findAll(specification, pageable);
  }

  public List<OrgType> list(OrgTypeModel.Request.Query query, Sort sort) {
    Specification<OrgType> specification = OrgTypeQueryHelper.querySpecification(query);
    return orgTypeDao.findAll(specification, sort);
  }

  /**
   * Builds a query that carries only the tenant id and returns whatever the helper's specification
   * matches for it, unpaged and unsorted.
   */
  public List<OrgType> findByTenantId(Long tenantId) {
    OrgTypeModel.Request.Query query = new OrgTypeModel.Request.Query();
    query.setTenantId(tenantId);
    Specification<OrgType> specification = OrgTypeQueryHelper.querySpecification(query);
    return orgTypeDao.findAll(specification);
  }

  /**
   * Rolls back on checked as well as unchecked exceptions. The tenant id is set before the model's
   * properties are copied onto the new entity. saveAndFlush forces the insert to run before the
   * method returns.
   */
  @Transactional(rollbackFor = Exception.class)
  public OrgType create(Long tenantId, OrgTypeModel.Request.Save model) {
    valid(model);
    OrgType orgType = new OrgType();
    orgType.setTenantId(tenantId);
    BeanUtils.copyProperties(model, orgType);
    return this.orgTypeDao.saveAndFlush(orgType);
  }

  /**
   * Loads the row through findById, so an id that does not exist for this tenant fails with
   * IllegalArgumentException before anything is copied. The model's properties then overwrite the
   * loaded entity and are flushed at once.
   */
  @Transactional(rollbackFor = Exception.class)
  public OrgType update(Integer orgTypeId, Long tenantId, OrgTypeModel.Request.Save model) {
    valid(model);
    OrgType existEntity = this.findById(orgTypeId, tenantId);
    BeanUtils.copyProperties(model, existEntity);
    return this.orgTypeDao.saveAndFlush(existEntity);
  }

  public Optional<OrgType> findByOrgTypeIdAndTenantId(Integer orgTypeId, Long tenantId) {
    return this.orgTypeDao.findByOrgTypeIdAndTenantId(orgTypeId, tenantId);
  }

  public List<OrgType> findByOrgTypeNamesAndTenantId(Set<String> orgTypeNames, Long tenantId) {
    return this.orgTypeDao.findByOrgTypeNamesAndTenantId(orgTypeNames, tenantId);
  }

  public Optional<OrgType> findByTenantIdAndName(Long tenantId, String name) {
    return this.orgTypeDao.findByTenantIdAndName(tenantId, name);
  }

  public Optional<OrgType> findByTenantIdAndCode(Long tenantId, String code) {
    return this.orgTypeDao.findByTenantIdAndCode(tenantId, code);
  }

  public OrgType findById(Integer orgTypeId, Long tenantId) {
    return this.findByOrgTypeIdAndTenantId(orgTypeId, tenantId).orElseThrow(
            () -> new IllegalArgumentException("未找到组织类型(id:" + orgTypeId + ")"));
  }

  /**
   * Name matching against tenant 0 is exact, but code matching ignores case, so a code that
   * differs from a tenant-0 code only in letter case is rejected. The first tenant-0 row that
   * matches decides which message is thrown.
   */
  public void valid(OrgTypeModel.Request.Save model) {
    if (StringUtils.isBlank(model.getCode()) || StringUtils.isBlank(model.getName())) {
      throw new IllegalArgumentException("组织类型代码或者名称不能为空!");
    }

    // 名称或代码不能与租户 0 下的组织类型重复
    List<OrgType> list = this.orgTypeDao.findByTenantId(0L);
    for (OrgType orgType : list) {
      if (orgType.getName().equals(model.getName())) {
        throw new IllegalArgumentException("不允许创建/修改组织类型名称(" + model.getName() + ")");
      }

      if (orgType.getCode().equalsIgnoreCase(model.getCode())) {
        throw new IllegalArgumentException("不允许创建/修改组织类型CODE(" + model.getCode() + ")");
      }
    }
  }

  /**
   * Returns null for blank input. A numeric string is first matched against the enum's values and
   * returned unchanged on a match; otherwise it is treated as a stored orgTypeId under the tenant.
   * For example, "7" with no enum value 7 resolves only if type 7 exists for tenantId. A numeric
   * string is never looked up as a code. Anything left unresolved throws IllegalArgumentException.
   */
  public Integer codeConvertId(Long tenantId, String orgType) {
    if (StringUtils.isBlank(orgType)) {
      return null;
    }
    Optional<OrgType> optionalOrgType;
    try {
      int type = Integer.parseInt(orgType);

      Optional<com.calnelor.tenant.security.core.domain.OrgType> enumOptionalOrgType = Arrays.stream(com.calnelor.tenant.security.core.domain.OrgType.values())
              .filter(t -> t.value() == type)
              .findFirst();
      if (enumOptionalOrgType.isPresent()) {
        return enumOptionalOrgType.get().value();
      } else {
        optionalOrgType = this.findByOrgTypeIdAndTenantId(type, tenantId);
      }
    } catch (NumberFormatException e) {
      // Reached on a non-numeric string.
      // Enum names are matched case-sensitively.
      Optional<com.calnelor.tenant.security.core.domain.OrgType> enumOptionalOrgType = Arrays.stream(com.calnelor.tenant.security.core.domain.OrgType.values())
              .filter(t -> StringUtils.equals(t.name(), orgType))
              .findFirst();
      if (enumOptionalOrgType.isPresent()) {
        return enumOptionalOrgType.get().value();
      } else {
        // Codes are looked up under the tenantId argument.
        optionalOrgType = this.findByTenantIdAndCode(tenantId, orgType);
      }
    }
    return optionalOrgType.map(OrgType::getOrgTypeId)
            .orElseThrow(() -> new IllegalArgumentException("未找到组织类型(" + orgType + ")"));
  }
}
