/*
 * Holds a policy against reusing recently used passwords, made of a repetition count and an on/off
 * flag. parseDetail has nothing to expand and returns the instance itself. Instances order by
 * repetition, ascending.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 不允许使用最近使用重复的密码安全策略
 *
 * @see #repetition
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PasswordRepetitionStrategy implements Strategy<PasswordRepetitionStrategy>, Comparable<PasswordRepetitionStrategy> {

    /**
     * Used in place of a null repetition when compareTo orders instances.
     */
    public static final int DEFAULT_REPETITION = 5;

    private Integer repetition;

    /**
     * A primitive flag, so an instance whose flag was never set is disabled, unlike
     * PostLoadUserStrategy and ResponseCookieStrategy, whose flags start true.
     */
    private boolean enabled;

    @Override
    public String getName() {
        return PasswordRepetitionStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "最近使用过的密码安全策略";
    }

    @Override
    public PasswordRepetitionStrategy parseDetail() {
        return this;
    }

    public String getMessage() {
        return "此密码和最近使用过的密码重复";
    }

    @Override
    public int compareTo(@NotNull PasswordRepetitionStrategy that) {
        // Orders ascending, with a null repetition read as 5. A null against 3 compares 5 with 3,
        // so the instance holding null sorts after.
        return Integer.compare(
                ObjectUtils.defaultIfNull(repetition, DEFAULT_REPETITION)
                , ObjectUtils.defaultIfNull(that.repetition, DEFAULT_REPETITION)
        );
    }

    @Override
    public String toString() {
        return "PasswordRepetitionStrategy(repetition=" + this.getRepetition() + ", enabled=" + this.isEnabled() + ")";
    }

    public void setRepetition(Integer repetition) {
        this.repetition = repetition;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getRepetition() {
        return this.repetition;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
