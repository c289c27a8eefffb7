/*
 * Stand-in for the shared library's TenantFeignException (outside code): a call to another tenant
 * service failed.
 */
package com.calnelor.tenant.core.exception;

public class TenantFeignException extends CodeException {

    public TenantFeignException(String message) {
        super("UCTSCM0005", message, 500);
    }

    public TenantFeignException(String message, Throwable cause) {
        super("UCTSCM0005", message, 500, cause);
    }
}
