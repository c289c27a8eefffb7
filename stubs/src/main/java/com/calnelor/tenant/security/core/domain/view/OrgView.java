/*
 * Stand-in for the shared sign-in library's org views (outside code): Jackson view of an org's
 * details.
 */
package com.calnelor.tenant.security.core.domain.view;

import io.geewit.core.jackson.view.View;

public interface OrgView {

    interface OrgInfo extends View.Info {
    }
}
