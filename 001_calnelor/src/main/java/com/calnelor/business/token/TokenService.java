/*
 * Issues access tokens for an open API, either to a client identified by an id and secret or to a
 * user resolved within a tenant. Clients are first validated with checkClient. Users are found
 * with one of two lookups: each resolves the tenant code to an id, finds the user in that tenant
 * and stamps the login name. getUserToken then rejects disabled users, disabled accounts and
 * expired users, signs a token, reads its expiry back from the decoded token, and records a login
 * log entry. Each failure is raised as an OpenApiException whose code names the cause.
 */
package com.calnelor.business.token;

import com.calnelor.api.model.LoginLogModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.open.TokenModel;
import com.calnelor.business.account.dto.PasswordCheckResultDto;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.account.service.LoginLogService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.constants.OpenApiCodeEnum;
import com.calnelor.dao.ClientDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.exception.OpenApiException;
import com.calnelor.tenant.security.core.jwt.JwtUtils;
import com.calnelor.utils.AESHelp;
import com.calnelor.utils.DateUtils;
import com.calnelor.utils.TokenUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class TokenService {

    private static final Logger log = LoggerFactory.getLogger(TokenService.class);
    private final ClientDao clientDao;
    private final LoginLogService loginLogService;
    private final TenantService tenantService;
    private final UserService userService;
    private final UserDao userDao;
    private final AccountService accountService;
    /**
     * Salt passed to the password check. When the property is absent, the literal after the colon
     * is used.
     */
    @Value("${tenant.security.password.salt:PASSWORD_SALT_PLACEHOLDER}")
    private String defaultSalt;

    public TokenService(final ClientDao clientDao, final LoginLogService loginLogService, final TenantService tenantService, final UserService userService, final UserDao userDao, final AccountService accountService) {
        this.clientDao = clientDao;
        this.loginLogService = loginLogService;
        this.tenantService = tenantService;
        this.userService = userService;
        this.userDao = userDao;
        this.accountService = accountService;
    }

    /**
     * A blank id or secret returns false without querying. Otherwise at least one stored row must
     * match both values.
     */
    public boolean checkClient(String clientId, String secret) {
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(secret)) {
            return false;
        }
        return clientDao.countByClientIdAndSecret(clientId, secret) > 0;
    }

    /**
     * The tenant is resolved first, so an unknown tenant fails with UCTRAU0004 before any password
     * work. A failure in AESHelp.desEncrypt, a failed account lookup and a wrong password all
     * raise UCTRAU0001, so the caller cannot tell these cases apart.
     */
    public User getUserByUsernameAndPassword(String tenantCode, String username, String password) {
        Long tenantId = findTenantIdByCode(tenantCode);
        String enPassword;
        try {
            enPassword = AESHelp.desEncrypt("AES_KEY_PLACEHOLDER", password);
        } catch (Exception e) {
            log.warn("desEncrypt error");
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0001);
        }
        Account account;
        try {
            account = accountService.findOneByUsername(username);
        } catch (Exception e) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0001);
        }
        PasswordCheckResultDto result = AccountService.checkPassword(enPassword,this.defaultSalt,account);
        if (!result.isPwdCorrect()) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0001);
        }
        // Loads the account's users with the root, account and tenant attributes, unsorted. The
        // account can have users in several tenants.
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .accountId(account.getAccountId()).attributes(Stream.of("root", "account", "tenant").collect(Collectors.toSet())).build();
        query.addAccount(account);
        List<User> users = userDao.listAttributes(query, Sort.unsorted());
        // pick the account's user that belongs to the requested tenant
        User user = users.stream().filter(u -> u.getTenantId().equals(tenantId)).findFirst().orElse(null);
        // The credentials are valid, but the account has no user in the requested tenant.
        if (null == user) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0003);
        }
        // Attaches the already-loaded account so that later status checks can read it from the
        // user.
        user.setAccount(account);
        user.setLoginName(username);
        return user;
    }

    /**
     * Finds the user without any password check. A lookup error maps to UCTRAU0002 and an absent
     * user to UCTRAU0003.
     */
    public User getUserByTenantCodeAndUsername(String tenantCode, String username) {
        Long tenantId = findTenantIdByCode(tenantCode);
        Optional<User> optionalUser;
        try {
            optionalUser = userService.findByTenantIdAndUsername(tenantId, username);
        } catch (Exception e) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0002);
        }
        if (!optionalUser.isPresent()) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0003);
        }
        User user = optionalUser.get();
        user.setLoginName(username);
        return user;
    }

    /**
     * The checks run in order: user status 0 gives UCTRAU0005, account status 0 gives UCTRAU0006,
     * then a past expiry date gives UCTRAU0007. A null expiry date never expires.
     * user.getAccount() must be non-null.
     */
    public TokenModel.Response.AccessTokenResult getUserToken(UserDto user) {
        if (0 == user.getStatus()) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0005);
        }
        if (0 == user.getAccount().getStatus()) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0006);
        }
        if (null != user.getExpiredDate() && DateUtils.beforeNow(user.getExpiredDate(), false)) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0007);
        }
        String accessToken = TokenUtils.generateUserToken(user);
        // The expiry is read from the signed token's expireTime claim, so it matches what the
        // token carries. A missing claim makes parseLong throw.
        Map<String, String> tokenInfo = JwtUtils.decodeToken(accessToken);
        TokenModel.Response.AccessTokenResult accessTokenResult = TokenModel.Response.AccessTokenResult
                .builder()
                .accessToken(accessToken)
                .expire(Long.parseLong(tokenInfo.get("expireTime")))
                .build();
        LoginLogModel.Request.Save loginLogSave = LoginLogModel.Request.Save.builder()
                .userId(user.getId()).accountId(user.getAccountId()).loginTime(new Date())
                .loginName(user.getLoginName()).build();
        // The login is logged only after the token is built, so rejected users leave no entry.
        loginLogService.create(loginLogSave);
        return accessTokenResult;
    }

    /**
     * Issues a token for whatever id is given. This method does not verify the secret.
     */
    public TokenModel.Response.AccessTokenResult getClientToken(String clientId) {
        String accessToken = TokenUtils.generateClientToken(clientId);
        Map<String, String> tokenInfo = JwtUtils.decodeToken(accessToken);
        return TokenModel.Response.AccessTokenResult
                .builder()
                .accessToken(accessToken)
                .expire(Long.parseLong(tokenInfo.get("expireTime")))
                .build();
    }

    /**
     * A null tenant id is turned into UCTRAU0004 here. Without this check, unboxing it to the
     * primitive return type would throw a NullPointerException.
     */
    private long findTenantIdByCode(String tenantCode) {
        Long tenantId = tenantService.findTenantByCode(tenantCode);
        if (null == tenantId) {
            throw new OpenApiException(OpenApiCodeEnum.UCTRAU0004);
        }
        return tenantId;
    }
}
