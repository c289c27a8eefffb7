/*
 * Binds spring.redis.key-prefix into a Spring component; keyPrefix stays null when the property is
 * not set.
 */
package com.calnelor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("spring.redis")
public class MyRedisProperties {
    /**
	 * Redis key prefix.
	 */
	private String keyPrefix;

    public void setKeyPrefix(final String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }
}
