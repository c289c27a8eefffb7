package com.calnelor.business.account.dto;

import com.calnelor.entity.Account;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of checking a password against an account: whether it matched, and the account it
 * was checked against.
 */
@Getter
@Setter
public class PasswordCheckResultDto {
    /**
     * 密码是否正确
     */
    private boolean pwdCorrect;
    /**
     * 校验的账户
     */
    private Account account;
}
