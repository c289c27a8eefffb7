/*
 * Stand-in for the tenant message client EmailContentFeignClient (outside code): sends an e-mail
 * from a template. LocalMessageClient is the local implementation.
 */
package com.calnelor.feign.tenant.message;

import com.xforececlound.message.model.BaseStatus;
import com.xforececlound.message.model.EmailContentReq;

public interface EmailContentFeignClient {

    BaseStatus send(String tenantId, EmailContentReq request);
}
