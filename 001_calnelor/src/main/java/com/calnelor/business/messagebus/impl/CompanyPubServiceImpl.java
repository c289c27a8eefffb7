/*
 * Builds and publishes company change messages. pub finds the company's first linked tenant, the
 * company numbers of its first org structure and its non-null extensions, and writes the numbers
 * and extensions onto the given Company. It then serializes the company with the extension JSON
 * view and sends the same topic, tags and body through both the message bus and the pub/sub
 * service. sendTenantCompanyRelMsg publishes a tenant–company link event carrying an operation
 * string, and logs any failure instead of throwing it.
 */
package com.calnelor.business.messagebus.impl;

import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.business.company.dto.TenantCompanyRelPubDTO;
import com.calnelor.business.company.service.CompanyExtensionService;
import com.calnelor.business.messagebus.CompanyPubService;
import com.calnelor.business.messagebus.bus.MessageBusAsyncService;
import com.calnelor.business.pub.service.PubSubAsyncService;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.domain.company.CompanyExtensionDto;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyExtension;
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.json.ExtensionView;
import com.calnelor.query.OrgCompanyNoQueryHelper;

import io.geewit.web.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CompanyPubServiceImpl implements CompanyPubService {

    private static final Logger log = LoggerFactory.getLogger(CompanyPubServiceImpl.class);

    private final OrgStructDao orgStructDao;
    private final TenantCompanyRelDao tenantCompanyRelDao;
    private final OrgCompanyNoDao orgCompanynoDao;
    private final CompanyExtensionService companyExtensionService;

    /**
     * Topic for full company messages, defaulting to xforce.tenant.company; pub also uses it as
     * the requestName tag.
     */
    @Value("${xforce.pub.company:xforce.tenant.company}")
    private String companyPubCode;

    /**
     * Topic for tenant–company link messages, defaulting to tenant_company_rel and also used as
     * their requestName tag.
     */
    @Value("${xforce.pub.tenantcompanyrel:tenant_company_rel}")
    private String tenantCompanyRel;

    private final MessageBusAsyncService messageBusAsyncService;
    private final PubSubAsyncService pubSubAsyncService;

    public CompanyPubServiceImpl(final OrgStructDao orgStructDao, final TenantCompanyRelDao relDao, final OrgCompanyNoDao orgCompanyNoDao, CompanyExtensionService companyExtensionService, MessageBusAsyncService messageBusAsyncService, PubSubAsyncService pubSubAsyncService) {
        this.orgStructDao = orgStructDao;
        this.tenantCompanyRelDao = relDao;
        this.orgCompanynoDao = orgCompanyNoDao;
        this.companyExtensionService = companyExtensionService;
        this.messageBusAsyncService = messageBusAsyncService;
        this.pubSubAsyncService = pubSubAsyncService;
    }

    @Override
    @Async("asyncThreadPoolExecutor")
    public void pub(final Company company) {
        log.info("AsyncProcessListener.doProcess.company.pub,context.companyId = {}", company.getCompanyId());
        final Long companyId = company.getCompanyId();

        // A company with no linked tenant is not published at all; only the log line records it.
        final List<Tenant> tenants = tenantCompanyRelDao.findTenantsByCompanyId(companyId);
        if (CollectionUtils.isEmpty(tenants)) {
            log.info("company pub error，tenant is null companyId={}", companyId);
            return;
        }

        // Only the first tenant returned is used for the tenantId tag, so with several linked
        // tenants the query's order decides which one appears.
        final Tenant tenant = tenants.get(0);

        log.info("company pub companyId={}", companyId);

        //查询机构
        final List<OrgStruct> orgList = orgStructDao.findByCompanyId(companyId);
        // When the company has no org structure, companyNos keeps whatever value the passed
        // company already had rather than being cleared.
        OrgStruct org1 = null;
        if (!CollectionUtils.isEmpty(orgList)) {
            org1 = orgList.get(0);
        }

        if (null != org1) {
            final OrgCompanyNoModel.Request.Query query = new OrgCompanyNoModel.Request.Query();
            query.setOrgId(org1.getOrgId());
            final List<OrgCompanyNo> companyNos = orgCompanynoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(query));
            // Writes into the caller's Company object, so the caller sees the looked-up numbers
            // after the call; an org with no numbers yields an empty list.
            company.setCompanyNos(companyNos.stream().map(OrgCompanyNo::getCompanyNo).collect(Collectors.toList()));
        }

        final List<CompanyExtension> extensions = companyExtensionService.findByCompanyId(companyId);
        // A null or empty extension list leaves the company's extensions untouched; otherwise null
        // entries are dropped before assignment.
        if (!CollectionUtils.isEmpty(extensions)) {
            final List<CompanyExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toList());
            company.setExtensions(extensionDtos);
        }

        // For company 12 under tenant 34 the tags are requestName set to the company topic,
        // tenantId 34 and businessNo 12.
        final Map<String, String> tagkvs = new HashMap<>();
        tagkvs.put("requestName", companyPubCode);
        tagkvs.put("tenantId", tenant.getTenantId().toString());
        tagkvs.put("businessNo", companyId + "");

        // The ExtensionView.Extension view decides which Company fields appear in the message
        // body.
        final String content = JsonUtils.toJson(company, ExtensionView.Extension.class);
        log.info("company pub saveObj = {}", content);
        messageBusAsyncService.sendMessage(companyPubCode, tagkvs, content);

        // Sends the identical topic, tags and body over a second channel; if the first send
        // throws, this line is never reached.
        pubSubAsyncService.sendMessage(companyPubCode, tagkvs, content);
    }

    @Override
    public void sendTenantCompanyRelMsg(String operation, Company company, Tenant tenant) {
        try {
            final TenantCompanyRelPubDTO tenantCompanyRelPubDTO = new TenantCompanyRelPubDTO();
            tenantCompanyRelPubDTO.setOperation(operation);
            tenantCompanyRelPubDTO.setTenantId(tenant.getTenantId());
            tenantCompanyRelPubDTO.setTenantCode(tenant.getTenantCode());
            tenantCompanyRelPubDTO.setTenantName(tenant.getTenantName());
            tenantCompanyRelPubDTO.setCompanyId(company.getCompanyId());
            tenantCompanyRelPubDTO.setCompanyCode(company.getCompanyCode());
            tenantCompanyRelPubDTO.setCompanyName(company.getCompanyName());
            tenantCompanyRelPubDTO.setTaxNum(company.getTaxNum());

            final Map<String, String> tagkvs = new HashMap<>();
            tagkvs.put("requestName", tenantCompanyRel);
            // Joins the company and tenant ids, e.g. company 12 and tenant 34 give 12_34.
            tagkvs.put("businessNo", tenantCompanyRelPubDTO.getCompanyId()+"_"+tenantCompanyRelPubDTO.getTenantId());
            tagkvs.put("tenantId", String.valueOf(tenant.getTenantId()));

            // The body wraps the relation DTO beside a top-level tenantId, serializing as
            // {"tenantId":34,"tenantCompanyRel":{...}}.
            final Map<String, Object> map = new HashMap<>();
            map.put("tenantId", tenant.getTenantId());
            map.put("tenantCompanyRel", tenantCompanyRelPubDTO);

            final String content = JsonUtils.toJson(map);

            messageBusAsyncService.sendMessage(tenantCompanyRel, tagkvs, content);
        } catch (Exception e) {
            log.error("sendTenantCompanyRelMsg-error", e);
        }
    }
}
