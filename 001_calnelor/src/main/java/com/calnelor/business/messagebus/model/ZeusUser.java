/*
 * Holds the message-bus payload for user and account events, and maps its user part onto a User
 * entity. A UserAccountModel carries an operation type and a tenant id, plus nested UserModel and
 * AccountModel objects. Build.buildUserEntity reads only the UserModel. The time setters in both
 * nested models cut the last three characters off any non-blank value they receive.
 */
package com.calnelor.business.messagebus.model;

import com.calnelor.entity.User;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

public interface ZeusUser {
    public interface Model {

        static public class Build {
            /**
             * Writes into the given user and returns that same instance, so a caller can chain the
             * call. The entity id comes from externalId, not userId. Fields that are not set here
             * keep whatever values they already had.
             */
            static public User buildUserEntity(User user, UserModel dto) {
                user.setId(dto.getExternalId());
                user.setUserEmailAddr(dto.getEmail());
                // A blank or null gender clears the sex. Otherwise "0" maps to 1, and any other
                // non-blank value, such as "1", maps to 0.
                if (StringUtils.isBlank(dto.getGender())) {
                    user.setUserSex(null);
                } else {
                    user.setUserSex("0".equals(dto.getGender()) ? 1 : 0);
                }
                user.setUserIdCard(dto.getIdNumber());
                user.setUserPhone(dto.getMobilePhone());
                user.setStatus(dto.getStatus());
                user.setUserName(dto.getUserName());
                return user;
            }
        }

        @Getter
        @Setter
        class UserAccountModel {
            private String operationType;//操作类型
            private Long tenantId;//租户id
            private UserModel user;//用户信息
            private AccountModel account;//账号信息
        }

        @Setter
        @Getter
        class UserModel {
            private String createTime;//创建时间
            private String createUserId; //创建人ID
            private String email; //邮箱
            private Long externalId;//外部ID
            private String gender; //性别
            private String idNumber; //身份证号
            private String mobilePhone;

            private Integer status; //用户状态
            private String updateTime; // 更新时间
            private String updateUserId;

            private String userId;// 用户ID
            private String userName;// 用户名称

            /**
             * A non-blank value loses its last three characters, so a 19-character string keeps
             * its first 16. A blank value leaves the field unchanged. A non-blank value shorter
             * than three characters throws StringIndexOutOfBoundsException.
             */
            public void setCreateTime(String createTime) {
                if (StringUtils.isNotBlank(createTime)) {
                    this.createTime = createTime.substring(0, createTime.length() - 3);   
                }   
            }

            public void setUpdateTime(String updateTime) {
                if (StringUtils.isNotBlank(updateTime)) {
                    this.updateTime = updateTime.substring(0, updateTime.length() - 3);   
                }   
            }
        }

        @Setter
        @Getter
        class AccountModel {
            private String accountId;// 账户ID
            private String accountName;// 用户帐号
            private String createTime;
            private String createUserId;// 创建人
            private String email;
            private String errorLoginCount;//错误登录次数
            private String errorLoginDate;// 错误登录日期
            private Long externalId;// 外部ID
            private String lastLoginDate;// 最后一次登录日期
            private String lastLoginIp;// 最后一次登录IP
            private String loginVerifyExprieDate;// 登录验证过期时间
            private String mobile; // 手机号
            private String password; // 用户密码
            private String pwdExpireDate; // 密码过期时间
            private String regeditType; // 注册来源类型
            private String salt; // 密码盐值
            private String secretKey; // 密钥
            private String status;//状态
            private String type;//账号类型
            private String updateTime;// 更新时间
            private String updateUserId;// 更新人
            private String userId;
            private String validateCode;//验证码
            private String validateExprieDate;//验证时间
            private String validateType; //验证码类型

            /**
             * Uses the same three-character trimming rule as the UserModel time setters.
             */
            public void setCreateTime(String createTime) {
                if (StringUtils.isNotBlank(createTime)) {
                    this.createTime = createTime.substring(0, createTime.length() - 3);   
                }   
            }

            public void setUpdateTime(String updateTime) {
                if (StringUtils.isNotBlank(updateTime)) {
                    this.updateTime = updateTime.substring(0, updateTime.length() - 3);   
                }   
            }
        }
    }
}
