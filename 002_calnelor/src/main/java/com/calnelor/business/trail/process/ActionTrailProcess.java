/*
 * Turns one entity change into an action-trail message and sends it through the shared trail
 * client, asynchronously. The entry method first stops when the trail switch is off or the current
 * account is excluded. It then walks the property name, type, old state and new state arrays in
 * step by index, keeping only non-association properties as name and value pairs. The entity is
 * serialized to JSON as the message detail and handed to the sender. Errors are logged and never
 * reach the caller.
 */
package com.calnelor.business.trail.process;

import com.calnelor.action.trail.core.domain.OperationMessage;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.client.TrailClient;
import com.calnelor.business.trail.vo.TrailEntity;
import com.calnelor.business.trail.vo.TrailProperty;
import com.calnelor.config.ActionTrailConfig;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.web.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.CollectionUtils;

public class ActionTrailProcess {
    private static final Logger log = LoggerFactory.getLogger(ActionTrailProcess.class);
    private final ActionTrailConfig actionTrailConfig;

    public ActionTrailProcess(ActionTrailConfig actionTrailConfig) {
        this.actionTrailConfig = actionTrailConfig;
    }

    /**
     * Runs on the named executor when called through the Spring proxy, so the caller does not
     * wait; the type array must be at least as long as the property names, which drive the loop.
     */
    @Async("asyncThreadPoolExecutor")
    public void call(
            IAuthorizedUser iAuthorizedUser, String clientId, TrailInfo trailInfo,
            RevisionMetadata.RevisionType revisionType, String entityName,
            String id, Object[] stateArr, Object[] oldState, String[] propertyNames, Type[] types) {
        // 如果关闭直接返回
        if (null == actionTrailConfig.getEnable() || !actionTrailConfig.getEnable()) {
            return;
        }
        // Null entries in the exclude list are ignored, and a user without an account id is always
        // recorded.
        if (null != iAuthorizedUser && null != iAuthorizedUser.getAccountId()
                && !CollectionUtils.isEmpty(actionTrailConfig.getExcludeAccountId())
                && actionTrailConfig.getExcludeAccountId().stream().filter(Objects::nonNull)
                .anyMatch(accountId -> accountId.equals(iAuthorizedUser.getAccountId()))) {
            // 如果配置中指定用户，则不记录
            return;
        }
        // build info
        TrailEntity trailEntity = new TrailEntity();
        // Any failure while building, such as a short type array or a null revision type reaching
        // the switch, is logged below and nothing is sent.
        try {
            trailEntity.setId(id);
            trailEntity.setEntityName(entityName);
            trailEntity.setRevisionType(revisionType);
            List<TrailProperty> trailProperties = new ArrayList<>();
            Object old;
            Object state;
            for (int i = 0; i < propertyNames.length; i++) {
                Type type = types[i];
                // 关联属性不记录
                if (type instanceof CollectionType || type instanceof EntityType) {
                    continue;
                }
                // A null state array gives null for each of its values instead of failing.
                old = null == oldState ? null : oldState[i];
                state = null == stateArr ? null : stateArr[i];
                String propertyName = propertyNames[i];
                TrailProperty property = null;
                // Argument order per case: delete stores (name, null, state), insert stores (name,
                // state, null), and any other revision type adds nothing.
                switch (revisionType) {
                    case DELETE:
                        property = new TrailProperty(propertyName, null, state);
                        break;
                    case INSERT:
                        property = new TrailProperty(propertyName, state, null);
                        break;
                    case UPDATE:
                        // An update records every non-association property: old 3 and new 5 give
                        // (name, 5, 3), while old "a" and new "a" give (name, null, "a").
                        if (!equalsObject(old, state)) {
                            property = new TrailProperty(propertyName, state, old);
                        } else {
                            property = new TrailProperty(propertyName, null, state);
                        }
                        break;
                    default:
                        break;
                }
                if (null != property) {
                    trailProperties.add(property);
                }
            }
            // The list is empty only when every property is an association or the revision type
            // has no case, so such changes are logged and not sent.
            if (trailProperties.isEmpty()) {
                log.warn("没有实际数据变更，请关注!{}", JsonUtils.toJson(trailEntity));
                return;
            }
            trailEntity.setProperties(trailProperties);
        } catch (Exception e) {
            // 打印异常日志其他不处理即可
            log.error("build trail info error", e);
            return;
        }

        // 待保存的对象
        String body = JsonUtils.toJson(trailEntity);
        // The message type is the revision name, e.g. "UPDATE", and its detail is the whole entity
        // JSON including every recorded property.
        OperationMessage operationMessage = OperationMessage.builder()
                .objectId(id)
                .objectOperation(entityName)
                .objectOperationDetail(body)
                .objectType(revisionType.name())
                .build();

        saveAction(iAuthorizedUser, clientId, trailInfo, operationMessage);
    }


    /**
     * The client is fetched on each send, and a failure to send is logged and dropped so the async
     * task ends normally.
     */
    private void saveAction(IAuthorizedUser iAuthorizedUser, String clientId, TrailInfo trailInfo, OperationMessage operationMessage) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("saveAction-request-operationMessage:{}", operationMessage);
            }
            TrailClient trailClient = TrailClient.getInstance();
            trailClient.send(trailInfo, operationMessage);
        } catch (Exception e) {
            log.error("SaveAction error", e);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, one null is unequal, otherwise the first value's
     * equals decides.
     */
    private boolean equalsObject(Object o1, Object o2) {
        if (o1 == null && o2 != null) {
            return false;
        }
        if (o2 == null && o1 != null) {
            return false;
        }
        if (o1 == null) {
            return true;
        }

        return o1.equals(o2);
    }
}
