/*
 * Holds the account data: an outer account record with audit ids and times, plus nested request
 * shapes for login, registration, binding or changing e-mail and phone, password changes, queries
 * and saves. Lombok @Data supplies the getters, setters, equals, hashCode and toString, so each
 * type is a mutable bean. Save.fillSalt is the only hand-written method. Create and Update add no
 * fields and inherit everything from Save. The validation annotations take effect only when a
 * caller runs Bean Validation on the object.
 */
package com.calnelor.api.model;

import com.calnelor.domain.account.AccountType;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.validation.constraints.NotNull;
import org.apache.commons.lang3.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Request and response models of the account jobs.
 */
@Data
public class AccountModel {
    private Long externalId;
    private String password;
    private String email;
    private String mobile;
    private String accountName;
    private Long createUserId;
    private Date createTime;
    private Long updateUserId;
    private Date updateTime;

    @Data
    public static class AccountPrivacyInfo {
        private Long accountId;
        private String webSite;
        private String version;
    }

    @Data
    public static class ChangePwd {
        private String username;
        private String validCode;
        private String msgId;
        private String password;
        private Boolean encodePassword;
    }

    /**
     * Request is only a namespace with no fields. Each nested class is static, so it can be
     * created without an AccountModel or Request instance.
     */
    public static class Request {

        @Data
        public static class BindEmail {
            private String email;
            private String captcha;
            private String msgId;
            private String password;
            private String username;
        }

        @Data
        public static class BindPhone {
            private String phone;
            private String captcha;
            private String msgId;
            private String username;
            private String password;
        }

        @Data
        public static class ChangeCurrentPassword {
            @NotNull(message = "账号不能为空")
            private String account;
            private String validCode;
            private String msgId;
            private String password;
        }

        @Data
        public static class ChangeEmail {
            private String email;
            private String captcha;
            private String msgId;
            private String password;
        }

        @Data
        public static class ChangePassword {
            private String username;
            private String originalPassword;
            private String password;
        }

        @Data
        public static class ChangePasswordById {
            private String password;
        }

        @Data
        public static class ChangePhone {
            private String phone;
            private String captcha;
            private String msgId;
            private String password;
        }

        @Data
        public static class CheckPassword {
            private String password;
        }

        /**
         * Create adds nothing to Save. callSuper = true makes equals and hashCode compare Save's
         * fields; without it, any two Create instances would be equal.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Create extends Save {
        }

        @Data
        public static class CustomizedNoticeInfo {
            private String smsTemplate;
            private String emailTemplate;
            private Map<String, String> params;
        }

        @Data
        public static class Login {
            private String email;
            private String telPhone;
            private String username;
            private Set<String> attributes;
            private String password;
        }

        @Data
        public static class Query {
            private String email;
            private String telPhone;
            private String username;
            private Integer status;
        }

        @Data
        public static class Regist {
            private String email;
            private String telPhone;
            private String openId;
            private String password;
        }

        /**
         * Save has a builder and both constructors, so it can be built fluently or created empty
         * and filled by setters. Its no-args constructor is what Create and Update call through
         * super().
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Save {
            /** Set for an update: the account that is saved. */
            private Long accountId;
            private String telPhone;
            private String email;
            private String username;
            private String password;
            private String salt;
            private Integer status;
            private AccountType type;
            private Boolean enableSendMsg;
            private Boolean changePasswordFlag;
            private CustomizedNoticeInfo customizedNoticeInfo;
            /**
             * These primitive flags are false when the builder or the no-args constructor leaves
             * them unset. The Boolean fields above start as null instead.
             */
            private boolean randomPassword;
            private Set<String> updateIgnoreProperties;
            private boolean usernameNoTenantCodeFlag;

            /**
             * A model without a salt takes the one that the account service uses elsewhere: the
             * e-mail, else the phone, else the username.
             */
            public void fillSalt() {
                // An existing salt is kept. isNotEmpty treats null and "" alike as missing, but a
                // salt made only of spaces counts as set.
                if (StringUtils.isNotEmpty(salt)) {
                    return;
                }
                // The fallback order is e-mail, then phone, then username. With email null,
                // telPhone "5550100" and username "amy", salt becomes "5550100". If all three are
                // empty, salt keeps its null or empty value.
                if (StringUtils.isNotEmpty(email)) {
                    salt = email;
                } else if (StringUtils.isNotEmpty(telPhone)) {
                    salt = telPhone;
                } else if (StringUtils.isNotEmpty(username)) {
                    salt = username;
                }
            }
        }

        @Data
        public static class UnBindEmail {
            private String password;
        }

        @Data
        public static class UnBindPhone {
            private String password;
        }

        /**
         * Update, like Create, only renames Save. An Update and a Create with the same field
         * values are never equal, because Lombok's equals first checks the other object's class.
         */
        @Data
        @EqualsAndHashCode(callSuper = true)
        public static class Update extends Save {
        }

        @Data
        public static class UpdateAccountWithoutPassword {
            private String bindTarget;
            private String bindType;
            private String captcha;
            private String msgId;
        }

        @Data
        public static class UpdatePasswordCiphertext {
            /**
             * accountId must be non-null when validated. password has no constraint, so a null
             * password passes.
             */
            @NotNull(message = "账号ID不能为空")
            private Long accountId;
            private String password;
        }
    }
}
