/*
 * Publishes a user through MessageBusAsyncService under the pub code from the xforce.pub.user
 * property. Both public methods build the same base body from the user with userContent and hand
 * it to send, which adds the routing tags and serialises it. pub also nests account details and
 * adds the tenant code and name when those objects are given.
 */
package com.calnelor.business.messagebus.impl;

import com.calnelor.business.messagebus.UserPubService;
import com.calnelor.business.messagebus.bus.MessageBusAsyncService;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import io.geewit.web.utils.JsonUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes a saved user (with its account and tenant when known) on the message bus.
 */
@Service
public class UserPubServiceImpl implements UserPubService {
    private static final Logger log = LoggerFactory.getLogger(UserPubServiceImpl.class);

    @Value("${xforce.pub.user:xforce.tenant.user}")
    private String userPubCode;

    private final MessageBusAsyncService messageBusAsyncService;

    public UserPubServiceImpl(MessageBusAsyncService messageBusAsyncService) {
        this.messageBusAsyncService = messageBusAsyncService;
    }

    @Override
    public void pub(User entity, Account account, Tenant tenant) {
        if (entity == null) {
            return;
        }
        // A given tenant's own id wins over the user's; for example, a user with tenant 5
        // published with tenant 7 goes out with tenantId 7.
        Map<String, Object> content = userContent(entity, tenant == null ? entity.getTenantId() : tenant.getTenantId());
        if (account != null) {
            Map<String, Object> accountContent = new HashMap<>();
            accountContent.put("accountId", account.getAccountId());
            accountContent.put("username", account.getUsername());
            accountContent.put("email", account.getEmail());
            accountContent.put("telPhone", account.getTelPhone());
            // Account fields are nested under "account", besides the top-level accountId that the
            // base body already takes from the user.
            content.put("account", accountContent);
        }
        if (tenant != null) {
            content.put("tenantCode", tenant.getTenantCode());
            content.put("tenantName", tenant.getTenantName());
        }
        // The tenant id is read back from the body, so the tag always matches the tenantId field.
        send(entity, (Long) content.get("tenantId"), content);
    }

    @Override
    public void sendUserToPubsub(User user, Long tenantId) {
        if (user == null) {
            return;
        }
        // Uses the given tenant id as is and sends no account or tenant details.
        send(user, tenantId, userContent(user, tenantId));
    }

    private Map<String, Object> userContent(User user, Long tenantId) {
        Map<String, Object> content = new HashMap<>();
        content.put("userId", user.getId());
        content.put("tenantId", tenantId);
        content.put("accountId", user.getAccountId());
        content.put("userCode", user.getUserCode());
        content.put("userName", user.getUserName());
        content.put("userNumber", user.getUserNumber());
        content.put("userPhone", user.getUserPhone());
        content.put("userEmailAddr", user.getUserEmailAddr());
        content.put("status", user.getStatus());
        return content;
    }

    private void send(User user, Long tenantId, Map<String, Object> content) {
        // An empty property value turns off publishing for both public methods.
        if (StringUtils.isEmpty(userPubCode)) {
            log.info("user pub skipped, no pub code");
            return;
        }
        Map<String, String> tagkvs = new HashMap<>();
        tagkvs.put("requestName", userPubCode);
        tagkvs.put("businessNo", String.valueOf(user.getId()));
        // A null tenant id is tagged as the text "null".
        tagkvs.put("tenantId", String.valueOf(tenantId));
        messageBusAsyncService.sendMessage(userPubCode, tagkvs, JsonUtils.toJson(content));
    }
}
