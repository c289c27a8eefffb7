/*
 * Stand-in for the shared sign-in library's role views (outside code): Jackson view of a role's
 * details.
 */
package com.calnelor.tenant.security.core.domain.view;

import io.geewit.core.jackson.view.View;

public interface RoleView {

    interface RoleInfo extends View.Info {
    }
}
