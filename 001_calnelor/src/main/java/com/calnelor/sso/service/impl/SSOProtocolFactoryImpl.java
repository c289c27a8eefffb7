/*
 * Picks the SSOProtocol implementation for a stored configuration from its protocolType string and
 * builds a new instance for each call, handing it the shared RestTemplate. Only CUSTOM is handled;
 * every other enum value raises SSOException.
 */
package com.calnelor.sso.service.impl;

import com.calnelor.enums.SSOProtocolTypeEnum;
import com.calnelor.exception.SSOException;
import com.calnelor.jooq.tables.pojos.SsoConf;
import com.calnelor.sso.service.SSOProtocol;
import com.calnelor.sso.service.SSOProtocolFactory;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class SSOProtocolFactoryImpl implements SSOProtocolFactory {

    private final RestTemplate restTemplate;

    public SSOProtocolFactoryImpl(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public SSOProtocol buildProtocol(SsoConf config) {
        String type = config.getProtocolType();
        // valueOf throws IllegalArgumentException for a string that names no constant and
        // NullPointerException for null, before the switch is reached.
        switch (SSOProtocolTypeEnum.valueOf(type)) {
            case CUSTOM:
                return new CustomSSOProtocolImpl(config, restTemplate);
            default:
                throw new SSOException("Unknown Protocol");
        }
    }
}
