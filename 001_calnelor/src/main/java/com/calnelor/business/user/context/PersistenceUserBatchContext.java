/*
 * Groups the per-user PersistenceUserContext entries of one batch save under the shared settings
 * inherited from AbstractPersistenceUserContext. Each added context's exception messages are
 * copied into the batch's own exceptions through the inherited addException, so the batch reports
 * every failure. Lombok supplies accessors, both constructors and a builder started with of().
 */
package com.calnelor.business.user.context;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 用户批量保持上下文
 */
@Getter
@Setter
@SuperBuilder(builderMethodName = "of")
@NoArgsConstructor
@AllArgsConstructor
public class PersistenceUserBatchContext extends AbstractPersistenceUserContext {

    /**
     * Kept out of JSON output. It is null until the first addContext call unless set directly.
     */
    @JsonIgnore
    private List<PersistenceUserContext> contexts;

    /**
     * A null context is ignored. The first call creates the list, and later calls append to it, so
     * a list supplied through the setter or the builder must accept additions. Each context's
     * messages are joined into one batch entry; for example ["a","b"] becomes "a,b".
     */
    public void addContext(PersistenceUserContext context) {
        if(context == null) {
            return;
        }
        if(contexts == null) {
            contexts = Stream.of(context).collect(Collectors.toList());
        } else {
            contexts.add(context);
        }

        if(CollectionUtils.isNotEmpty(context.getExceptions())) {
            addException(String.join(",", context.getExceptions()));
        }
    }

    /**
     * Lists only the inherited settings and flags; contexts is left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PersistenceUserBatchContext{");
        sb.append("tenantId=").append(tenantId);
        sb.append(", modules=").append(modules);
        sb.append(", isRoleOverwrite=").append(isRoleOverwrite);
        sb.append(", isOrgOverwrite=").append(isOrgOverwrite);
        sb.append(", isTagOverwrite=").append(isTagOverwrite);
        sb.append(", isAppOverwrite=").append(isAppOverwrite);
        sb.append(", isMergeAccount=").append(isMergeAccount);
        sb.append(", isTenantAdminOverwrite=").append(isTenantAdminOverwrite);
        sb.append(", isOrgCascade=").append(isOrgCascade);
        sb.append(", enableSendMsg=").append(enableSendMsg);
        sb.append(", isRandomPassword=").append(isRandomPassword);
        sb.append(", changePasswordFlag=").append(changePasswordFlag);
        sb.append(", allowChangeTenant=").append(allowChangeTenant);
        sb.append(", allowChangeAccount=").append(allowChangeAccount);
        sb.append(", returnNow=").append(returnNow);
        sb.append(", transactionCommitted=").append(transactionCommitted);
        sb.append(", preProcessed=").append(preProcessed);
        sb.append(", strict=").append(strict);
        sb.append(", isOverwrite=").append(isOverwrite);
        sb.append('}');
        return sb.toString();
    }
}
