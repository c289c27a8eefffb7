/*
 * Carries a tenant's two-factor settings, read from stored policy JSON. The field defaults (mobile
 * type, a five-unit timeout, disabled) apply whenever the JSON leaves a field out, and parseDetail
 * hands back the same instance unchanged.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TwoFactorStrategy implements Strategy<TwoFactorStrategy> {

	public static final int DEFAULT_TIMEOUT = 5;

	private TwoFactorType preferType = TwoFactorType.MOBILE;
	private Integer timeout = DEFAULT_TIMEOUT;
	private boolean enabled = false;

	@Override
	public String getName() {
		// StrategyService looks up this class's policy rows by this simple name, so renaming the
		// class detaches it from its stored rows.
		return TwoFactorStrategy.class.getSimpleName();
	}

	@Override
	public String getDescription() {
		return "双因子认证策略";
	}

	@Override
	public TwoFactorStrategy parseDetail() {
		return this;
	}
}
