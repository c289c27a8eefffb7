/*
 * Stand-in for the tenant message client SmsMessageFeignClient (outside code): sends a text message
 * from a template. LocalMessageClient is the local implementation.
 */
package com.calnelor.feign.tenant.message;

import com.xforececlound.message.model.BaseStatus;
import com.xforececlound.message.model.SmsMessageReq;

public interface SmsMessageFeignClient {

    BaseStatus send(String tenantId, SmsMessageReq request);
}
