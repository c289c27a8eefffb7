/*
 * Stand-in for the message service's SMS code API (outside code): texts a one-time code and checks
 * it later. Implemented locally by com.calnelor.feign.tenant.message.LocalMessageClient.
 */
package com.xforececlound.message.api;

import com.xforececlound.message.model.AuthCodeResp;
import com.xforececlound.message.model.SmsCodeReq;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

public interface SmsAuthCodeApi {

    AuthCodeResp sendAuthCode(String tenantId, SmsCodeReq request);

    SmsValidateResp validate(String tenantId, SmsValidateReq request);
}
