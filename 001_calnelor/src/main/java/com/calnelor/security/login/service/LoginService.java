/*
 * Runs every login variant through a chain of strategy filters that share one LoginContext. Each
 * public entry point reads a host from the HTTP request with CookieUtils.parseHost and builds a
 * LoginContext holding the request and host, plus, for most variants, a fallback error message and
 * code. It then wraps that context in a new StrategyFilterChain. One of three private helpers adds
 * a fixed list of newly built filters, each given the Spring ApplicationContext, then calls
 * doFilters and hands back the chain's context. The four overloaded login methods share the
 * longest filter list, while internalLogin and smsLogin use shorter ones.
 */
package com.calnelor.security.login.service;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.login.request.TwoFactorSmsLoginRequest;
import com.calnelor.security.login.response.LoginTokenResponse;
import com.calnelor.security.strategy.filter.StrategyFilterChain;
import com.calnelor.security.strategy.filter.impl.FailTimesPredicationStrategyFilter;
import com.calnelor.security.strategy.filter.impl.GenerateTokenStrategyFilter;
import com.calnelor.security.strategy.filter.impl.LoadUserByPasswordStrategyFilter;
import com.calnelor.security.strategy.filter.impl.LoadUserBySmsStrategyFilter;
import com.calnelor.security.strategy.filter.impl.PasswordExpiredStrategyFilter;
import com.calnelor.security.strategy.filter.impl.PasswordValidationStrategyFilter;
import com.calnelor.security.strategy.filter.impl.ResponseCookieStrategyFilter;
import com.calnelor.security.strategy.filter.impl.SimplePostLoadUserStrategyFilter;
import com.calnelor.security.strategy.filter.impl.StrictPostLoadUserStrategyFilter;
import com.calnelor.security.strategy.filter.impl.TwoFactorPasswordLoadUserStrategyFilter;
import com.calnelor.security.strategy.filter.impl.TwoFactorSmsLoadUserStrategyFilter;
import com.calnelor.security.strategy.filter.impl.TwoFactorValidStrategyFilter;
import com.calnelor.security.strategy.filter.impl.UpdateLoginTimeStrategyFilter;
import com.calnelor.security.utils.CookieUtils;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class LoginService implements ApplicationContextAware {

  private static final Logger log = LoggerFactory.getLogger(LoginService.class);

  public static final String TOKEN_COOKIE_HOST = "token-cookie-host";

  /**
   * Spring sets this through setApplicationContext after creating the bean. Every filter built in
   * the helpers receives this reference, so a login started before injection would pass null to
   * each filter.
   */
  private ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  /**
   * 登录.
   *
   * @param loginRequest 登录请求
   * @param request      HTTP请求
   * @return 登录上下文
   */
  public LoginContext<PasswordLoginRequest> login(final PasswordLoginRequest loginRequest,
      final HttpServletRequest request) {
    // Password login is the only variant with pretend code 0 and a wrong-username-or-password
    // message. The SMS and two-factor variants all use code 1 with a code-sent message.
    final String host = CookieUtils.parseHost(request);
    //这里默认设置一个伪装错误信息。避免出现登录失败时造成用户枚举
    final LoginContext<PasswordLoginRequest> loginContext = LoginContext.<PasswordLoginRequest>builder()
        .loginRequest(loginRequest)
        .loginName(loginRequest.getUsername())
        .host(host)
        .pretendError("用户名密码错误")
        .pretendCode(0)
        .build();

    // The chain is built around the context only. Its filters are added later inside the helper,
    // so the entry points differ only in the context they build and the helper they pick.
    final StrategyFilterChain<PasswordLoginRequest> filterChain =
        StrategyFilterChain.<PasswordLoginRequest>builder()
            .loginContext(loginContext)
            .build();
    return doStrategyFilterChain(filterChain);
  }

  /**
   * Builds the same request, loginName and host as login(PasswordLoginRequest), but sets no
   * pretend error or code. An empty LoginTokenResponse is already placed on the context before the
   * chain runs, and the shorter internal chain is used.
   */
  public LoginContext<PasswordLoginRequest> internalLogin(final PasswordLoginRequest loginRequest,
      final HttpServletRequest request) {
    final String host = CookieUtils.parseHost(request);
    final LoginContext<PasswordLoginRequest> loginContext = LoginContext.<PasswordLoginRequest>builder()
        .loginRequest(loginRequest)
        .loginName(loginRequest.getUsername())
        .host(host)
        .response(LoginTokenResponse.builder().build())
        .build();

    final StrategyFilterChain<PasswordLoginRequest> filterChain =
        StrategyFilterChain.<PasswordLoginRequest>builder()
            .loginContext(loginContext)
            .build();
    return doInternalStrategyFilterChain(filterChain);
  }

  /**
   * 登录.
   *
   * @param loginRequest 登录请求
   * @param request      HTTP请求
   * @return 登录上下文
   */
  public LoginContext<SmsLoginRequest> login(final SmsLoginRequest loginRequest, final HttpServletRequest request) {
    final String host = CookieUtils.parseHost(request);
    // The phone number becomes loginName here, where the password variants use the username.
    final LoginContext<SmsLoginRequest> loginContext = LoginContext.<SmsLoginRequest>builder()
        .loginRequest(loginRequest)
        .loginName(loginRequest.getPhone())
        .host(host)
        .pretendError("验证码已发送")
        //这里默认设置一个伪装错误信息。避免出现登录失败时造成用户枚举
        .pretendCode(1)
        .build();

    final StrategyFilterChain<SmsLoginRequest> filterChain =
        StrategyFilterChain.<SmsLoginRequest>builder()
            .loginContext(loginContext)
            .build();
    // Goes through the full chain like the other login overloads, not the SMS-specific chain that
    // smsLogin uses.
    return doStrategyFilterChain(filterChain);
  }

  /**
   * Builds exactly the same context as login(SmsLoginRequest). The only difference is the helper:
   * doSmsStrategyFilterChain omits both two-factor loaders and TwoFactorValidStrategyFilter.
   */
  public LoginContext<SmsLoginRequest> smsLogin(final SmsLoginRequest loginRequest, final HttpServletRequest request) {
    final String host = CookieUtils.parseHost(request);
    final LoginContext<SmsLoginRequest> loginContext = LoginContext.<SmsLoginRequest>builder()
        .loginRequest(loginRequest)
        .loginName(loginRequest.getPhone())
        .host(host)
        .pretendError("验证码已发送")
        .pretendCode(1)
        .build();

    final StrategyFilterChain<SmsLoginRequest> filterChain =
        StrategyFilterChain.<SmsLoginRequest>builder()
            .loginContext(loginContext)
            .build();
    return doSmsStrategyFilterChain(filterChain);
  }

  /**
   * 两步登录.
   * <p>第一步，用户名密码登录。</p>
   *
   * @param loginRequest 登录请求
   * @param request      HTTP请求
   * @return 登录上下文
   */
  public LoginContext<TwoFactorPasswordLoginRequest> login(final TwoFactorPasswordLoginRequest loginRequest,
      final HttpServletRequest request) {
    final String host = CookieUtils.parseHost(request);
    // Unlike the password and SMS variants, neither two-factor step sets loginName on the context,
    // so it stays at whatever the builder leaves.
    final LoginContext<TwoFactorPasswordLoginRequest> loginContext = LoginContext.<TwoFactorPasswordLoginRequest>builder()
        .loginRequest(loginRequest)
        .host(host)
        .pretendError("验证码已发送")
        //这里默认设置一个伪装错误信息。避免出现登录失败时造成用户枚举
        .pretendCode(1)
        .build();

    final StrategyFilterChain<TwoFactorPasswordLoginRequest> filterChain =
        StrategyFilterChain.<TwoFactorPasswordLoginRequest>builder()
            .loginContext(loginContext)
            .build();
    return doStrategyFilterChain(filterChain);
  }

  /**
   * 两步登录.
   * <p>第二步，短信登录。</p>
   *
   * @param loginRequest 登录请求
   * @param request      HTTP请求
   * @return 登录上下文
   */
  public LoginContext<TwoFactorSmsLoginRequest> login(final TwoFactorSmsLoginRequest loginRequest,
      final HttpServletRequest request) {
    final String host = CookieUtils.parseHost(request);
    // The second step builds a context of the same shape as the first and calls the same helper.
    // Java overload resolution on the request type is the only thing that separates the two steps
    // here.
    final LoginContext<TwoFactorSmsLoginRequest> loginContext = LoginContext.<TwoFactorSmsLoginRequest>builder()
        .loginRequest(loginRequest)
        .host(host)
        .pretendError("验证码已发送")
        //这里默认设置一个伪装错误信息。避免出现登录失败时造成用户枚举
        .pretendCode(1)
        .build();

    final StrategyFilterChain<TwoFactorSmsLoginRequest> filterChain =
        StrategyFilterChain.<TwoFactorSmsLoginRequest>builder()
            .loginContext(loginContext)
            .build();
    return doStrategyFilterChain(filterChain);
  }

  /**
   * Adds thirteen filters: loaders for all four request kinds, then fail-count, password check,
   * simple and strict post-load checks, expiry, two-factor check, token, cookie and login time.
   * The list does not depend on T, so every overload that calls this gets identical filters. Each
   * filter is built fresh per call, so no filter instance is shared between logins.
   */
  private <T extends LoginRequest> LoginContext<T> doStrategyFilterChain(
      final StrategyFilterChain<T> filterChain) {
    //用户名密码方式获取用户
    filterChain.addFilter(LoadUserByPasswordStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //短信验证码方式获取用户
    filterChain.addFilter(LoadUserBySmsStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //两步认证用户名密码方式获取用户
    filterChain.addFilter(TwoFactorPasswordLoadUserStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //两步认证短信验证码方式获取用户
    filterChain.addFilter(TwoFactorSmsLoadUserStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //失败次数规则
    filterChain.addFilter(FailTimesPredicationStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //密码校验
    filterChain.addFilter(PasswordValidationStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //简单的获取用户后拦截
    filterChain.addFilter(SimplePostLoadUserStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //严格的获取用户后拦截
    filterChain.addFilter(StrictPostLoadUserStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //密码时效性检查
    filterChain.addFilter(PasswordExpiredStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //两步认证
    filterChain.addFilter(TwoFactorValidStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //生成令牌
    filterChain.addFilter(GenerateTokenStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //向客户端返回令牌
    filterChain.addFilter(ResponseCookieStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //更新登录时间
    filterChain.addFilter(UpdateLoginTimeStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    // Every filter must be added before this call, because the chain is run once here and then
    // discarded by this service.
    filterChain.doFilters();
    // The caller's result is whatever the chain's context holds once doFilters returns. It is the
    // object built in the entry point, reached back through the chain.
    return filterChain.getLoginContext();
  }

  /**
   * Adds six filters, in the same relative order as the full chain: password loader, password
   * check, simple post-load check, token, cookie and login time. It has no fail-count, strict
   * post-load, expiry, SMS or two-factor filters, so a change to those steps in the full chain
   * does not reach internalLogin.
   */
  private <T extends LoginRequest> LoginContext<T> doInternalStrategyFilterChain(
      final StrategyFilterChain<T> filterChain) {
    //用户名密码方式获取用户
    filterChain.addFilter(LoadUserByPasswordStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //密码校验
    filterChain.addFilter(PasswordValidationStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //简单的获取用户后拦截
    filterChain.addFilter(SimplePostLoadUserStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //生成令牌
    filterChain.addFilter(GenerateTokenStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //向客户端返回令牌
    filterChain.addFilter(ResponseCookieStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //更新登录时间
    filterChain.addFilter(UpdateLoginTimeStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    filterChain.doFilters();
    return filterChain.getLoginContext();
  }

  /**
   * Adds ten filters: the full list minus TwoFactorPasswordLoadUserStrategyFilter,
   * TwoFactorSmsLoadUserStrategyFilter and TwoFactorValidStrategyFilter. The password loader and
   * PasswordValidationStrategyFilter stay next to the SMS loader, and the relative order matches
   * the full chain.
   */
  private <T extends LoginRequest> LoginContext<T> doSmsStrategyFilterChain(
      final StrategyFilterChain<T> filterChain) {
    //用户名密码方式获取用户
    filterChain.addFilter(LoadUserByPasswordStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //短信验证码方式获取用户
    filterChain.addFilter(
        LoadUserBySmsStrategyFilter.<T>builder()
            .applicationContext(applicationContext)
            .build());
    //失败次数规则
    filterChain.addFilter(FailTimesPredicationStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //密码校验
    filterChain.addFilter(PasswordValidationStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //简单的获取用户后拦截
    filterChain.addFilter(SimplePostLoadUserStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());

    //严格的获取用户后拦截
    filterChain.addFilter(StrictPostLoadUserStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //密码时效性检查
    filterChain.addFilter(PasswordExpiredStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //生成令牌
    filterChain.addFilter(GenerateTokenStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //向客户端返回令牌
    filterChain.addFilter(ResponseCookieStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    //更新登录时间
    filterChain.addFilter(UpdateLoginTimeStrategyFilter.<T>builder()
        .applicationContext(applicationContext)
        .build());
    // Runs and returns the context exactly as the other two helpers do. A filter added to one
    // helper must be added to the others separately if every path needs it.
    filterChain.doFilters();
    return filterChain.getLoginContext();
  }
}
