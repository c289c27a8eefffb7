/*
 * Mutable state for a single login, created with Lombok's builder and handed from step to step. It
 * carries the submitted credentials, the current and available tenant ids, the resolved account
 * id, User and Account, and the original request typed as T. It also holds what the login
 * produces: token, response, captcha state, host and cookies. Fields repeats each property name as
 * a string constant, so renaming a property also means changing its constant.
 */
package com.calnelor.security.login.context;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.response.LoginTokenResponse;
import com.calnelor.security.strategy.model.TwoFactorType;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.springframework.http.ResponseCookie;

@Setter
@Getter
@Builder
public class LoginContext<T extends LoginRequest> {
    private String loginName;
    private String password;
    private Long currentTenantId;
    /**
     * Set of tenant ids, kept apart from currentTenantId, which holds the single selected one.
     */
    private Set<Long> tenantIds;

    private Long accountId;

    private User user;
    private Account account;

    // 登录 返回的token
    private String token;
    // http request
    private T loginRequest;

    // 返回的登录response
    private LoginTokenResponse response;

    // captcha
    private Captcha captcha;

    private String host;

    /**
     * A Set, so cookies that compare equal are stored once.
     */
    private Set<ResponseCookie> cookies;

    /**
     * Builder.Default is what makes the builder use these initializers; without it a built context
     * would get false for needEncrypt. The null in success stands for an undecided outcome,
     * distinct from true and false.
     */
    @Builder.Default
    private boolean needEncrypt = true;

    // 标示是否登录成功
    @Builder.Default
    private Boolean success = null;

    private String pretendError;

    private Integer pretendCode;

    /**
     * Groups a two-factor step's type, expiry and the process id and username it returns.
     */
    @Getter
    @Builder
    @Setter
    public static class TwoFactor {
        private TwoFactorType type;
        // 过期时间
        private Long timeout;

        private TwoFactorResponse response;
    }

    @Getter
    @Builder
    @Setter
    public static class TwoFactorResponse {
        private String processId;
        private String username;
    }

    /**
     * needCaptcha is a Boolean, so it can be null as well as true or false.
     */
    @Getter
    @Builder
    @Setter
    public static class Captcha {
        private Boolean needCaptcha;
        // 验证码内容
        private String value;
        // 过期时间
        private Long timeout;
    }

    // 属性名称需要与变量名一致
    public static final class Fields {
        public static final String loginName = "loginName";
        public static final String password = "password";
        public static final String currentTenantId = "currentTenantId";
        public static final String tenantIds = "tenantIds";
        public static final String accountId = "accountId";
        public static final String user = "user";
        public static final String account = "account";
        public static final String token = "token";
        public static final String loginRequest = "loginRequest";
        public static final String response = "response";
        public static final String captcha = "captcha";
        public static final String host = "host";
        public static final String cookies = "cookies";
        public static final String needEncrypt = "needEncrypt";
        public static final String success = "success";
        public static final String pretendError = "pretendError";
        public static final String pretendCode = "pretendCode";

        /**
         * Private so Fields is never instantiated; it holds only constants.
         */
        private Fields() {
        }

    }
}
