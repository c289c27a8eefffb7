/*
 * Carries one switch for updating the login time after a successful login. It is read from stored
 * policy JSON, and parseDetail returns the same instance.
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
public class UpdateLoginTimeStrategy implements Strategy<UpdateLoginTimeStrategy> {

	/**
	 * On by default, unlike the two-factor flag, so a tenant stays enabled unless its stored JSON
	 * sets this to false.
	 */
	private boolean enabled = true;

	@Override
	public String getName() {
		return UpdateLoginTimeStrategy.class.getSimpleName();
	}

	@Override
	public String getDescription() {
		return "登录成功后更新登录时间策略";
	}

	@Override
	public UpdateLoginTimeStrategy parseDetail() {
		return this;
	}
}
