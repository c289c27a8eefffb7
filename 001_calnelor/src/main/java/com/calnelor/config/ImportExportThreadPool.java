/*
 * Holds one shared executor for Excel import and export work, built once when the class loads and
 * returned by get(); on two CPUs it runs 4 core and 8 maximum threads.
 */
package com.calnelor.config;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The shared pool that Excel import and export work is split over.
 */
public final class ImportExportThreadPool {

    /**
     * At least 4 threads even on a machine with fewer processors.
     */
    public static final int CORE_POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 4);

    /**
     * The 10000-task queue fills before threads beyond the core start.
     */
    private static final ThreadPoolExecutor EXECUTOR = ThreadPoolConfig.config()
            .corePoolSize(CORE_POOL_SIZE)
            .maximumPoolSize(CORE_POOL_SIZE * 2)
            .queueSize(10000)
            .name("import-export-")
            .build();

    private ImportExportThreadPool() {
    }

    public static ThreadPoolExecutor get() {
        return EXECUTOR;
    }
}
