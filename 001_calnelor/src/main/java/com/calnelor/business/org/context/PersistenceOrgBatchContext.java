/*
 * Collects several per-organisation persistence contexts under one batch that shares the settings
 * inherited from AbstractPersistenceOrgContext. Each added context's exceptions are copied into
 * the batch's own exception list.
 */
package com.calnelor.business.org.context;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldNameConstants;
import lombok.experimental.SuperBuilder;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 批构件上下文
 *
 * @see PersistenceOrgContext
 **/
@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@AllArgsConstructor
@FieldNameConstants
public class PersistenceOrgBatchContext extends AbstractPersistenceOrgContext {
    /**
     * 实体
     */
    @Getter
    @JsonIgnore
    private List<PersistenceOrgContext> contexts;

    /**
     * Plain setter. It keeps the reference it is given, so addContext later appends to the
     * caller's list.
     */
    @JsonIgnore
    public void setContexts(List<PersistenceOrgContext> contexts) {
        this.contexts = contexts;
    }

    /**
     * A null context is ignored. Otherwise the context is appended, and any exceptions it already
     * holds are copied up to the batch.
     */
    public void addContext(PersistenceOrgContext context){
        if(null == context){
            return;
        }
        if(null == contexts){
            // On the first add, a new list is created holding just this context. Later calls
            // append to that list.
            this.contexts = Stream.of(context).collect(Collectors.toList());
        }else{
            this.contexts.add(context);
        }
        if(CollectionUtils.isNotEmpty(context.getExceptions())) {
            // All of the child's exceptions are joined into one comma-separated entry. For
            // example, ["a","b"] becomes "a,b", not two separate entries.
            this.addException(String.join(",", context.getExceptions()));
        }
    }

    /**
     * Prints only the inherited settings. The contexts list is left out, so a large batch does not
     * flood log output.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PersistenceOrgBatchContext")
                .append("{")
                .append("tenantId=").append(this.tenantId)
                .append(", parentId=").append(this.parentId)
                .append(", modules=").append(this.modules)
                .append(", isRoleOverwrite=").append(this.isRoleOverwrite)
                .append(", isUserOverwrite=").append(this.isUserOverwrite)
                .append(", isMergeCompany=").append(this.isMergeCompany)
                .append(", isOrgCascade=").append(this.isOrgCascade)
                .append(", withApplication=").append(this.withApplication)
                .append(", allowUseExistCompany=").append(this.allowUseExistCompany)
                .append(", allowChangeTenant=").append(this.allowChangeTenant)
                .append(", uniqueCompany=").append(this.uniqueCompany)
                .append(", isTenantAdminOverwrite=").append(this.isTenantAdminOverwrite)
                .append(", isOrgAdminOverwrite=").append(this.isOrgAdminOverwrite)
                .append(", orgAdminLimit=").append(this.orgAdminLimit)
                .append(", transactionCommitted=").append(this.transactionCommitted)
                .append(", preProcessed=").append(this.preProcessed)
                .append(", strict=").append(this.strict)
                .append(", isOverwrite=").append(this.isOverwrite)
                .append('}');
        return sb.toString();
    }
}
