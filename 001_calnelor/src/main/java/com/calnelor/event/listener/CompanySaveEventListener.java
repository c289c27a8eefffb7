/*
 * Keeps organisation and tenant names in step with a company's name, and announces company changes
 * once the saving transaction has committed. Both handlers are Spring transactional event
 * listeners that pick EntityPostSaveEvent instances by the type of their source, so one event
 * class carries several kinds of change. The rename handler loads the company's organisations
 * together with their tenants and rewrites only names that still equal the old company name. The
 * other handler publishes the changed company to the message bus and counts it in a Micrometer
 * counter.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.OrgModel;
import com.calnelor.business.messagebus.CompanyPubService;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.event.dto.CompanyChanged;
import com.calnelor.event.dto.CompanyNameChanged;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.query.OrgQueryHelper;

import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.micrometer.core.instrument.Metrics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * @description 监听公司信息变更事件
 */
@Slf4j
@Component
public class CompanySaveEventListener {

  private final OrgStructDao orgStructDao;
  private final TenantDao tenantDao;
  private final CompanyPubService companyPubService;

  public CompanySaveEventListener(OrgStructDao orgStructDao, TenantDao tenantDao, CompanyPubService companyPubService) {
    this.orgStructDao = orgStructDao;
    this.tenantDao = tenantDao;
    this.companyPubService = companyPubService;
  }

  /**
   * This runs after the publishing transaction commits (the default phase), when that transaction
   * can no longer write, so REQUIRES_NEW gives the renames a transaction of their own; a failure
   * here rolls back only these renames and not the company save.
   */
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
  @TransactionalEventListener(
    id = "companyNameChangeListener",
    classes = EntityPostSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.dto.CompanyNameChanged)")
  public void companyNameChangeListener(EntityPostSaveEvent<CompanyNameChanged> event) {
    // 处理公司名变化
    final CompanyNameChanged companyNameChanged = event.getSource();
    final String preCompanyName = companyNameChanged.getPreCompanyName();
    final String postCompanyName = companyNameChanged.getPostCompanyName();

    final OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
    orgQuery.setCompanyId(companyNameChanged.getCompanyId());
    final Specification<OrgStruct> orgSpecification = OrgQueryHelper.querySpecification(orgQuery);
    // 查询公司关联的组织及其租户
    final List<OrgStruct> orgStructs = orgStructDao.findAll(orgSpecification, EntityGraphs.named("Org.graph.tenant"));
    final Set<OrgStruct> orgs = new HashSet<>();
    final Set<Tenant> tenants = new HashSet<>();
    // Only exact matches of the old name are renamed: for a change from "A" to "B", an org named
    // "A" becomes "B" while one named "A Sales" is left as it is. The tenant is tested by the same
    // rule, apart from its org.
    for (OrgStruct orgStruct : orgStructs) {
      if (StringUtils.equals(orgStruct.getOrgName(), preCompanyName)) {
        orgs.add(orgStruct);
      }
      final Tenant tenant = orgStruct.getTenant();
      if (tenant != null && StringUtils.equals(tenant.getTenantName(), preCompanyName)) {
        tenants.add(tenant);
      }
    }
    // Saves happen only when something matched, so a rename that touches no org or tenant makes no
    // writes.
    if (CollectionUtils.isNotEmpty(orgs)) {
      // 同步修改组织名
      orgs.forEach(org -> org.setOrgName(postCompanyName));
      orgStructDao.saveAll(orgs);
    }
    if (CollectionUtils.isNotEmpty(tenants)) {
      // 同步修改租户名
      tenants.forEach(item -> item.setTenantName(postCompanyName));
      tenantDao.saveAll(tenants);
    }
  }

  @TransactionalEventListener(
    id = "companyChangePubListener",
    classes = EntityPostSaveEvent.class,
    condition = "event.source instanceof T(com.calnelor.event.dto.CompanyChanged)")
  public void companyChangePubListener(EntityPostSaveEvent<CompanyChanged> event) {
    // 处理公司信息变更, 同步公司信息
    final CompanyChanged companyChanged = event.getSource();
    final Company company = companyChanged.getCompany();
    // 通知变更
    companyPubService.pub(company);
    Metrics.globalRegistry.counter("uc.create.companies.number").increment();
  }

}
