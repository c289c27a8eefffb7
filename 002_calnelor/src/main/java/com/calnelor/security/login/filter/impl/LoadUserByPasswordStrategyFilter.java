/*
 * Finds the user for a username-and-password login, rejects expired users and wrong passwords, and
 * puts the user and account on the login context for later filters. matches accepts only a
 * PasswordLoginRequest, and executeLoadUser casts the request relying on that. With a tenant code
 * the lookup is scoped to that tenant and the user's tenants are cut down to that one; otherwise
 * the lookup uses the username alone. An unknown user, a failed password transform and a wrong
 * password all raise the same IllegalArgumentException message, so callers cannot tell them apart,
 * while an expired user raises an AuthenticationException.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.filter.LoadUserFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.strategy.model.LoadUserByPasswordStrategy;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.utils.AESHelp;
import com.calnelor.utils.DateUtils;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 根据用户名和密码获取用户信息
 *
 */
public class LoadUserByPasswordStrategyFilter implements LoadUserFilter<LoadUserByPasswordStrategy> {

	private static final Logger log = LoggerFactory.getLogger(LoadUserByPasswordStrategyFilter.class);

	@Builder
	LoadUserByPasswordStrategyFilter(final int priority, final ApplicationContext applicationContext) {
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
	public LoadUserByPasswordStrategy defaultStrategy() {
		return LoadUserByPasswordStrategy.builder().build();
	}

	@Override
	public Class<LoadUserByPasswordStrategy> strategyClass() {
		return LoadUserByPasswordStrategy.class;
	}

	@Override
	public boolean matches(LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
		if(!LoadUserFilter.super.matches(loginContext)) {
			return false;
		}
		LoginRequest loginRequest = loginContext.getLoginRequest();
		if(loginRequest == null) {
			log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
			return false;
		}
		if (!(loginRequest instanceof PasswordLoginRequest)) {
			log.debug("this {}Filter.loginContext.loginRequest not instanceof PasswordLoginRequest, do nothing", strategyClass().getSimpleName());
			return false;
		}
		return true;
	}

	@Override
	public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.executeLoadUser", strategyClass().getSimpleName());
		Strategy strategy = loadCurrentStrategy(loginContext);
		// A missing or disabled strategy makes this a no-op, leaving the user unset on the
		// context.
		if (strategy == null || !strategy.isEnabled()) {
			log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
			return ;
		}
		PasswordLoginRequest loginRequest = (PasswordLoginRequest) loginContext.getLoginRequest();
		String username = loginRequest.getUsername();
		// A login name set by an earlier filter wins; the request's username is used only when
		// none is set yet.
		if (username != null && loginContext.getLoginName() == null) {
			loginContext.setLoginName(username);
		}
		UserService userService = applicationContext.getBean(UserService.class);
		User user;
		if(StringUtils.isNotBlank(loginRequest.getTenantCode())) {
			user = userService.findByTenantCodeAndUsername(loginRequest.getTenantCode(), username, 0);
			if(user != null) {
				Long tenantId = user.getTenantId();
				// The tenant resolved from the code becomes the current tenant.
				loginContext.setCurrentTenantId(tenantId);
				// tenantIds is replaced by a one-element set, e.g. a code that resolves to tenant
				// 7 gives {7}, and this narrowed set is what gets copied to the context.
				user.setTenantIds(Stream.of(tenantId).collect(Collectors.toSet()));
			}
		} else {
			user = userService.findByUsername(username, 0);
		}
		if (user == null) {
			throw new IllegalArgumentException("用户名密码错误");
		}
		// Account id and tenant ids are copied before the expiry check, so they stay on the
		// context even when an expired user is rejected.
		loginContext.setAccountId(user.getAccountId());
		loginContext.setTenantIds(user.getTenantIds());
		// A null expiry date means the user never expires.
		if (user.getExpiredDate() != null && DateUtils.beforeNow(user.getExpiredDate(),false)) {
			throw new AuthenticationException("0", "用户已过期");
		}
		Account account = user.getAccount();
		String password;
		// When the context asks for it, the submitted password is run through AESHelp.desEncrypt
		// with the configured key and written back to the request so that later steps see the
		// transformed value; any exception there becomes the generic credential error.
		if (loginContext.isNeedEncrypt()) {
			try {
				password = AESHelp.desEncrypt(applicationContext.getEnvironment().getProperty("tenant.security.password.aes-key"), loginRequest.getPassword());
				loginRequest.setPassword(password);
			} catch (Exception e) {
				throw new IllegalArgumentException("用户名密码错误");
			}
		} else {
			password = loginRequest.getPassword();
		}

		// If the salt property is not configured, the default value given here is passed to the
		// check instead.
		String definedSalt = applicationContext.getEnvironment().getProperty("tenant.security.password.salt", "");
		if (!AccountService.checkPassword(password, definedSalt, account).isPwdCorrect()) {
			throw new IllegalArgumentException("用户名密码错误");
		}
		// The modules requested at login are carried on the user object.
		user.setModules(loginRequest.getModules());

		// User and account are set only after every check has passed, so a thrown error leaves
		// them unset by this filter.
		loginContext.setUser(user);
		loginContext.setAccount(account);
	}
}
