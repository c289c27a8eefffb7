package com.calnelor.utils;

/**
 * The thread pool builder under this package's name; see {@link com.calnelor.config.ThreadPoolConfig}.
 */
public class ThreadPoolConfig extends com.calnelor.config.ThreadPoolConfig {

    private ThreadPoolConfig() {
    }
}
