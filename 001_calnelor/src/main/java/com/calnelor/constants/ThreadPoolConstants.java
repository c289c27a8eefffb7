/*
 * Bean names under which the async and Excel thread pool executors are looked up.
 */
package com.calnelor.constants;

public interface ThreadPoolConstants {
    /**
     * 线程池Bean名称
     */
    String ASYNC_THREAD_POOL_EXECUTOR_NAME = "asyncThreadPoolExecutor";

    /**
     * 线程池Bean名称
     */
    String EXCEL_THREAD_POOL_EXECUTOR_NAME = "excelThreadPoolExecutor";
}
