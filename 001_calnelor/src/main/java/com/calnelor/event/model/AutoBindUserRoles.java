/*
 * Holds one user id, a set of role ids and a persistence context of type C; Lombok supplies the
 * builder, both constructors and accessors.
 */
package com.calnelor.event.model;

import com.calnelor.context.AbstractPersistenceContext;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Set;

@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AutoBindUserRoles<C extends AbstractPersistenceContext> {
    private C persistenceUserContext;
    private Long userId;
    /**
     * Being a Set, each role id appears at most once.
     */
    private Set<Long> roleIds;
}
