/*
 * Writes SystemLog rows that record an entity change: the entity's @Table name and @Id getter
 * value, batch and action fields copied from the SystemLogDTO, and a JSON content map built from
 * one or both entities. insertLog and insertLogBatch run doLog on the asyncThreadPoolExecutor, and
 * doLog catches and logs every exception, so a failed log row never reaches the caller.
 */
package com.calnelor.business.log.service;

import com.calnelor.dao.SystemLogDao;
import com.calnelor.domain.log.SystemLogDTO;
import com.calnelor.entity.SystemLog;
import com.calnelor.utils.EntityHelp;

import io.geewit.web.utils.JsonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LogService {
    private static final Logger log = LoggerFactory.getLogger(LogService.class);
    /**
     * log and logger are the same logger; getLogEntity uses logger because its local variable log
     * hides the static field.
     */
    private static final Logger logger = LoggerFactory.getLogger(LogService.class);
    private final SystemLogDao systemLogDao;

    /**
     * Instantiates a new Logging service.
     *
     * @param systemLogDao the system log dao
     */
    public LogService(SystemLogDao systemLogDao) {
        this.systemLogDao = systemLogDao;
    }

    private static <T> SystemLog getLogEntity(T doEntity) throws IllegalAccessException {
        SystemLog log = new SystemLog();
        log.setCreateTime(new Date());
        Class<?> doClass = doEntity.getClass();
        // The entity's runtime class must carry @Table; without it IllegalArgumentException is
        // thrown, which doLog catches.
        Table table = doClass.getAnnotation(Table.class);
        if (null == table)
            throw new IllegalArgumentException(doClass.getSimpleName() + "未有@Table注解");
        log.setTableName(table.name());
        try {
            // Only public methods are searched and only annotations on getters count, so an @Id
            // placed on a field leaves identityId unset; the first match ends the loop. An id that
            // is not a Long fails the cast with ClassCastException.
            for (Method method : doClass.getMethods()) {
                if (null != method.getAnnotation(Id.class) && method.getName().startsWith("get")) {
                    method.setAccessible(true);
                    log.setIdentityId((Long) method.invoke(doEntity));
                    break;
                }
            }
        } catch (InvocationTargetException e) {
            // A getter that throws is only logged, and the row is still returned without an
            // identity id.
            logger.error("build SystemLog error", e);
        }
        return log;
    }

    private void doInsertLog(SystemLog logEntity) {
        systemLogDao.saveAndFlush(logEntity);
    }

    /**
     * 记录批量修改日志
     *
     * @param doEntities 需要记录日志的实体
     * @param dto        日志对象
     */
    @org.springframework.scheduling.annotation.Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class)
    public void insertLogBatch(List<Pair<?, ?>> doEntities, SystemLogDTO dto) {
        // Each pair is (old, new); because doLog catches its own exceptions, one failing pair does
        // not stop the rest.
        doEntities.forEach(doEntity -> doLog(doEntity.getLeft(), doEntity.getRight(), dto));
    }


    /**
     * 一个实体：单记录修改异步日志记录
     *
     * @param oldEntity 原有记录
     * @param doEntity  新记录
     * @param dto       日志对象
     */
    @org.springframework.scheduling.annotation.Async("asyncThreadPoolExecutor")
    public <T> void insertLog(T oldEntity, T doEntity, SystemLogDTO dto) {
        // Unlike insertLogBatch, this method carries no @Transactional.
        doLog(oldEntity, doEntity, dto);
    }


    /**
     * 记录一个实体的日志修改记录
     *
     * @param oldEntity the old entity
     * @param doEntity  the do entity
     * @param dto       the dto
     * @param <T>       the type parameter
     */
    public <T> void doLog(T oldEntity, T doEntity, SystemLogDTO dto) {
        // Insert and delete read only one of the entities; update requires both.
        if (null == doEntity && null == oldEntity)
            return;

        try {
            // The new entity supplies the table name and id when present, otherwise the old one
            // does.
            SystemLog saveObj = getLogEntity(null != doEntity ? doEntity : oldEntity);
            saveObj.setBatchId(dto.getBatchId());
            saveObj.setBusinessType(dto.getBusinessType());
            saveObj.setActionCode(dto.getActionCode());
            saveObj.setRemark(dto.getRemark());
            Map<String, ?> contentMap = new HashMap<>();
            // A null action code throws NullPointerException here, which the catch logs; a code
            // with no matching case leaves the map empty.
            switch (dto.getActionCode()) {
                case D:
                    contentMap = BeanUtils.describe(oldEntity);
                    break;
                case I:
                    contentMap = BeanUtils.describe(doEntity);
                    break;
                case U:
                    // For U a missing side ends the method without writing any row, unlike D and
                    // I.
                    if (null == doEntity || null == oldEntity)
                        return;
                    contentMap = EntityHelp.compareObject(oldEntity, doEntity);
                    break;
            }
            // An empty map still writes a row, just with no content set.
            if (!contentMap.isEmpty()) {
                String json = JsonUtils.toJson(contentMap);
                saveObj.setContent(json);
            }
            doInsertLog(saveObj);
        } catch (Exception ex) {
            // Failures are only logged and never rethrown.
            logger.error("DB操作日志修改写入失败", ex);
        }
    }
}
