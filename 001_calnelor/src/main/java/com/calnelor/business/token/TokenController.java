/*
 * Issues access tokens through two POST endpoints, each scoped by a tenant code in the URL path.
 * Each handler checks the required request fields in a fixed order and returns a failure response
 * at the first one that is missing. It then either verifies the client's appId/appSecret or looks
 * up a user, and passes the result to the token service. The token service builds the
 * AccessTokenResult, which is returned wrapped in an OpenApiResponseEntity. The handlers keep no
 * state of their own between calls and share only the injected services.
 */
package com.calnelor.business.token;

import com.calnelor.api.common.response.OpenApiResponseEntity;
import com.calnelor.api.open.TokenModel;
import com.calnelor.business.account.service.LoginLogService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.constants.OpenApiCodeEnum;
import com.calnelor.domain.user.UserDto;

import io.geewit.utils.uuid.UUIDUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * token.
 */
@Validated
@Controller
public class TokenController {
    private static final Logger log = LoggerFactory.getLogger(TokenController.class);
    private final TokenService tokenService;
    private final UserService userService;
    private final LoginLogService loginLogService;
    private final TenantService tenantService;

    /**
     * The services are injected through the constructor and assigned once to final fields.
     */
    public TokenController(TokenService tokenService,
                           UserService userService,
                           LoginLogService loginLogService,
                           TenantService tenantService) {
        this.tokenService = tokenService;
        this.userService = userService;
        this.loginLogService = loginLogService;
        this.tenantService = tenantService;
    }

    /**
     * 获取用户级token.
     * @param request token请求
     * @return token 响应
     */
    @ResponseBody
    @RequestMapping(name = "获取用户级 token",value = "/ucenter/{tenantCode}/token/v1/sso", method = RequestMethod.POST)
    public OpenApiResponseEntity<TokenModel.Response.AccessTokenResult> getTokenBySsoUser(@PathVariable("tenantCode") String tenantCode,
                                                            @RequestBody TokenModel.Request.UserTokenRequest request) {
        // The checks stop at the first blank field, so a request with both appId and appSecret
        // blank gets only the account message. isBlank treats null, empty and whitespace-only
        // values alike.
        if (StringUtils.isBlank(request.getAppId())) {
            return OpenApiResponseEntity.fail(OpenApiCodeEnum.SYSTEM0006, "账号不能为空");
        }
        if (StringUtils.isBlank(request.getAppSecret())) {
            return OpenApiResponseEntity.fail(OpenApiCodeEnum.SYSTEM0006, "密码不能为空");
        }
        if (StringUtils.isBlank(request.getTenantCode())) {
            return OpenApiResponseEntity.fail(OpenApiCodeEnum.SYSTEM0006, "租户代码不能为空");
        }
        if (StringUtils.isBlank(request.getUserLoginName())) {
            return OpenApiResponseEntity.fail(OpenApiCodeEnum.SYSTEM0006, "登录名不能为空");
        }

        // The comparison is exact and case-sensitive: path "t01" with body "T01" is rejected. This
        // failure uses a literal code string rather than an OpenApiCodeEnum constant.
        if(!tenantCode.equals(request.getTenantCode())){
            return OpenApiResponseEntity.fail("SYSTEM0005","请求tenantCode与参数中不一致");
        }

        // On this endpoint the client credentials are the only check: the user below is found by
        // tenant code and login name alone, with no user password.
        if (!tokenService.checkClient(request.getAppId(), request.getAppSecret())) {
            return OpenApiResponseEntity.fail(OpenApiCodeEnum.UCTRAU0001);
        }

        UserDto userDto = (UserDto) tokenService.getUserByTenantCodeAndUsername(tenantCode,request.getUserLoginName());
        // Each SSO call gets a fresh login id made of "sso_" and a random UUID, so two calls for
        // the same user give different ids.
        userDto.setLoginId("sso_" + UUIDUtils.randomUUID());
        TokenModel.Response.AccessTokenResult accessTokenResult = tokenService.getUserToken(userDto);
        return OpenApiResponseEntity.ok(accessTokenResult);
    }

    /**
     * 获取用户级/租户级code token.
     * @param request token请求
     * @return token 响应
     */
    @ResponseBody
    @RequestMapping(name = "获取用户级/租户级code token",value = "/ucenter/{tenantCode}/token/v1/auth", method = RequestMethod.POST)
    public OpenApiResponseEntity<TokenModel.Response.AccessTokenResult> getToken(@PathVariable("tenantCode") String tenantCode,
                                                            @RequestBody TokenModel.Request.TokenRequest request) {
        // The type is checked first because the branch below calls equals on it, which would fail
        // on null.
        if(null == request.getType()){
            return OpenApiResponseEntity.fail(OpenApiCodeEnum.SYSTEM0006, "token类型错误");
        }
        if (StringUtils.isBlank(request.getAppId())) {
            return OpenApiResponseEntity.fail(OpenApiCodeEnum.SYSTEM0006, "账号不能为空");
        }
        if (StringUtils.isBlank(request.getAppSecret())) {
            return OpenApiResponseEntity.fail(OpenApiCodeEnum.SYSTEM0006, "密码不能为空");
        }
        // Only the tenant type takes this branch; any other non-null type falls through to the
        // user branch. Here the token is issued for the appId once checkClient passes.
        if (request.getType().equals(TokenModel.Enum.TokenType.tenant)) {
            if (!tokenService.checkClient(request.getAppId(), request.getAppSecret())) {
                return OpenApiResponseEntity.fail(OpenApiCodeEnum.UCTRAU0001);
            }
            TokenModel.Response.AccessTokenResult accessTokenResult = tokenService.getClientToken(request.getAppId());
            return OpenApiResponseEntity.ok(accessTokenResult);
        } else {
            // In the user branch, appId and appSecret are passed as the username and password
            // within the path tenantCode. checkClient is not called, and the path tenant is not
            // compared with any request field.
            UserDto userDto = (UserDto) tokenService.getUserByUsernameAndPassword(tenantCode,request.getAppId(),request.getAppSecret());
            TokenModel.Response.AccessTokenResult accessTokenResult = tokenService.getUserToken(userDto);
            return OpenApiResponseEntity.ok(accessTokenResult);
        }
    }
}
