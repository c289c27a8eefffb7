/*
 * Base context carried through persistence operations: the authorized user, processing flags,
 * strict and overwrite switches, and a collected set of error messages. All fields are excluded
 * from JSON by @JsonIgnore. Errors are gathered through the two add methods, which create the set
 * on first use, so it stays null until an error is added. Being a set, repeated messages are
 * stored once.
 */
package com.calnelor.context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;
import lombok.experimental.SuperBuilder;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 持久化操作的上下文
 */
@Getter
@Setter
@ToString
@SuperBuilder
@FieldNameConstants
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractPersistenceContext{

    @JsonIgnore
    protected boolean transactionCommitted;

    @JsonIgnore
    protected IAuthorizedUser authorizedUser;

    /**
     * 是否已经预处理
     */
    @JsonIgnore
    protected boolean preProcessed;

    /**
     * 严格模式，默认true
     */
    @JsonIgnore
    @Builder.Default
    protected Boolean strict = Boolean.TRUE;

    /**
     * 数据库是否复写....
     */
    @JsonIgnore
    protected Boolean isOverwrite;

    /**
     * 错误信息
     */
    @JsonIgnore
    protected Set<String> exceptions;

    /**
     * Blank or null messages are dropped; the first accepted one creates the set.
     */
    public void addException(String exception){
        if (StringUtils.isBlank(exception)) {
            return;
        }
        if (exceptions == null) {
            exceptions = Stream.of(exception).collect(Collectors.toSet());
        } else {
            exceptions.add(exception);
        }
    }

    /**
     * Null or empty input changes nothing and leaves the set as it was, possibly null; otherwise
     * all entries are merged and duplicates collapse.
     */
    public void addExceptions(Collection<String> exceptions){
        if (exceptions == null || exceptions.isEmpty()) {
            return;
        }
        if (this.exceptions == null) {
            this.exceptions = new HashSet<>();
        }
        CollectionUtils.addAll(this.exceptions, exceptions);
    }

}
