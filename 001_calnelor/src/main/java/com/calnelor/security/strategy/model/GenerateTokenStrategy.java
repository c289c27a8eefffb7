/*
 * Holds the token generation settings read from JSON: singleSession (off by default) and enabled
 * (on by default). Only these two flags are stored, and parseDetail returns this same instance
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
public class GenerateTokenStrategy implements Strategy<GenerateTokenStrategy> {


    @Getter
    @Setter
    private boolean singleSession = false;

    @Getter
    @Setter
    private boolean enabled =  true;


    @Override
    public String getName() {
        return GenerateTokenStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "token生成安全策略";
    }

    @Override
    public GenerateTokenStrategy parseDetail() {
        return this;
    }
}
