/*
 * Stand-in for the message service's e-mail code API (outside code): e-mails a one-time code and
 * checks it later. Implemented locally by com.calnelor.feign.tenant.message.LocalMessageClient.
 */
package com.xforececlound.message.api;

import com.xforececlound.message.model.AuthCodeResp;
import com.xforececlound.message.model.EmailAuthCodeReq;
import com.xforececlound.message.model.EmailValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

public interface EmailAuthCodeApi {

    AuthCodeResp sendAuthCode(String tenantId, EmailAuthCodeReq request);

    SmsValidateResp validate(String tenantId, EmailValidateReq request);
}
