/*
 * Stand-in for the tenant message client SmsAuthCodeFeignClient (outside code): the SMS code client of the message
 * service. LocalMessageClient is the local implementation.
 */
package com.calnelor.feign.tenant.message;

import com.xforececlound.message.api.SmsAuthCodeApi;

public interface SmsAuthCodeFeignClient extends SmsAuthCodeApi, com.calnelor.api.tenant.outside.message.SmsAuthCodeApi {
}
