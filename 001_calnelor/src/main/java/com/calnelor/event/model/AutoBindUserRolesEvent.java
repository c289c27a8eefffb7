/*
 * Groups a set of user ids and a set of role ids with a persistence context whose concrete type
 * the caller picks, as a mutable holder.
 */
package com.calnelor.event.model;

import com.calnelor.context.AbstractPersistenceContext;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldNameConstants
public class AutoBindUserRolesEvent<C extends AbstractPersistenceContext> {
    @Setter
    @Getter
    private C context;
    @Setter
    @Getter
    private Set<Long> userIds;
    @Setter
    @Getter
    private Set<Long> roleIds;
}
