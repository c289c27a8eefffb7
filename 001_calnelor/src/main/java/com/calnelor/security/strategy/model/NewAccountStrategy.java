/*
 * Holds what a newly created account must do at first login: bind a contact and change its
 * password, both false by default. Unlike the other strategy models here, enabled starts as false.
 * The two Boolean fields can be set to null, and null fields are left out of JSON output.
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
public class NewAccountStrategy implements Strategy<NewAccountStrategy> {

    @Setter
    @Getter
    private Boolean needBindContact = false;

    @Setter
    @Getter
    private Boolean needChangePassword = false;

    @Setter
    @Getter
    private boolean enabled =  false;

    @Override
    public String getName() {
        return NewAccountStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "新建账号首次登陆需要执行的策略";
    }

    @Override
    public NewAccountStrategy parseDetail() {
        return this;
    }

}
