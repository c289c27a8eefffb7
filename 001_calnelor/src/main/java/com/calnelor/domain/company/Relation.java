package com.calnelor.domain.company;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Set;

/**
 * A tenant related to a company, with the company's orgs in that tenant.
 *
 * @param <O> org type
 */
@Getter
@Setter
public class Relation<O> implements Serializable {
    private Long tenantId;
    private String tenantName;
    private String tenantCode;
    private Set<O> orgs;
}
