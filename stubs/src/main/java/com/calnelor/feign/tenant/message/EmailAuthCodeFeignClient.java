/*
 * Stand-in for the tenant message client EmailAuthCodeFeignClient (outside code): the e-mail code client of the message
 * service. LocalMessageClient is the local implementation.
 */
package com.calnelor.feign.tenant.message;

import com.xforececlound.message.api.EmailAuthCodeApi;

public interface EmailAuthCodeFeignClient extends EmailAuthCodeApi, com.calnelor.api.tenant.outside.message.EmailAuthCodeApi {
}
