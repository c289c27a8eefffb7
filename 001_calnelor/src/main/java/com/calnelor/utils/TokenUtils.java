/*
 * Builds signed JWTs for users and clients with a secret read from Spring properties.
 * generateUserToken first fills identity fields on the UserDto it is given, changing that object,
 * then encodes the whole DTO. generateClientToken encodes only the client id. Both throw
 * IllegalStateException when the secret is not configured.
 */
package com.calnelor.utils;

import com.calnelor.config.SpringContextHolder;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;

import io.geewit.utils.uuid.UUIDUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenUtils {

    private static final Logger log = LoggerFactory.getLogger(TokenUtils.class);

    public static String generateUserToken(UserDto tokenUser) {
        AccountDto accountDto = tokenUser.getAccount();
        // A fresh id is made on each call, so two tokens for the same user carry different login
        // ids.
        tokenUser.setLoginId("sso_" + UUIDUtils.randomUUID());
        if (accountDto != null) {
            // Account values overwrite the DTO's own, even when the account's values are null.
            tokenUser.setUsername(accountDto.getUsername());
            tokenUser.setEmail(accountDto.getEmail());
            tokenUser.setMobile(accountDto.getTelPhone());
        }
        // init the username, falling back to email or mobile
        if (StringUtils.isNotBlank(tokenUser.getUserName())) {
            tokenUser.setUsername(tokenUser.getUserName());
        } else if (StringUtils.isBlank(tokenUser.getUsername())) {
            if (StringUtils.isNotBlank(tokenUser.getEmail())) {
                tokenUser.setUsername(tokenUser.getEmail());
            } else if (StringUtils.isNotBlank(tokenUser.getMobile())) {
                tokenUser.setUsername(tokenUser.getMobile());
            }
        }
        if (accountDto != null) {
            // loginName comes only from the account, trying username, email and then telPhone.
            // Without an account, or when all three are blank, it keeps its earlier value.
            if (StringUtils.isNotBlank(accountDto.getUsername())) {
                tokenUser.setLoginName(accountDto.getUsername());
            } else if (StringUtils.isNotBlank(accountDto.getEmail())) {
                tokenUser.setLoginName(accountDto.getEmail());
            } else if (StringUtils.isNotBlank(accountDto.getTelPhone())) {
                tokenUser.setLoginName(accountDto.getTelPhone());
            }
        }
        String token = JwtEncoder.encode(tokenUser, getJwtSecret());
        if (log.isDebugEnabled()) {
            // Only the login id is logged, never the token.
            log.debug("token generated, loginId={}", tokenUser.getLoginId());
        }
        return token;
    }

    public static String generateClientToken(String clientId) {
        return JwtEncoder.encode(clientId, getJwtSecret());
    }

    private static String getJwtSecret() {
        String secret = SpringContextHolder.getProperties("xforce.tenant.security.jwt.secret",
            null, String.class);
        // A blank or missing secret is rejected, so no token is ever signed with an empty key.
        if (StringUtils.isBlank(secret)) {
            throw new IllegalStateException("xforce.tenant.security.jwt.secret is not configured");
        }
        return secret;
    }

}
