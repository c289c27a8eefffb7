package com.calnelor.api.tenant.outside.message;

import com.xforececlound.message.model.AuthCodeResp;
import com.xforececlound.message.model.EmailAuthCodeReq;
import com.xforececlound.message.model.EmailValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

/**
 * Client of the message service's e-mail auth codes: send a code, validate a code (tenant id as text).
 */
public interface EmailAuthCodeApi {

    AuthCodeResp sendAuthCode(String tenantId, EmailAuthCodeReq request);

    SmsValidateResp validate(String tenantId, EmailValidateReq request);
}
