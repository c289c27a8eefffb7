/*
 * Spring bean bound from the xforce.tenant.security.limit settings: an on/off switch, off by
 * default, and the per-method rate-limit list. Values that fail to convert are ignored.
 */
package com.calnelor.security.limit;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "xforce.tenant.security.limit",ignoreInvalidFields = true)
@Setter
@Getter
@ToString
public class LimitProperties {
	Boolean enabled = false;
	List<MethodLimitConfig> methodRateList;
}
