/*
 * Binds cache settings under the "xforce.tenant.cache" prefix into two nested groups: "redis" (key
 * prefix and time to live) and "caffeine" (time to live and maximum size). Both groups are created
 * eagerly, so getters never return null unless a setter is given null. Properties such as
 * "xforce.tenant.cache.redis.time-live-minutes" fill the nested objects through their setters.
 * Without overrides, Redis entries live 600 minutes and the Caffeine cache keeps at most 2000
 * entries for 30 minutes.
 */
package com.calnelor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("xforce.tenant.cache")
public class XforceCacheProperties {

    private Redis redis = new Redis();
    private Caffeine caffeine = new Caffeine();

    public void setRedis(Redis redis) {
        this.redis = redis;
    }

    public void setCaffeine(Caffeine caffeine) {
        this.caffeine = caffeine;
    }

    public Redis getRedis() {
        return redis;
    }

    public Caffeine getCaffeine() {
        return caffeine;
    }

    /**
     * Settings for the local in-memory cache.
     */
    public static class Caffeine{
        private Long timeLiveMinutes = 30L;
        private Long maximumSize =2000L;

        public void setTimeLiveMinutes(Long timeLiveMinutes) {
            this.timeLiveMinutes = timeLiveMinutes;
        }

        public void setMaximumSize(Long maximumSize) {
            this.maximumSize = maximumSize;
        }

        public Long getTimeLiveMinutes() {
            return timeLiveMinutes;
        }

        public Long getMaximumSize() {
            return maximumSize;
        }
    }

    /**
     * Settings for the Redis cache, whose keys start with the configured prefix.
     */
    public static class Redis{
        private String keyNamePrefix = "uc";
        /**
         * 10 hours expressed in minutes: 10 × 60 = 600.
         */
        private Long timeLiveMinutes = 10L * 60;

        public void setKeyNamePrefix(String keyNamePrefix) {
            this.keyNamePrefix = keyNamePrefix;
        }

        public void setTimeLiveMinutes(Long timeLiveMinutes) {
            this.timeLiveMinutes = timeLiveMinutes;
        }

        public String getKeyNamePrefix() {
            return keyNamePrefix;
        }

        public Long getTimeLiveMinutes() {
            return timeLiveMinutes;
        }
    }
}
