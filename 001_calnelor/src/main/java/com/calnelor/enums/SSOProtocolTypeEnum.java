package com.calnelor.enums;

/**
 * SSO protocols, named as stored in the protocol type of an SSO configuration.
 */
public enum SSOProtocolTypeEnum {
    CUSTOM,
    SAML,
    OAUTH2,
    JWT
}
