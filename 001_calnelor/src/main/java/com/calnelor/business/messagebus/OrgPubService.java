/*
 * Declares sending of an OrgStruct message under a caller-given code.
 */
package com.calnelor.business.messagebus;

import com.calnelor.entity.OrgStruct;

public interface OrgPubService {

    void sendOrgMsg(String code, OrgStruct orgStruct);
}
