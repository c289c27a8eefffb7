/*
 * Handles logins by SMS code: the code check and the user lookup both happen in executeValid, and
 * executeLoadUser only records the phone as the login name. matches requires both base-interface
 * checks to pass and the request to be a SmsLoginRequest, which both execute methods cast to.
 * executeValid requires a message id and a valid mobile number, finds the user whose username is
 * that phone, rejects expired users, and asks SmsAuthCodeApi to validate the code within the
 * user's tenant. Only a positive validation puts the user, account and tenant ids on the context;
 * any failure raises an AuthenticationException.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.filter.LoadUserFilter;
import com.calnelor.security.login.filter.ValidationFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.strategy.model.LoadUserBySmsStrategy;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.utils.DateUtils;
import com.calnelor.utils.RegExUtil;
import com.xforececlound.message.api.SmsAuthCodeApi;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

import lombok.Builder;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 根据短信验证码获取用户信息，前置校验验证码是否正确
 *
 */
public class LoadUserBySmsStrategyFilter implements ValidationFilter<LoadUserBySmsStrategy>, LoadUserFilter<LoadUserBySmsStrategy> {

	private static final Logger log = LoggerFactory.getLogger(LoadUserBySmsStrategyFilter.class);

	private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";

	private static final String TWO_FACTOR_CODE_PREFIX = "TWO_FACTOR_CODE_";

	@Builder
	LoadUserBySmsStrategyFilter(final int priority, final ApplicationContext applicationContext) {
		this.priority = priority;
		this.applicationContext = applicationContext;
	}

	private int priority;

	@Getter
	private ApplicationContext applicationContext;

	@Override
	public int priority() {
		return priority;
	}

	@Override
	public LoadUserBySmsStrategy defaultStrategy() {
		return LoadUserBySmsStrategy.builder().build();
	}

	@Override
	public Class<LoadUserBySmsStrategy> strategyClass() {
		return LoadUserBySmsStrategy.class;
	}

	@Override
	public boolean matches(LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
		// Both base checks must pass because this class acts as a ValidationFilter and as a
		// LoadUserFilter.
		if(!ValidationFilter.super.matches(loginContext)) {
			return false;
		}
		if(!LoadUserFilter.super.matches(loginContext)) {
			return false;
		}
		LoginRequest loginRequest = loginContext.getLoginRequest();
		if(loginRequest == null) {
			log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
			return false;
		}
		if (!(loginRequest instanceof SmsLoginRequest)) {
			log.debug("this {}Handler.loginContext.loginRequest not instanceof SmsLoginRequest, do nothing", strategyClass().getSimpleName());
			return false;
		}
		return true;
	}

	@Override
	public void executeValid(LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.executeValid", strategyClass().getSimpleName());
		Strategy strategy = loadCurrentStrategy(loginContext);
		// With the strategy missing or disabled, no code check or lookup runs here;
		// executeLoadUser has no such check and still sets the login name.
		if(strategy == null || !strategy.isEnabled()) {
			log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
			return ;
		}
		SmsLoginRequest loginRequest = (SmsLoginRequest) loginContext.getLoginRequest();
		// A blank message id is rejected before the phone is looked at.
		if (StringUtils.isBlank(loginRequest.getMsgId())) {
			throw new AuthenticationException("0", "请先发送验证码。");
		}
		String phone = loginRequest.getPhone();
		if (!RegExUtil.checkMobile(phone)) {
			throw new AuthenticationException("0","请输入正确的手机号码！");
		}
		// The login name is set before the lookup, so it stays on the context even if a later
		// check fails.
		loginContext.setLoginName(phone);
		User user;
		// Any exception from the bean lookup or the user search is replaced with a generic
		// authentication error.
		try {
			UserService userService = applicationContext.getBean(UserService.class);
			user = userService.findByUsername(phone, 0);
		} catch (Exception e) {
			throw new AuthenticationException("0", "验证失败，请检查输入信息！");
		}
		if (user.getExpiredDate() != null && DateUtils.beforeNow(user.getExpiredDate(), false)) {
			throw new AuthenticationException("0", "用户已过期");
		}

		SmsValidateReq smsValidateReq = new SmsValidateReq();
		smsValidateReq.setMsgId(loginRequest.getMsgId());
		smsValidateReq.setMobile(loginRequest.getPhone());
		smsValidateReq.setCode(loginRequest.getSmsCode());
		SmsAuthCodeApi smsAuthCodeApi = applicationContext.getBean(SmsAuthCodeApi.class);
		// The code is validated in the scope of the user's own tenant, with the tenant id passed
		// as a string.
		SmsValidateResp smsValidateResp = smsAuthCodeApi.validate(String.valueOf(user.getTenantId()), smsValidateReq);
		// A null response counts as a failed check.
		boolean checked = (smsValidateResp != null && smsValidateResp.isCheck());
		if(checked) {
			loginContext.setUser(user);
			loginContext.setAccount(user.getAccount());
			// Unlike the password login, the user's tenant ids are used as loaded, with no
			// narrowing to one tenant.
			loginContext.setTenantIds(user.getTenantIds());
		} else {
			throw new AuthenticationException("0", "验证码验证失败。");
		}
	}

	@Override
	public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.executeLoadUser", strategyClass().getSimpleName());
		SmsLoginRequest loginRequest = (SmsLoginRequest) loginContext.getLoginRequest();
		// Only the login name is refreshed here; the user itself is expected on the context from
		// executeValid.
		loginContext.setLoginName(loginRequest.getPhone());
	}

}
