/*
 * Runs one login through its filters in phases. addFilter numbers filters from 1 in the order they
 * are added. doFilters sorts them by priority, places each filter in every phase bucket whose
 * interface it implements, and runs the phases in a fixed order: validation, load user, post-load
 * predicate, post-load validation, token generation, post-token and post-login success. An
 * IllegalArgumentException from the first four phases triggers the fail filters and is turned into
 * an AuthenticationException; an AuthenticationException from them is logged and rethrown
 * unchanged.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyFilterChain<T extends LoginRequest> {

    private static final Logger log = LoggerFactory.getLogger(StrategyFilterChain.class);

    /**
     * Priorities assigned by addFilter begin at this value.
     */
    private static final int INDEX_START = 1;

    private List<StrategyFilter<? extends Strategy>> filters;

    private LoginContext<T> loginContext;

    /**
     * The priority is always overwritten with 1 plus the current list size, so the third filter
     * added gets 3. A list passed in through the builder is appended to here, so it has to be
     * mutable.
     */
    public StrategyFilterChain<T> addFilter(StrategyFilter<? extends Strategy> filter) {
        if (filters == null) {
            filter.setPriority(INDEX_START);

            filters = Stream.of(filter).collect(Collectors.toList());
        } else {
            filter.setPriority(INDEX_START + filters.size());
            filters.add(filter);
        }
        return this;
    }

    public void doFilters() {
        if (filters != null) {
            // Sorts the list in place. List.sort is stable, so filters with equal priorities, such
            // as builder-supplied ones, keep their insertion order.
            filters.sort(Comparator.comparing(StrategyFilter::priority));
        }

        List<ValidationFilter<? extends Strategy>> validationFilters = new ArrayList<>();
        List<LoadUserFilter<? extends Strategy>> loadUserFilters = new ArrayList<>();
        List<PostLoadPredicationFilter<? extends Strategy>> postLoadPredicationFilters = new ArrayList<>();
        List<PostLoadValidationFilter<? extends Strategy>> postLoadValidationFilters = new ArrayList<>();
        List<GenerateTokenFilter> generateTokenFilters = new ArrayList<>();
        List<PostGenerateTokenFilter<? extends Strategy>> postGenerateTokenFilters = new ArrayList<>();
        List<PostLoginSuccessFilter<? extends Strategy>> postLoginSuccessFilters = new ArrayList<>();
        List<PostLoginFailFilter<? extends Strategy>> postLoginFailFilters = new ArrayList<>();

        // The checks are independent, so one filter that implements several phase interfaces runs
        // in each of those phases. For example, a ValidationFilter that is also a
        // PostLoginFailFilter runs both during validation and on failure.
        if (CollectionUtils.isNotEmpty(filters)) {
            for (StrategyFilter<? extends Strategy> strategyFilter : filters) {
                if (strategyFilter instanceof ValidationFilter) {
                    validationFilters.add((ValidationFilter) strategyFilter);
                }
                if (strategyFilter instanceof LoadUserFilter) {
                    loadUserFilters.add((LoadUserFilter) strategyFilter);
                }
                if (strategyFilter instanceof PostLoadPredicationFilter) {
                    postLoadPredicationFilters.add((PostLoadPredicationFilter) strategyFilter);
                }
                if (strategyFilter instanceof PostLoadValidationFilter) {
                    postLoadValidationFilters.add((PostLoadValidationFilter) strategyFilter);
                }
                if (strategyFilter instanceof GenerateTokenFilter) {
                    generateTokenFilters.add((GenerateTokenFilter) strategyFilter);
                }
                if (strategyFilter instanceof PostGenerateTokenFilter) {
                    postGenerateTokenFilters.add((PostGenerateTokenFilter) strategyFilter);
                }
                if (strategyFilter instanceof PostLoginSuccessFilter) {
                    postLoginSuccessFilters.add((PostLoginSuccessFilter) strategyFilter);
                }
                if (strategyFilter instanceof PostLoginFailFilter) {
                    postLoginFailFilters.add((PostLoginFailFilter) strategyFilter);
                }
            }
        }
        // Only the four pre-token phases are inside this try. Exceptions from later phases
        // propagate without running the fail filters.
        try {
            if (CollectionUtils.isNotEmpty(validationFilters)) {
                // do valid filters
                validationFilters.forEach(filter -> {
                    // valid re-checks support internally, so a filter whose support changes
                    // between calls may still be skipped.
                    if (filter.support(loginContext)) {
                        filter.valid(loginContext);
                    }
                });
            }
            if (CollectionUtils.isNotEmpty(loadUserFilters)) {
                // do loadUser filters
                loadUserFilters.forEach(filter -> {
                    if (filter.support(loginContext)) {
                        filter.loadUser(loginContext);
                    }
                });
            }
            if (CollectionUtils.isNotEmpty(postLoadPredicationFilters)) {
                // do postLoadPredication filters
                postLoadPredicationFilters.forEach(filter -> {
                    if (filter.support(loginContext)) {
                        filter.postLoadPredicate(loginContext);
                    }
                });
            }
            if (CollectionUtils.isNotEmpty(postLoadValidationFilters)) {
                // do postLoadValidation filters
                postLoadValidationFilters.forEach(filter -> {
                    if (filter.support(loginContext)) {
                        filter.postLoadValid(loginContext);
                    }
                });
            }
        } catch (IllegalArgumentException e) {
            // The fail filters run only for IllegalArgumentException, not for an
            // AuthenticationException thrown by a filter.
            log.info(e.getMessage());
            // do postLogin Fail filters
            if (CollectionUtils.isNotEmpty(postLoginFailFilters)) {
                postLoginFailFilters.forEach(filter -> {
                    if (filter.support(loginContext)) {
                        filter.postLoginFail(loginContext);
                    }
                });
            }

            // A non-blank pretend error on the context replaces the real exception message. The
            // pretend code, when set, replaces the default code 1.
            String message = null;
            if (StringUtils.isNotBlank(loginContext.getPretendError())) {
                message = loginContext.getPretendError();
            } else {
                message = e.getMessage();
            }
            int code;
            if (loginContext.getPretendCode() != null) {
                code = loginContext.getPretendCode();
            } else {
                code = 1;
            }
            throw new AuthenticationException(code, message);
        } catch (AuthenticationException e) {
            // This path does not run the fail filters.
            log.info(e.getMessage());
            throw e;
        }

        // These phases are reached only when every pre-token phase finished without an exception.
        if (CollectionUtils.isNotEmpty(generateTokenFilters)) {
            // do generateToken filters
            generateTokenFilters.forEach(filter -> {
                if (filter.support(loginContext)) {
                    filter.generateToken(loginContext);
                }
            });
        }

        if (CollectionUtils.isNotEmpty(postGenerateTokenFilters)) {
            // do postGenerateToken filters
            postGenerateTokenFilters.forEach(filter -> {
                if (filter.support(loginContext)) {
                    filter.postGenerateToken(loginContext);
                }
            });
        }

        if (CollectionUtils.isNotEmpty(postLoginSuccessFilters)) {
            // do postLogin Success filters
            postLoginSuccessFilters.forEach(filter -> {
                if (filter.support(loginContext)) {
                    filter.postLogin(loginContext);
                }
            });
        }
    }

    /**
     * Lombok generates a builder that exposes filters and loginContext. The constructor itself is
     * package-private.
     */
    @Builder
    StrategyFilterChain(List<StrategyFilter<? extends Strategy>> filters, LoginContext<T> loginContext) {
        this.filters = filters;
        this.loginContext = loginContext;
    }

    /**
     * Returns the live list, which doFilters sorts in place.
     */
    public List<StrategyFilter<? extends Strategy>> getFilters() {
        return filters;
    }

    public LoginContext<T> getLoginContext() {
        return loginContext;
    }
}
