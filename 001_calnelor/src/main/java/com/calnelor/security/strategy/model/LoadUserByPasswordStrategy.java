/*
 * Stores a single flag for the username and password user-loading strategy, which is on by
 * default. Jackson ignores unknown JSON keys when reading it, and parseDetail returns the instance
 * unchanged.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
public class LoadUserByPasswordStrategy implements Strategy<LoadUserByPasswordStrategy> {


    @Getter
    @Setter
    private boolean enabled =  true;

    @Override
    public String getName() {
        return LoadUserByPasswordStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "根据用户名密码加载User策略";
    }

    @Override
    public LoadUserByPasswordStrategy parseDetail() {
        return this;
    }
}
