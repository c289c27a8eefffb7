/*
 * Gathers the per-role persistence contexts of one batch under the role settings it inherits. Its
 * builder entry method is named of.
 */
package com.calnelor.business.role.context;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class PersistenceRoleBatchContext extends AbstractPersistenceRoleContext {
    @JsonIgnore
    private List<PersistenceRoleContext> contexts;

    /**
     * A null context is ignored. The first add creates the list, and later adds append to it. Each
     * added context's exceptions are folded into this batch as one comma-joined message, so "a"
     * and "b" become "a,b".
     */
    public void addContext(PersistenceRoleContext context){
        if(context == null){
            return;
        }

        // A list supplied through the builder, constructor or setter is appended to directly, so
        // it must support add.
        if(contexts == null){
            contexts = Stream.of(context).collect(Collectors.toList());
        }else{
            contexts.add(context);
        }

        if(CollectionUtils.isNotEmpty(context.getExceptions())){
            addException(String.join(",", context.getExceptions()));
        }
    }

}
