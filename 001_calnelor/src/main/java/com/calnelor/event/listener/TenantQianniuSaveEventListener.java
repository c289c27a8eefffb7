/*
 * After a tenant save commits, makes sure each company organisation under that tenant has a
 * terminal row and a device row in the company extensions, keyed by the tenant id and holding the
 * value "0". The handler reads the tenant's company ids from the org structure and loads their
 * existing extensions. It creates the rows that are missing and resets the ones that hold another
 * value, then writes every change in one batch. It runs on the async executor in its own
 * transaction, so a failure here rolls back only these extension writes and leaves the tenant save
 * in place.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.CompanyExtensionDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.CompanyExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class TenantQianniuSaveEventListener {

    private static final Logger log = LoggerFactory.getLogger(TenantQianniuSaveEventListener.class);
    private final OrgStructDao orgStructDao;
    private final CompanyExtensionDao companyExtensionDao;

    public TenantQianniuSaveEventListener(OrgStructDao orgStructDao, CompanyExtensionDao companyExtensionDao) {
        this.orgStructDao = orgStructDao;
        this.companyExtensionDao = companyExtensionDao;
    }

    /**
     * Ensures every company of the saved tenant has its terminal and device extensions set to "0".
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener(
            id = "tenantQianniuSaveEventListener",
            classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.Tenant)")
    public void qianniuCreatedListener(EntityPostSaveEvent<Tenant> event) {
        // Fires only after the publishing transaction commits and only when the event source is a
        // Tenant, so this read of the source matches the condition. Because fallbackExecution is
        // not set, an event published with no active transaction is not handled here at all.
        Tenant qianniuTenant = event.getSource();
        long tenantId = qianniuTenant.getTenantId();

        // Asks only for the companyId attribute of the tenant's COMPANY-type org nodes; the order
        // is irrelevant because the ids go into a set.
        List<OrgStruct> orgs = orgStructDao.listAttributes(OrgModel.Request.Query.builder()
                .tenantId(tenantId)
                .orgType(OrgType.COMPANY.getValueStr())
                .attributes(Stream.of("companyId").collect(Collectors.toSet())).build(), Sort.unsorted());

        // Duplicate and null company ids are dropped, so each company is handled exactly once in
        // the loop below.
        Set<Long> companyIds = orgs.stream()
                .map(OrgStruct::getCompanyId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // With no companies there is nothing to create or reset, so the extension lookup and the
        // save are skipped.
        if(CollectionUtils.isEmpty(companyIds)) {
            return;
        }

        // Returns the extensions of these companies under any key; only this tenant's terminal and
        // device keys are kept below.
        List<CompanyExtension> companyExtensions = companyExtensionDao.findByCompanyIds(companyIds);

        // Keys are matched case-insensitively. For tenant 42, rows keyed "terminal_42" or
        // "TERMINAL_42" both match, while the rows created below always use the lower-case form.
        List<CompanyExtension> terminalCompanyExtensions = companyExtensions.stream()
                .filter(extension -> StringUtils.equalsIgnoreCase(extension.getExtensionKey(), "terminal_" + tenantId))
                .collect(Collectors.toList());

        List<CompanyExtension> deviceCompanyExtensions = companyExtensions.stream()
                .filter(extension -> StringUtils.equalsIgnoreCase(extension.getExtensionKey(), "device_" + tenantId))
                .collect(Collectors.toList());

        // Grouping lets the loop find a company's rows with one map lookup. A company with no
        // matching row yields null, which the empty check below treats as missing.
        Map<Long, List<CompanyExtension>> terminalExtensionMap = terminalCompanyExtensions.stream().collect(Collectors.groupingBy(CompanyExtension::getCompanyId));
        Map<Long, List<CompanyExtension>> deviceExtensionMap = deviceCompanyExtensions.stream().collect(Collectors.groupingBy(CompanyExtension::getCompanyId));

        // Holds both newly built rows and existing rows changed in place, so a single saveAll
        // persists everything.
        List<CompanyExtension> savingExtionsions = new ArrayList<>();

        for (Long companyId : companyIds) {
            List<CompanyExtension> terminalExtensions = terminalExtensionMap.get(companyId);
            List<CompanyExtension> deviceExtensions = deviceExtensionMap.get(companyId);

            if(CollectionUtils.isEmpty(terminalExtensions)) {
                CompanyExtension terminalCompanyExtension = new CompanyExtension();
                terminalCompanyExtension.setCompanyId(companyId);
                terminalCompanyExtension.setExtensionKey("terminal_" + tenantId);
                terminalCompanyExtension.setExtensionValue("0");
                savingExtionsions.add(terminalCompanyExtension);
            } else {
                // Only rows whose value is not already "0" are reset and queued; a null value
                // counts as different, because StringUtils.equals(null, "0") is false. The peek
                // runs because collect consumes the stream, and rows already at "0" are not saved
                // again.
                List<CompanyExtension> updatingExtensions = terminalExtensions.stream()
                        .filter(extension -> !StringUtils.equals(extension.getExtensionValue(), "0"))
                        .peek(extension -> {
                            extension.setExtensionValue("0");
                        })
                        .collect(Collectors.toList());

                if(CollectionUtils.isNotEmpty(updatingExtensions)) {
                    savingExtionsions.addAll(updatingExtensions);
                }
            }

            // Applies the same create-or-reset rule as above to the device key.
            if(CollectionUtils.isEmpty(deviceExtensions)) {
                CompanyExtension deviceCompanyExtension = new CompanyExtension();
                deviceCompanyExtension.setCompanyId(companyId);
                deviceCompanyExtension.setExtensionKey("device_" + tenantId);
                deviceCompanyExtension.setExtensionValue("0");
                savingExtionsions.add(deviceCompanyExtension);
            } else {
                List<CompanyExtension> updatingExtensions = deviceExtensions.stream()
                        .filter(extension -> !StringUtils.equals(extension.getExtensionValue(), "0"))
                        .peek(extension -> {
                            extension.setExtensionValue("0");
                        })
                        .collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(updatingExtensions)) {
                    savingExtionsions.addAll(updatingExtensions);
                }
            }
        }

        // The save call is skipped when every company already had both rows set to "0".
        if(CollectionUtils.isNotEmpty(savingExtionsions)) {
            companyExtensionDao.saveAll(savingExtionsions);
        }

    }

}
