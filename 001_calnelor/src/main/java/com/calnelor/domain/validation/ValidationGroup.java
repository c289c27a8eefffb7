package com.calnelor.domain.validation;

/**
 * Bean validation groups of the request models.
 */
public interface ValidationGroup {

    interface OnCreate {
    }

    interface OnUpdate {
    }

    interface OnCurrentTenantCreate {
    }
}
