package com.calnelor.security.login.request;

/**
 * 登录请求;
 *
 */
public interface LoginRequest {

}
