/*
 * Gathers the saved users by id for one tenant and turns them into the API batch-create response;
 * entries go in through putUser and toBatchCreateResult hands the whole map over.
 */
package com.calnelor.business.user.context;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.User;

import io.geewit.core.jackson.view.View;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;

@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class SaveUserOutput {
    @JsonView(View.class)
    private long tenantId;

    @JsonView(View.class)
    private Map<Long, User> userResultMap;

    /**
     * The map must be set first by the two-arg constructor, the builder or the setter; after the
     * no-arg constructor it is null and this call throws NullPointerException.
     */
    public void putUser(final long userId, final User user) {
        this.userResultMap.put(userId, user);
    }

    public <U extends UserDto<O, R, A>,
            O extends OrgDto<O>,
            R extends RoleDto,
            A extends AccountDto>
    UserModel.Response.BatchCreateResult<U, O, R, A> toBatchCreateResult() {
        // The type parameters are fixed by the caller's target type; only tenantId and the map are
        // set on the result.
        return UserModel.Response.BatchCreateResult.<U, O, R, A>builder()
                .tenantId(tenantId)
                .userResultMap(userResultMap)
                .build();
    }

    public SaveUserOutput(final long tenantId, final Map<Long, User> userResultMap) {
        this.tenantId = tenantId;
        this.userResultMap = userResultMap;
    }
}
