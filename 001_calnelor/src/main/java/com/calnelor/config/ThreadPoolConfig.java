/*
 * A fluent builder for thread pools. config() makes a fresh builder with defaults, and each setter
 * overwrites one field and returns the same builder for chaining. build() copies the current
 * fields into a new executor, which has its own named daemon thread factory and falls back to
 * running a task in the caller when the pool is full.
 */
package com.calnelor.config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a {@link ThreadPoolExecutor}: {@code ThreadPoolConfig.config().corePoolSize(4).name("x-").build()}.
 * Unset values default to the CPU count for the core size, twice that for the maximum, a queue of
 * 10000, 60 seconds keep-alive; a full pool runs the task in the submitting thread.
 */
public class ThreadPoolConfig {

    /**
     * Read once when the class loads; it is the base of the default core and maximum sizes.
     */
    private static final int CPUS = Runtime.getRuntime().availableProcessors();

    private int corePoolSize = CPUS;
    private int maximumPoolSize = CPUS * 2;
    private int queueSize = 10000;
    private long keepAliveTime = 60L;
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    private String name = "pool-";

    /**
     * Protected, so builders are obtained through config() or a subclass.
     */
    protected ThreadPoolConfig() {
    }

    public static ThreadPoolConfig config() {
        return new ThreadPoolConfig();
    }

    public ThreadPoolConfig corePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
        return this;
    }

    public ThreadPoolConfig maximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
        return this;
    }

    public ThreadPoolConfig queueSize(int queueSize) {
        this.queueSize = queueSize;
        return this;
    }

    public ThreadPoolConfig keepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
        return this;
    }

    public ThreadPoolConfig timeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
        return this;
    }

    public ThreadPoolConfig name(String name) {
        this.name = name;
        return this;
    }

    public ThreadPoolExecutor build() {
        // The name is copied to a local variable, so a later name() call on the same builder does
        // not rename the threads of a pool already built.
        final String prefix = name;
        // The counter belongs to one built pool, so its threads are numbered from 1, as in
        // "import-export-1" and "import-export-2".
        final AtomicInteger counter = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, prefix + counter.incrementAndGet());
            // Daemon threads do not keep the JVM running at shutdown.
            thread.setDaemon(true);
            return thread;
        };
        // Math.max keeps the maximum at or above the core size, which ThreadPoolExecutor requires.
        // For example, corePoolSize(8) on 2 CPUs leaves the default maximum at 4, so the pool is
        // built with 8. Because the queue is bounded, threads beyond the core size start only once
        // queueSize tasks are waiting.
        return new ThreadPoolExecutor(corePoolSize, Math.max(corePoolSize, maximumPoolSize), keepAliveTime, timeUnit,
                new LinkedBlockingQueue<>(queueSize), threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
