/*
 * Records an audit row for entity inserts, updates and deletes. The two @Async entry points run on
 * the named executor and hand each old/new pair to doLog. doLog builds a SystemLog from the
 * entity's @Table name and @Id getter, copies the DTO fields, serializes content according to the
 * action code, and saves it. Errors are logged rather than rethrown.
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

@Service
public class LogService {

    private static final Logger logger = LoggerFactory.getLogger(LogService.class);

    private final SystemLogDao systemLogDao;

    public LogService(SystemLogDao systemLogDao) {
        this.systemLogDao = systemLogDao;
    }

    private static <T> SystemLog getLogEntity(T doEntity) throws IllegalAccessException {

        SystemLog log = new SystemLog();
        log.setCreateTime(new Date());

        Class<?> doClass = doEntity.getClass();
        Table table = doClass.getAnnotation(Table.class);
        if (null == table) {
            throw new IllegalArgumentException(doClass.getSimpleName() + "未有@Table注解");
        }
        log.setTableName(table.name());

        try {
            for (Method method : doClass.getMethods()) {
                if (null != method.getAnnotation(Id.class) && method.getName().startsWith("get")) {
                    method.setAccessible(true);
                    // The id must be a Long. Any other type raises ClassCastException, which
                    // propagates to doLog's catch.
                    log.setIdentityId((Long)method.invoke(doEntity));
                    break;
                }
            }
        } catch (InvocationTargetException e) {
            // An exception thrown inside the getter is only logged, so the log is returned without
            // an identity id.
            logger.error("build SystemLog error", e);
        }

        return log;
    }

    private void doInsertLog(SystemLog logEntity) {
        // The flush pushes the row to the database at once instead of waiting for the transaction
        // to end.
        this.systemLogDao.saveAndFlush(logEntity);
    }

    /**
     * 批量add
     * @param doEntities
     */
    @Async("asyncThreadPoolExecutor")
    public void insertLogBatch(final List<Pair<?, ?>> doEntities, final SystemLogDTO dto) {
        // Each pair is (old, new). All entries share one DTO, so they get the same batch id.
        doEntities.forEach(doEntity -> { doLog(doEntity.getLeft(), doEntity.getRight(), dto); });
    }

    /**
     * 新增修改日志，异步
     * @param doEntity DO实体
     * @param <T>
     */
    @Async("asyncThreadPoolExecutor")
    public <T> void insertLog(T oldEntity, T doEntity, final SystemLogDTO dto) {
        doLog(oldEntity, doEntity, dto);
    }

    public <T> void doLog(T oldEntity, T doEntity, SystemLogDTO dto) {
        // Insert and delete read only one of the entities; update requires both.
        if (null == doEntity && null == oldEntity) {
            return;
        }
        try {
            // For a delete with doEntity null, the old entity supplies the table and id.
            SystemLog saveObj = getLogEntity(null != doEntity ? doEntity : oldEntity);
            saveObj.setBatchId(dto.getBatchId());
            saveObj.setBusinessType(dto.getBusinessType());
            saveObj.setActionCode(dto.getActionCode());
            saveObj.setRemark(dto.getRemark());

            Map contentMap = new HashMap();
            switch (dto.getActionCode()) {
                case D:
                    contentMap = BeanUtils.describe(oldEntity);
                    break;
                case I:
                    contentMap = BeanUtils.describe(doEntity);
                    break;
                case U:
                    // An update with either side null writes no log row at all.
                    if (null == doEntity || null == oldEntity) {
                        return;
                    }
                    contentMap = EntityHelp.compareObject(oldEntity, doEntity);
                    break;
                default:
                    break;
            }

            // An empty map, such as an update with no differences, still saves the row but without
            // content.
            if (!contentMap.isEmpty()) {
                String json = JsonUtils.toJson(contentMap);
                saveObj.setContent(json);
            }

            doInsertLog(saveObj);
        } catch (Exception ex) {
            logger.error("DB操作日志修改写入失败", ex);
        }
    }
}
