package com.calnelor.config;

/**
 * Ordering anchor that CachingConfig names in its @AutoConfigureBefore; the files use no member of it.
 */
public final class CacheInitConfig {

    private CacheInitConfig() {
    }
}
