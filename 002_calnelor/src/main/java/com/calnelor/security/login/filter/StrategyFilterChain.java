/*
 * Runs a set of login filters against one login context in fixed phases. doFilters sorts the
 * filters by priority and puts each one into one list per phase interface it implements. It then
 * runs validation, user loading, post-load checks, token generation, post-token work and
 * post-login-success work, in that order. An IllegalArgumentException during the first three
 * phases runs the fail filters and is turned into an AuthenticationException; the later phases
 * have no such handling. addFilter can append filters before doFilters is called.
 */
package com.calnelor.security.login.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyFilterChain<T extends LoginRequest> {

    private static final Logger log = LoggerFactory.getLogger(StrategyFilterChain.class);

    /**
     * Changed in place: addFilter appends to this list and doFilters sorts it.
     */
    private List<StrategyFilter<? extends Strategy>> filters;

    private LoginContext<T> loginContext;

    /**
     * Appends one filter and returns the chain so calls can be chained; when no list exists yet, a
     * new list holding just this filter is created.
     */
    public StrategyFilterChain<T> addFilter(StrategyFilter<? extends Strategy> filter) {
        if (filters == null) {
            filters = Stream.of(filter).collect(Collectors.toList());
        } else {
            filters.add(filter);
        }
        return this;
    }

    public void doFilters() {

        // Sorts by priority in ascending order, so lower values run first in every phase; the sort
        // happens before the emptiness check, so the list must already exist.
        filters.sort(Comparator.comparing(StrategyFilter::priority));
        List<ValidationFilter<? extends Strategy>> validationFilters = new ArrayList<>();
        List<LoadUserFilter<? extends Strategy>> loadUserFilters = new ArrayList<>();
        List<PostLoadUserFilter<? extends Strategy>> postLoadUserFilters = new ArrayList<>();
        List<GenerateTokenFilter> generateTokenFilters = new ArrayList<>();
        List<PostGenerateTokenFilter<? extends Strategy>> postGenerateTokenFilters = new ArrayList<>();
        List<PostLoginSuccessFilter<? extends Strategy>> postLoginSuccessFilters = new ArrayList<>();
        List<PostLoginFailFilter<? extends Strategy>> postLoginFailFilters = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(filters)) {
            // The checks are separate ifs, so a filter implementing several phase interfaces goes
            // into each matching list and runs once per phase.
            for (StrategyFilter<? extends Strategy> strategyFilter : filters) {
                if (strategyFilter instanceof ValidationFilter) {
                    validationFilters.add((ValidationFilter<? extends Strategy>) strategyFilter);
                }
                if (strategyFilter instanceof LoadUserFilter) {
                    loadUserFilters.add((LoadUserFilter<? extends Strategy>) strategyFilter);
                }
                if (strategyFilter instanceof PostLoadUserFilter) {
                    postLoadUserFilters.add((PostLoadUserFilter<? extends Strategy>) strategyFilter);
                }
                if (strategyFilter instanceof GenerateTokenFilter) {
                    generateTokenFilters.add((GenerateTokenFilter) strategyFilter);
                }
                if (strategyFilter instanceof PostGenerateTokenFilter) {
                    postGenerateTokenFilters.add((PostGenerateTokenFilter<? extends Strategy>) strategyFilter);
                }
                if (strategyFilter instanceof PostLoginSuccessFilter) {
                    postLoginSuccessFilters.add((PostLoginSuccessFilter<? extends Strategy>) strategyFilter);
                }
                if (strategyFilter instanceof PostLoginFailFilter) {
                    postLoginFailFilters.add((PostLoginFailFilter<? extends Strategy>) strategyFilter);
                }
            }
        }
        // Only validation, user loading and post-load checks are guarded; an
        // IllegalArgumentException from any of them stops the remaining handlers of these phases.
        try {
            //1. 参数校验
            if (CollectionUtils.isNotEmpty(validationFilters)) {
                validationFilters.forEach(handler -> handler.valid(loginContext));
            }
            //2. 加载用户信息
            if (CollectionUtils.isNotEmpty(loadUserFilters)) {
                loadUserFilters.forEach(handler -> handler.loadUser(loginContext));
            }
            //3. 对用户信息进行后置校验
            if (CollectionUtils.isNotEmpty(postLoadUserFilters)) {
                postLoadUserFilters.forEach(handler -> handler.postLoad(loginContext));
            }
        } catch (IllegalArgumentException e) {
            // Fail filters run before the conversion, which keeps the message and uses code "0";
            // an AuthenticationException thrown by a fail filter propagates in place of the
            // converted one.
            try {
                log.info(e.getMessage());
                if (CollectionUtils.isNotEmpty(postLoginFailFilters)) {
                    postLoginFailFilters.forEach(handler -> handler.postLoginFail(loginContext));
                }
                throw new AuthenticationException("0", e.getMessage());
            } catch (AuthenticationException ae) {
                throw ae;
            }
        } catch (AuthenticationException e) {
            log.info(e.getMessage());
            throw e;
        }
        //4. 生成token
        if (CollectionUtils.isNotEmpty(generateTokenFilters)) {
            generateTokenFilters.forEach(handler -> handler.generateToken(loginContext));
        }
        if (CollectionUtils.isNotEmpty(postGenerateTokenFilters)) {
            postGenerateTokenFilters.forEach(handler -> handler.postGenerateToken(loginContext));
        }
        //5. 成功登陆需要到后置处理
        if (CollectionUtils.isNotEmpty(postLoginSuccessFilters)) {
            postLoginSuccessFilters.forEach(handler -> handler.postLogin(loginContext));
        }
    }

    /**
     * Package-private; code in other packages builds chains through builder().
     */
    StrategyFilterChain(final List<StrategyFilter<? extends Strategy>> filters, final LoginContext<T> loginContext) {
        this.filters = filters;
        this.loginContext = loginContext;
    }

    public static <T extends LoginRequest> StrategyFilterChainBuilder<T> builder() {
        return new StrategyFilterChainBuilder<T>();
    }

    public List<StrategyFilter<? extends Strategy>> getFilters() {
        return this.filters;
    }

    public LoginContext<T> getLoginContext() {
        return this.loginContext;
    }

    /**
     * Collects the filter list and the login context and passes both to the constructor in build;
     * the list reference is stored as given.
     */
    public static class StrategyFilterChainBuilder<T extends LoginRequest> {
        private List<StrategyFilter<? extends Strategy>> filters;
        private LoginContext<T> loginContext;

        StrategyFilterChainBuilder() {
        }

        public StrategyFilterChainBuilder<T> filters(final List<StrategyFilter<? extends Strategy>> filters) {
            this.filters = filters;
            return this;
        }

        public StrategyFilterChainBuilder<T> loginContext(final LoginContext<T> loginContext) {
            this.loginContext = loginContext;
            return this;
        }

        public StrategyFilterChain<T> build() {
            return new StrategyFilterChain<T>(filters, loginContext);
        }

        @Override
        public String toString() {
            return "StrategyFilterChain.StrategyFilterChainBuilder(filters=" + this.filters + ", loginContext=" + this.loginContext + ")";
        }
    }
}
