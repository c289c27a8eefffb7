/*
 * Base state shared by persistence contexts. It holds a transaction-committed flag, the acting
 * user, a preprocessed flag, strict and overwrite options, and a lazily created set of exception
 * messages. Subclasses are built through a self-typed builder whose values the protected
 * constructor copies in. Strict defaults to TRUE through both the no-argument constructor and a
 * builder that never called strict(...). The all-arguments constructor keeps whatever it is given.
 */
package com.calnelor.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用持久化上下文
 */
public abstract class AbstractPersistenceContext {

    @JsonIgnore
    protected boolean transactionCommitted;

    @JsonIgnore
    protected IAuthorizedUser authorizedUser;

    // 是否已经预处理过
    @JsonIgnore
    protected boolean preProcessed;

    // 是否严格模式
    @JsonIgnore
    protected Boolean strict;

    // 是否覆盖值
    @JsonIgnore
    protected Boolean isOverwrite;

    // 异常信息集合
    @JsonIgnore
    protected Set<String> exceptions;

    /**
     * Skips null, empty or whitespace-only text and creates the set on first use. Because it is a
     * set, adding "timeout" twice leaves one entry.
     */
    public void addException(String exception) {
        if (StringUtils.isBlank(exception)) return;
        if (this.exceptions == null) {
            this.exceptions = Stream.of(exception).collect(Collectors.toSet());
        } else {
            this.exceptions.add(exception);
        }
    }

    /**
     * A null or empty collection does nothing. Otherwise the set is created if missing and every
     * element is added, blank ones included, unlike addException.
     */
    public void addExceptions(Collection<String> exceptions) {
        if(exceptions == null || exceptions.isEmpty()) {
            return;
        }
        if (this.exceptions == null) {
            this.exceptions = new HashSet<>();
        }
        CollectionUtils.addAll(this.exceptions, exceptions);
    }


    /**
     * Strict mode is on when no value is given.
     */
    private static Boolean defaultStrict() {
        return Boolean.TRUE;
    }

    /**
     * Copies each argument as given, so a null strict stays null here and the exceptions set is
     * shared with the caller.
     */
    public AbstractPersistenceContext(boolean transactionCommitted,
                                      IAuthorizedUser authorizedUser,
                                      boolean preProcessed,
                                      Boolean strict,
                                      Boolean isOverwrite,
                                      Set<String> exceptions) {
        this.transactionCommitted = transactionCommitted;
        this.authorizedUser = authorizedUser;
        this.preProcessed = preProcessed;
        this.strict = strict;
        this.isOverwrite = isOverwrite;
        this.exceptions = exceptions;
    }

    /**
     * The other fields keep Java defaults (false or null), and only strict is set.
     */
    public AbstractPersistenceContext() {
            this.strict = defaultStrict();
        }

    /**
     * Reads the builder's private fields directly. strictSet decides the default: strict(null)
     * gives null, while never calling strict(...) gives TRUE.
     */
    protected AbstractPersistenceContext(AbstractPersistenceContextBuilder<?, ?> builder) {
        this.transactionCommitted = builder.transactionCommitted;
        this.authorizedUser = builder.authorizedUser;
        this.preProcessed = builder.preProcessed;
        if (builder.strictSet) {
            this.strict = builder.strictValue;
        } else {
            this.strict = defaultStrict();
        }
        this.isOverwrite = builder.isOverwrite;
        this.exceptions = builder.exceptions;
    }

    /**
     * Setters are hidden from Jackson as well, so input JSON cannot set this state.
     */
    @JsonIgnore
    public void setTransactionCommitted(boolean transactionCommitted) {
        this.transactionCommitted = transactionCommitted;
    }

    @JsonIgnore
    public void setAuthorizedUser(IAuthorizedUser authorizedUser) {
        this.authorizedUser = authorizedUser;
    }

    @JsonIgnore
    public void setPreProcessed(boolean preProcessed) {
        this.preProcessed = preProcessed;
    }

    @JsonIgnore
    public void setStrict(Boolean strict) {
        this.strict = strict;
    }

    @JsonIgnore
    public void setIsOverwrite(Boolean isOverwrite) {
        this.isOverwrite = isOverwrite;
    }

    @JsonIgnore
    public void setExceptions(Set<String> exceptions) {
        this.exceptions = exceptions;
    }

    /**
     * Plain accessors. getExceptions returns the live set, which may be null before any exception
     * is added.
     */
    public boolean isTransactionCommitted() {
        return this.transactionCommitted;
    }

    public IAuthorizedUser getAuthorizedUser() {
        return this.authorizedUser;
    }

    public boolean isPreProcessed() {
        return this.preProcessed;
    }

    public Boolean getStrict() {
        return this.strict;
    }

    public Boolean getIsOverwrite() {
        return this.isOverwrite;
    }

    public Set<String> getExceptions() {
        return this.exceptions;
    }

    /**
     * Prints values through the getters, so the user part depends on the user object's own
     * toString.
     */
    @Override
    public String toString() {
        return "AbstractPersistenceContext(transactionCommitted=" + this.isTransactionCommitted() + ", authorizedUser=" + this.getAuthorizedUser() + ", preProcessed=" + this.isPreProcessed() + ", strict=" + this.getStrict() + ", isOverwrite=" + this.getIsOverwrite() + ", exceptions=" + this.getExceptions() + ")";
    }

    /**
     * Self-typed builder: C is the context type and B the concrete builder. Each setter returns
     * self(), so chained calls keep the subclass type. Subclasses supply self() and build().
     */
    public static abstract class AbstractPersistenceContextBuilder<C extends AbstractPersistenceContext, B extends AbstractPersistenceContextBuilder<C, B>> {

        private boolean transactionCommitted;
        private IAuthorizedUser authorizedUser;
        private boolean preProcessed;
        /**
         * A Boolean alone cannot tell "set to null" from "never set", so this flag records the
         * call.
         */
        private boolean strictSet;
        private Boolean strictValue;
        private Boolean isOverwrite;
        private Set<String> exceptions;

        protected abstract B self();

        public abstract C build();

        /**
         * Each builder setter stores its value and returns self() for chaining.
         */
        @JsonIgnore
        public B transactionCommitted(boolean transactionCommitted) {
            this.transactionCommitted = transactionCommitted;
            return self();
        }

        @JsonIgnore
        public B authorizedUser(IAuthorizedUser authorizedUser) {
            this.authorizedUser = authorizedUser;
            return self();
        }

        @JsonIgnore
        public B preProcessed(boolean preProcessed) {
            this.preProcessed = preProcessed;
            return self();
        }

        @JsonIgnore
        public B strict(Boolean strict) {
            this.strictValue = strict;
            this.strictSet = true; // 标记已设置，未设置时使用默认值
            return self();
        }

        @JsonIgnore
        public B isOverwrite(Boolean isOverwrite) {
            this.isOverwrite = isOverwrite;
            return self();
        }

        @JsonIgnore
        public B exceptions(Set<String> exceptions) {
            this.exceptions = exceptions;
            return self();
        }

        /**
         * Labels the strict value as strict$value.
         */
        @Override
        public String toString() {
            return "AbstractPersistenceContext.AbstractPersistenceContextBuilder(transactionCommitted=" + this.transactionCommitted + ", authorizedUser=" + this.authorizedUser + ", preProcessed=" + this.preProcessed + ", strict$value=" + this.strictValue + ", isOverwrite=" + this.isOverwrite + ", exceptions=" + this.exceptions + ")";
        }
    }
}
