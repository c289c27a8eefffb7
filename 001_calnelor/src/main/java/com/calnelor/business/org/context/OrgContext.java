/*
 * Gives access to the organisation a context works on, as an id and as an OrgStruct.
 */
package com.calnelor.business.org.context;

import com.calnelor.entity.OrgStruct;

/**
 * 需要处理企业的上下文
 */
public interface OrgContext {

    Long getOrgId();

    OrgStruct getOrg();
}
