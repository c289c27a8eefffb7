/*
 * Base StrategyFilter that holds an application context, a priority and the strategy class, set
 * either through a subclass builder or left empty by the no-arg constructor. getStrategyClass
 * falls back to the reflective strategyClass() lookup when no class was supplied, and caches a
 * non-null result. The nested builder uses self-typed generics, so each fluent setter returns the
 * concrete builder subtype.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.security.strategy.model.Strategy;

import org.springframework.context.ApplicationContext;

public abstract class AbstractStrategyFilter<T extends Strategy<T>> implements StrategyFilter<T> {

    protected ApplicationContext applicationContext;

    protected int priority;

    protected Class<T> strategyClass;

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }


    @Override
    public int priority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public Class<T> getStrategyClass() {
        // The reflective lookup runs again on each call while it keeps returning null. It only
        // succeeds when the runtime class itself declares a parameterized StrategyFilter
        // subinterface.
        if (strategyClass == null) {
            this.strategyClass = this.strategyClass();
        }
        return strategyClass;
    }

    /**
     * Copies the builder's fields as they stand. A priority that was never set stays 0, and
     * StrategyFilterChain.addFilter later overwrites it anyway.
     */
    protected AbstractStrategyFilter(AbstractStrategyFilterBuilder<T, ?, ?> b) {
        this.applicationContext = b.applicationContext;
        this.priority = b.priority;
        this.strategyClass = b.strategyClass;
    }

    public AbstractStrategyFilter() {
    }

    /**
     * B is the concrete builder type, so self() lets each setter return it for chaining. C is the
     * filter type that build() produces.
     */
    public static abstract class AbstractStrategyFilterBuilder<T extends Strategy<T>, C extends AbstractStrategyFilter<T>, B extends AbstractStrategyFilterBuilder<T, C, B>> {
        private ApplicationContext applicationContext;
        private int priority;
        private Class<T> strategyClass;

        public B applicationContext(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
            return self();
        }

        public B priority(int priority) {
            this.priority = priority;
            return self();
        }

        public B strategyClass(Class<T> strategyClass) {
            this.strategyClass = strategyClass;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        public String toString() {
            return "AbstractStrategyFilter.AbstractStrategyFilterBuilder(applicationContext=" + this.applicationContext + ", priority=" + this.priority + ", strategyClass=" + this.strategyClass + ")";
        }
    }
}
