/*
 * Publishes an org change through MessageBusAsyncService under the pub code from the
 * xforce.pub.org property. The JSON body holds the caller's operation and a flat copy of the org's
 * fields, and it is tagged with the org and tenant ids.
 */
package com.calnelor.business.messagebus.impl;

import com.calnelor.business.messagebus.OrgPubService;
import com.calnelor.business.messagebus.bus.MessageBusAsyncService;
import com.calnelor.entity.OrgStruct;
import io.geewit.web.utils.JsonUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes a saved or deleted org on the message bus, the action ("save", "delete") as the
 * operation.
 */
@Service
public class OrgPubServiceImpl implements OrgPubService {
    private static final Logger log = LoggerFactory.getLogger(OrgPubServiceImpl.class);

    @Value("${xforce.pub.org:xforce.tenant.org}")
    private String orgPubCode;

    private final MessageBusAsyncService messageBusAsyncService;

    public OrgPubServiceImpl(MessageBusAsyncService messageBusAsyncService) {
        this.messageBusAsyncService = messageBusAsyncService;
    }

    @Override
    public void sendOrgMsg(String code, OrgStruct orgStruct) {
        // Nothing is sent when the property is empty or no org is given.
        if (StringUtils.isEmpty(orgPubCode) || orgStruct == null) {
            log.info("org pub skipped, code = {}", orgPubCode);
            return;
        }
        // Only these eight fields are copied, so the body does not carry the rest of the entity.
        Map<String, Object> org = new HashMap<>();
        org.put("orgId", orgStruct.getOrgId());
        org.put("tenantId", orgStruct.getTenantId());
        org.put("companyId", orgStruct.getCompanyId());
        org.put("parentId", orgStruct.getParentId());
        org.put("orgCode", orgStruct.getOrgCode());
        org.put("orgName", orgStruct.getOrgName());
        org.put("orgType", orgStruct.getOrgType());
        org.put("status", orgStruct.getStatus());
        Map<String, Object> content = new HashMap<>();
        // The code argument becomes the operation in the body; the bus code is always orgPubCode.
        content.put("operation", code);
        content.put("org", org);

        Map<String, String> tagkvs = new HashMap<>();
        tagkvs.put("requestName", orgPubCode);
        // String.valueOf turns a null id into the text "null" instead of failing.
        tagkvs.put("businessNo", String.valueOf(orgStruct.getOrgId()));
        tagkvs.put("tenantId", String.valueOf(orgStruct.getTenantId()));
        messageBusAsyncService.sendMessage(orgPubCode, tagkvs, JsonUtils.toJson(content));
    }
}
