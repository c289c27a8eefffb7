package com.calnelor.api.tenant.outside.message;

import com.xforececlound.message.model.AuthCodeResp;
import com.xforececlound.message.model.SmsCodeReq;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

/**
 * Client of the message service's SMS auth codes: send a code, validate a code (tenant id as text).
 */
public interface SmsAuthCodeApi {

    AuthCodeResp sendAuthCode(String tenantId, SmsCodeReq request);

    SmsValidateResp validate(String tenantId, SmsValidateReq request);
}
