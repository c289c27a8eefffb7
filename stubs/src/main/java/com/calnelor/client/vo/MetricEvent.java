/*
 * Stand-in for the audit trail client's MetricEvent (outside code): one recorded action with the
 * request it came from and the user who made it.
 */
package com.calnelor.client.vo;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MetricEvent {

    private String eventId;
    private Long tenantId;
    private Long userId;
    private String userName;
    private String eventType;
    private String requestBody;
    private String host;
    private String httpMethod;
    private String uri;
    private String path;
    private String serviceName;
    private String resourceCode;

    public static class Builder {
        private final MetricEvent event = new MetricEvent();

        public Builder eventId(String eventId) {
            event.setEventId(eventId);
            return this;
        }

        public Builder tenantId(Long tenantId) {
            event.setTenantId(tenantId);
            return this;
        }

        public Builder userInfo(IAuthorizedUser user) {
            if (user != null) {
                event.setUserId(user.getId());
                event.setUserName(user.getUsername());
            }
            return this;
        }

        public Builder eventType(String eventType) {
            event.setEventType(eventType);
            return this;
        }

        public MetricEvent build() {
            return event;
        }
    }
}
