/*
 * Stores a single flag for the SMS user-loading strategy, which is on by default. Unknown JSON
 * keys are ignored when reading it, and parseDetail returns the same instance.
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
public class LoadUserBySmsStrategy implements Strategy<LoadUserBySmsStrategy> {


    @Getter
    @Setter
    private boolean enabled =  true;

    @Override
    public String getName() {
        return LoadUserBySmsStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "根据短信加载User策略";
    }

    @Override
    public LoadUserBySmsStrategy parseDetail() {
        return this;
    }
}
