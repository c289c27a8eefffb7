package com.calnelor.domain.account;

/**
 * Kind of an account's login name: a phone number or e-mail address, or any other user name.
 */
public enum AccountType {
    PHONE_EMAIL,
    OTHER
}
