package com.calnelor.sso.service;

import com.calnelor.jooq.tables.pojos.SsoConf;

public interface SSOProtocolFactory {

    /**
     * Build the protocol for a configuration
     *
     * @param config
     *            Configuration
     * @return SSO Protocol
     */
    SSOProtocol buildProtocol(SsoConf config);
}
