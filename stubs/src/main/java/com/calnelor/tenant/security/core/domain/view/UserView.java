/*
 * Stand-in for the shared sign-in library's user views (outside code): Jackson view of a user's
 * details.
 */
package com.calnelor.tenant.security.core.domain.view;

import io.geewit.core.jackson.view.View;

public interface UserView {

    interface UserInfo extends View.Info {
    }
}
