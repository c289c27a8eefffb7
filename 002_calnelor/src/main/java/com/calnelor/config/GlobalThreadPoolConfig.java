/*
 * Builds thread pools that carry TransmittableThreadLocal values into tasks and exposes them as
 * ThreadPoolExecutor beans under two names. getAsyncExecutor is also the hook that @EnableAsync
 * uses for @Async methods, and each call to it creates and starts a new pool. A scheduled method
 * logs the async bean's counters every 30 seconds. On shutdown, every ThreadPoolExecutor singleton
 * still in the context is shut down.
 */
package com.calnelor.config;

import com.alibaba.ttl.spi.TtlWrapper;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 全局线程池
 */
@Configuration
@EnableAsync
public class GlobalThreadPoolConfig implements ApplicationContextAware, AsyncConfigurer, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(GlobalThreadPoolConfig.class);

    /**
     * At least 8: on a 4-core host the pool gets 8 core and 16 maximum threads, and on 16 cores it
     * gets 16 and 32.
     */
    private static final Integer CPU_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 8);

    /**
     * Threads beyond the core count start only once this many tasks are waiting in the queue.
     */
    private static final Integer QUEUE_SIZE = 100000;

    private static final String THREAD_NAME_PREFIX = "async-thread-";

    public static final String ASYNC_THREAD_POOL_EXECUTOR_NAME = "asyncThreadPoolExecutor";

    public static final String EXCEL_THREAD_POOL_EXECUTOR_NAME = "excelThreadPoolExecutor";

    /**
     * Cast to ConfigurableApplicationContext in destroy to reach the bean factory.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    // 全局自定义线程池
    @Bean(ASYNC_THREAD_POOL_EXECUTOR_NAME)
    public ThreadPoolExecutor getAsyncThreadPoolExecutor() {
        // The cast depends on getAsyncExecutor returning the TTL wrapper. unwrap yields the raw
        // pool, so tasks submitted straight to this bean are not TTL-wrapped.
        TtlWrapper<ThreadPoolExecutor> ttlWrapper = (TtlWrapper<ThreadPoolExecutor>) this.getAsyncExecutor();
        if (ttlWrapper == null) {
            throw new RuntimeException("ttlWrapper is null");
        }
        ThreadPoolExecutor executor = ttlWrapper.unwrap();
        return executor;
    }

    // 全局自定义线程池
    @Bean(EXCEL_THREAD_POOL_EXECUTOR_NAME)
    public ThreadPoolExecutor getExcelThreadPoolExecutor() {
        // Same steps as the async bean, but its own call to getAsyncExecutor gives this bean a
        // separate pool with the same settings.
        TtlWrapper<ThreadPoolExecutor> ttlWrapper = (TtlWrapper<ThreadPoolExecutor>) this.getAsyncExecutor();
        if (ttlWrapper == null) {
            throw new RuntimeException("ttlWrapper is null");
        }
        ThreadPoolExecutor executor = ttlWrapper.unwrap();
        return executor;
    }

    @Override
    public Executor getAsyncExecutor() {
        log.info("global-thread-cpu-size={}", CPU_SIZE);

        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(CPU_SIZE);
        executor.setMaxPoolSize(CPU_SIZE * 2);
        executor.setQueueCapacity(QUEUE_SIZE);
        executor.setThreadNamePrefix(THREAD_NAME_PREFIX);
        // Once the queue is full and all maximum threads are busy, the submitting thread runs the
        // task itself. Producers slow down and no task is dropped.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Must come before getThreadPoolExecutor, which fails on an executor that has not been
        // initialized.
        executor.initialize();
        // The wrapper captures the submitter's TransmittableThreadLocal values and restores them
        // in the worker thread while each task runs.
        return TtlExecutors.getTtlExecutorService(executor.getThreadPoolExecutor());
    }

    /** 周期性打印线程池信息 */
    @Scheduled(fixedRate = 30, timeUnit = TimeUnit.SECONDS)
    public void threadInfo() {
        // Called through the configuration proxy, so it returns the registered async bean rather
        // than a new pool. The "max thread size" logged is the largest pool size reached so far.
        ThreadPoolExecutor executor = this.getAsyncThreadPoolExecutor();
        log.info("global thread:current active thread size={},max thread size={},current queue size={},task count={},completed task count={}",
                executor.getActiveCount(), executor.getLargestPoolSize(), executor.getQueue().size(),
                executor.getTaskCount(), executor.getCompletedTaskCount());
    }

    /** 应用关闭时关闭线程池 */
    @Override
    public void destroy() {
        // Shuts down every ThreadPoolExecutor bean still alive. Queued tasks still run, but shutdown
        // does not wait for them, and one failure does not stop the rest. Executor beans made by
        // this class are destroyed before it; asking the context for them again would try to create
        // them while it is in destruction, so only the singletons still present are taken.
        ConfigurableListableBeanFactory beanFactory = ((ConfigurableApplicationContext) applicationContext).getBeanFactory();
        Map<String, ThreadPoolExecutor> executorMap = new HashMap<>();
        for (String name : beanFactory.getBeanNamesForType(ThreadPoolExecutor.class, false, false)) {
            // getSingleton gives null for a bean already destroyed, and the instanceof check drops
            // it.
            Object executor = beanFactory.getSingleton(name);
            if (executor instanceof ThreadPoolExecutor) {
                executorMap.put(name, (ThreadPoolExecutor) executor);
            }
        }
        if (MapUtils.isNotEmpty(executorMap)) {
            executorMap.forEach((key, executor) -> {
                try {
                    executor.shutdown();
                } catch (Exception e) {
                    // Only the exception text is logged, without a stack trace, and the loop goes
                    // on to the next pool.
                    log.warn("{}.ThreadPoolExecutor shutdown failed, reason:{}", key, e.toString());
                }
            });
        }
    }


}
