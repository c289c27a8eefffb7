/*
 * Provides two thread pools sized from the CPU count: at least 8 core threads, twice that as the
 * maximum, a 100000-task queue and caller-runs rejection. getAsyncExecutor builds one pool lazily
 * and wraps it with TtlExecutors so TransmittableThreadLocal values carry into tasks. That wrapper
 * backs @Async, the threadPoolExecutor bean unwraps the same pool, and threadInfo logs its
 * statistics every 30 seconds. threadPoolTaskExecutor is a separate pool whose tasks pass through
 * MdcTaskDecorator.
 */
package com.calnelor.config;

import com.alibaba.ttl.spi.TtlWrapper;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 此线程池可配合{@linkplain TransmittableThreadLocal}做上下文传递
 * 使用{@linkplain org.springframework.scheduling.annotation.Async} or
 * 线程池{@linkplain GlobalThreadPoolConfig#getAsyncThreadPoolExecutor} or
 * springTaskExecutor{@linkplain GlobalThreadPoolConfig#threadPoolTaskExecutor}
 *
 */

@EnableAsync
@Configuration
public class GlobalThreadPoolConfig implements AsyncConfigurer {
    private static final Logger log = LoggerFactory.getLogger(GlobalThreadPoolConfig.class);
    //线程池的大小
    private static final Integer CPU_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 8);
    //任务队列的大小
    private static final Integer QUEUE_SIZE = 100000;
    //线程池的名字
    private static final String THREAD_NAME = "async-thread-";
    //异步线程池(只创建一次)
    private ExecutorService asyncExecutor;


    @Bean("threadPoolExecutor")
    public ThreadPoolExecutor getAsyncThreadPoolExecutor() {
        // The cast relies on getAsyncExecutor returning the TtlExecutors wrapper. Work submitted
        // to the unwrapped pool skips the TTL context capture that @Async tasks get.
        final TtlWrapper<ThreadPoolExecutor> ttlWrapper = (TtlWrapper<ThreadPoolExecutor>) getAsyncExecutor();
        if (ttlWrapper == null) {
            throw new RuntimeException("ttlWrapper is null");
        }
        final ThreadPoolExecutor executor = ttlWrapper.unwrap();
        return executor;
    }

    /**
     * synchronized plus the null check make the pool be built once; every later call, including
     * each scheduled threadInfo, gets the cached wrapper.
     */
    @Override
    public synchronized ExecutorService getAsyncExecutor() {
        if (asyncExecutor != null) {
            return asyncExecutor;
        }
        log.info("global-thread-cpu-size={}", CPU_SIZE);
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(CPU_SIZE);
        // Example: 4 processors gives CPU_SIZE 8 and a maximum of 16; 16 processors gives 16 and
        // 32. A ThreadPoolExecutor starts threads past the core size only once the 100000-slot
        // queue is full.
        executor.setMaxPoolSize(CPU_SIZE * 2);
        executor.setQueueCapacity(QUEUE_SIZE);
        executor.setThreadNamePrefix(THREAD_NAME);
        // When the queue is full and all threads are busy, the submitting thread runs the task
        // itself instead of rejecting it.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        asyncExecutor = TtlExecutors.getTtlExecutorService(executor.getThreadPoolExecutor());
        return asyncExecutor;
    }

    @Bean(name = "threadPoolTaskExecutor")
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        // initialize() is not called here; Spring calls it when the bean is set up.
        final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(CPU_SIZE);
        executor.setMaxPoolSize(CPU_SIZE * 2);
        executor.setQueueCapacity(QUEUE_SIZE);
        executor.setTaskDecorator(new MdcTaskDecorator());
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        return executor;
    }

    @Scheduled(fixedRate = 30, timeUnit = TimeUnit.SECONDS)
    public void threadInfo() {
        final ThreadPoolExecutor executor = getAsyncThreadPoolExecutor();
        // getLargestPoolSize is the peak thread count so far, and getTaskCount is an approximate
        // total of submitted tasks.
        log.info("global thread:current active thread size={},max thread size={},current queue size={},task count={},completed task count={}",
            executor.getActiveCount(),
            executor.getLargestPoolSize(),
            executor.getQueue().size(),
            executor.getTaskCount(),
            executor.getCompletedTaskCount());
    }
}
