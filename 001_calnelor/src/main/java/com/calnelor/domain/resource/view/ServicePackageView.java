package com.calnelor.domain.resource.view;

import io.geewit.core.jackson.view.View;

/**
 * Jackson views of service packages.
 */
public interface ServicePackageView extends View {

    interface ServicePackageInfo extends ServicePackageView, View.Info {
    }
}
