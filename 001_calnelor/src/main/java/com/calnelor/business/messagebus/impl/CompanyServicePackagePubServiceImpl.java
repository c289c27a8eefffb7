/*
 * Publishes company to service package bindings through MessageBusAsyncService, under a pub code
 * taken from the xforce.pub.companyServicePackage property. buildCompanyServiceMessage turns
 * binding entities into message models: it copies one operation code onto each and fills in
 * company and package details from the supplied maps. sendMessage takes models of that shape and
 * wraps them, with the tenant, into a single JSON message that carries routing tags.
 */
package com.calnelor.business.messagebus.impl;

import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.business.messagebus.CompanyServicePackagePubService;
import com.calnelor.business.messagebus.bus.MessageBusAsyncService;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ServicePackage;
import io.geewit.web.utils.JsonUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Publishes the company - service package bindings of one tenant ("I" bound, "D" unbound) on the
 * message bus.
 */
@Service("com.calnelor.business.messagebus.impl.CompanyServicePackagePubServiceImpl")
public class CompanyServicePackagePubServiceImpl implements CompanyServicePackagePubService {
    private static final Logger log = LoggerFactory.getLogger(CompanyServicePackagePubServiceImpl.class);

    /**
     * Public tag key under which the caller's channel is sent.
     */
    public static final String PARAM_CHANNEL = "channel";

    @Value("${xforce.pub.companyServicePackage:xforce.tenant.companyServicePackage}")
    private String code;

    private final MessageBusAsyncService messageBusAsyncService;

    public CompanyServicePackagePubServiceImpl(MessageBusAsyncService messageBusAsyncService) {
        this.messageBusAsyncService = messageBusAsyncService;
    }

    /**
     * One message per call, with the tenant and all its changed bindings; nothing is sent without
     * bindings or without a pub code.
     */
    @Override
    public void sendMessage(String channel, CompanyServiceRelModel.Response.TenantModel tenantModel, List<CompanyServiceRelModel.Response.CompanyServiceModel> companyServiceModels) {
        // An empty property value, or a null or empty model list, ends the call without sending
        // anything.
        if (StringUtils.isEmpty(code) || CollectionUtils.isEmpty(companyServiceModels)) {
            log.info("companyServicePackage pub skipped, code = {}", code);
            return;
        }
        Map<String, String> tagkvs = new HashMap<>();
        tagkvs.put("requestName", code);
        // A null channel is sent as an empty string, so the channel tag is always present.
        tagkvs.put(PARAM_CHANNEL, StringUtils.defaultString(channel));
        // The tenantId and businessNo tags carry the same tenant id and are left out when the
        // tenant or its id is missing; the tenant object itself still goes into the body, possibly
        // as null.
        if (tenantModel != null && tenantModel.getTenantId() != null) {
            tagkvs.put("tenantId", tenantModel.getTenantId().toString());
            tagkvs.put("businessNo", tenantModel.getTenantId().toString());
        }
        // The body has two keys, tenant and companyServices, and is serialised with JsonUtils.
        Map<String, Object> content = new HashMap<>();
        content.put("tenant", tenantModel);
        content.put("companyServices", companyServiceModels);
        messageBusAsyncService.sendMessage(code, tagkvs, JsonUtils.toJson(content));
    }

    @Override
    public List<CompanyServiceRelModel.Response.CompanyServiceModel> buildCompanyServiceMessage(Map<Long, ServicePackage> servicePackages, Map<Long, Company> companyMap,
                                                                                                Set<CompanyServiceRel> cRels, String reCode) {
        List<CompanyServiceRelModel.Response.CompanyServiceModel> models = new ArrayList<>();
        // A null or empty relation set returns an empty, mutable list rather than null.
        if (CollectionUtils.isEmpty(cRels)) {
            return models;
        }
        // Output order follows the set's iteration order, and every model gets the same reCode as
        // its operation.
        for (CompanyServiceRel rel : cRels) {
            CompanyServiceRelModel.Response.CompanyServiceModel model = new CompanyServiceRelModel.Response.CompanyServiceModel();
            model.setOperation(reCode);
            model.setId(rel.getId());
            model.setTenantId(rel.getTenantId());
            model.setCompanyId(rel.getCompanyId());
            model.setServicePackageId(rel.getServicePackageId());
            model.setStatus(rel.getStatus());
            // A missing company leaves the code, name and tax number unset in the model; the
            // package lookup below does the same for the package code and name.
            Company company = companyMap == null ? null : companyMap.get(rel.getCompanyId());
            if (company != null) {
                model.setCompanyCode(company.getCompanyCode());
                model.setCompanyName(company.getCompanyName());
                model.setTaxNum(company.getTaxNum());
            }
            ServicePackage servicePackage = servicePackages == null ? null : servicePackages.get(rel.getServicePackageId());
            if (servicePackage != null) {
                model.setServicePackageCode(servicePackage.getServicePackageCode());
                model.setServicePackageName(servicePackage.getServicePackageName());
            }
            models.add(model);
        }
        return models;
    }
}
