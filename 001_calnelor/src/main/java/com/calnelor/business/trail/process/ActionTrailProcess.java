/*
 * Turns a persisted entity change into an audit event and posts it to a remote action-trail
 * service. call runs on the named async executor and skips any entity class without a declared
 * Trail annotation. It builds a TableEntity from the table name, the id and one ColumnEntity per
 * recorded non-collection property, then passes it to action. action adds request context from MDC
 * and the current user, serializes the TableEntity as the event body, and saveAction sends it.
 * Each stage catches and logs its own exceptions instead of rethrowing them.
 */
package com.calnelor.business.trail.process;

import com.google.common.collect.Lists;
import com.calnelor.Trail;
import com.calnelor.business.trail.dto.ColumnEntity;
import com.calnelor.business.trail.dto.TableEntity;
import com.calnelor.client.ActionTrailClient;
import com.calnelor.client.vo.MetricEvent;
import com.calnelor.client.vo.Response;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.web.utils.JsonUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Table;

import org.hibernate.type.BagType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class ActionTrailProcess {

    private static final Logger log = LoggerFactory.getLogger(ActionTrailProcess.class);

    private final ActionTrailClient actionTrailClient;

    /**
     * Defaults to true; when false, action returns before anything is sent, although call still
     * builds the column list.
     */
    @Value("${app.isPaas:true}")
    private boolean isPaas;

    @Value("${spring.application.name:}")
    public String serviceName;


    public ActionTrailProcess(ActionTrailClient actionTrailClient) {
        this.actionTrailClient = actionTrailClient;
    }


    /**
     * state, oldState, propertyNames and types are index-aligned per property; oldState may be
     * null, and each old value is then taken as null.
     */
    @Async("threadPoolTaskExecutor")
    public void call(RevisionMetadata.RevisionType revisionType, Object entity, Serializable id, Object[] state, Object[] oldState, String[] propertyNames, Type[] types){

        try {
            Trail trail = entity.getClass().getDeclaredAnnotation(Trail.class);
            if (null == trail) return;
            Table table = entity.getClass().getDeclaredAnnotation(Table.class);
            TableEntity tableEntity = new TableEntity();
            tableEntity.setKey(id.toString());
            tableEntity.setTableName(table.name());
            for (int i = 0; i < propertyNames.length; i++){
                Type type = types[i];
                // BagType properties (collection mappings) are never recorded, whatever the
                // revision type.
                if(!(type instanceof BagType)){
                    Object old = null == oldState ? null : oldState[i];
                    ColumnEntity columnEntity = buildColumn(revisionType, state[i], old, propertyNames[i], type);
                    if(null != columnEntity) tableEntity.getColumnEntityList().add(columnEntity);
                }
            }

            action(revisionType, entity, tableEntity);
        }
        catch (Exception ex){
            log.error("build trail info error", ex);
        }
    }

    /**
     * Returns null when nothing should be recorded: an INSERT with a null value, an UPDATE whose
     * old and new values are equal, or any other revision type such as DELETE. For example, an
     * UPDATE from "a" to "b" gives old "a" and new "b", while null to null gives null.
     */
    private ColumnEntity buildColumn(RevisionMetadata.RevisionType revisionType, Object state, Object oldState, String propertyName, Type type){

        ColumnEntity columnEntity = null;

        if(RevisionMetadata.RevisionType.INSERT.equals(revisionType)){
            if( null != state){
                columnEntity = new ColumnEntity();
                columnEntity.setColumnName(propertyName);
                columnEntity.setType(type.getName());
                columnEntity.setNewValue(state);
            }
        }

        if(RevisionMetadata.RevisionType.UPDATE.equals(revisionType)){
            if(!equalsObject(oldState, state)){
                columnEntity = new ColumnEntity();
                columnEntity.setColumnName(propertyName);
                columnEntity.setType(type.getName());
                columnEntity.setNewValue(state);
                columnEntity.setOldValue(oldState);
            }
        }
        return columnEntity;

    }

    /**
     * Request details come from MDC keys on the executing thread; any missing key leaves that
     * event field null.
     */
    private <T> void action(RevisionMetadata.RevisionType type, T event, TableEntity tableEntity) {
        if (!isPaas) return;
        try{
            // Taken from the entity's tenant_id getter; 0 when no such getter exists or reading it
            // fails.
            Long tenantId =  getTenant(event);
            String traceId = MDC.get("traceId");
            String url = MDC.get("url");
            String ip = MDC.get("ip");
            String method = MDC.get("method");
            String path = MDC.get("path");
            String resources = MDC.get("resources");
            IAuthorizedUser iAuthorizedUser = UserInfoHolder.get();
            // The MDC traceId becomes the event id, and the saveAction response log shows it
            // again.
            MetricEvent metricEvent = new MetricEvent.Builder()
                    .eventId(traceId)
                    .tenantId(tenantId)
                    .userInfo(iAuthorizedUser)
                    .eventType(type.name())
                    .build();
            // The serialized TableEntity, not the entity itself, is what the service receives as
            // the request body.
            String body = JsonUtils.toJson(tableEntity);
            metricEvent.setRequestBody(body);
            metricEvent.setHost(ip);
            metricEvent.setHttpMethod(method);
            metricEvent.setUri(url);
            metricEvent.setPath(path);
            metricEvent.setServiceName(serviceName);
            metricEvent.setResourceCode(resources);
            saveAction(metricEvent);
        }
        catch (Exception ex){
            log.error("actionTrailListenerEvent error", ex);
        }
    }

    private void saveAction(MetricEvent metricEvent){
        try {
            log.debug("saveAction request body:{}", JsonUtils.toJson(metricEvent));
            // The client API takes a list, so each change is sent as a one-element batch.
            List<MetricEvent> list = Lists.newArrayList(metricEvent);
            Response response = actionTrailClient.saveAction(list);
            log.debug("saveAction response,traceId:{},body:{}", metricEvent.getEventId(), JsonUtils.toJson(response));
        }catch (Exception ex){
            log.error("SaveAction error", ex);
        }
    }

    /**
     * Scans public methods, inherited ones included, and returns the value of the first method
     * whose name starts with "get" and whose Column name is exactly "tenant_id". A non-Long return
     * value throws ClassCastException, which is logged, and 0 is returned; a null from the getter
     * is returned as null.
     */
    private Long getTenant(Object obj){
        Long tenantId = 0L;
        Class<?> clazz = obj.getClass();
        try{
            for(Method method : clazz.getMethods()){
                Column column = method.getAnnotation(Column.class);
                if(null != column && "tenant_id".equals(column.name()) &&  method.getName().startsWith("get")){
                    method.setAccessible(true);
                    tenantId =  (Long) method.invoke(obj);
                   return tenantId;
                }
            }
        }
        catch (Exception ex){
            log.error("actionTrailListenerEvent error getTenant", ex);
        }
        return tenantId;
    }

    /**
     * Null-safe equality: two nulls are equal, exactly one null is unequal, otherwise it defers to
     * o1.equals(o2).
     */
    private boolean equalsObject(Object o1, Object o2){

        if(o1 == null && o2 != null) return false;

        if(o2 == null && o1 != null) return false;

        if(o1 == null && o2 == null) return true;

        return o1.equals(o2);

    }
}
