package com.calnelor.domain.resource.view;

import io.geewit.core.jackson.view.View;

/**
 * Jackson views of the service packages of a tenant.
 */
public interface TenantServicePackageView extends View {

    interface TenantServicePackageInfo extends TenantServicePackageView, View.Info {
    }
}
