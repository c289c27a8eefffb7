package com.calnelor.security.login.response;

/**
 * 登录请求返回;
 * 接口设计为登录请求返回;
 *
 */
public interface ILoginResponse {
}
