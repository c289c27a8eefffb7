/*
 * Enumerates exactly two constants, EMAIL and MOBILE, with no fields or behaviour.
 */
package com.calnelor.security.strategy.model;

public enum  TwoFactorType {
    EMAIL, MOBILE;
}
