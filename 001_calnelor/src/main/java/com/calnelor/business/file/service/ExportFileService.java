/*
 * Records an export job as an ExcelFileStore row and hands the work to the excelExportProcess
 * ExcelProcess on a background thread through a Guava AsyncEventBus. The bus is built in
 * afterPropertiesSet on the shared ImportExportThreadPool, so exports can only be posted after
 * Spring has initialised the bean. A new export saves the row and then posts a Context built from
 * the DTO, the query parameters and the current user. A rerun posts again from an existing DTO and
 * writes no row. Failures inside the listener reach only the logging exception handler and are
 * never returned to the caller.
 */
package com.calnelor.business.file.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelProcess;
import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.dao.ExcelFileStoreDao;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.web.utils.JsonUtils;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class ExportFileService implements InitializingBean, DisposableBean {
    public static final String ASYNC_EXCEL_EXPORT_PROCESS_EVENT_BUS = "AsyncExcelExportProcessEventBus";
    private static final Logger log = LoggerFactory.getLogger(ExportFileService.class);
    private final ExcelProcess excelProcess;
    private final ExcelFileStoreDao excelFileStoreDao;
    /**
     * Null until afterPropertiesSet runs. Every post goes through this one bus and its single
     * registered listener.
     */
    private AsyncEventBus asyncEventBus;

    public ExportFileService(@Qualifier("excelExportProcess") ExcelProcess excelProcess, ExcelFileStoreDao excelFileStoreDao) {
        this.excelProcess = excelProcess;
        this.excelFileStoreDao = excelFileStoreDao;
    }

    @Override
    public void destroy() throws Exception {

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        SubscriberExceptionHandler subscriberExceptionHandler = new ExportSubscriberExceptionHandlerImpl();
        // Events run on the executor from ImportExportThreadPool, not on the caller's thread. The
        // handler receives exceptions thrown by subscribers.
        asyncEventBus = new AsyncEventBus(ImportExportThreadPool.get(), subscriberExceptionHandler);
        asyncEventBus.register(new AsyncExcelProcessListener());
    }


    @Transactional(rollbackFor = Exception.class)
    public ExcelFileStore asyncExcelExport(Map<String, Object> params, BusinessType businessType) {
        // Both a null map and an empty map are rejected here, before any row is written or any
        // user is looked up.
        if (CollectionUtils.isEmpty(params)) {
            throw new IllegalArgumentException("导出查询条件不能为空，请重新输入！");
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // Only this overload reads the user from UserInfoHolder; the four-argument overload takes
        // the ids from its caller.
        return asyncExcelExport(params, businessType, authorizedUser.getId(), authorizedUser.getTenantId());
    }

    @Transactional(rollbackFor = Exception.class)
    public ExcelFileStore asyncExcelExport(Map<String, Object> params, BusinessType businessType, Long userId, Long tenantId) {
        ExcelFileDTO excelFileDTO = new ExcelFileDTO();
        excelFileDTO.setBusinessType(businessType.getName());
        excelFileDTO.setTenantId(tenantId);
        excelFileDTO.setUserId(userId);
        // An export row always starts with status 1, result state 0, zero counters and file type
        // 2. Unlike the import path, nothing later changes the status before the row is saved.
        excelFileDTO.setStatus(1);
        excelFileDTO.setResultState(0);
        excelFileDTO.setReadTime(0);
        excelFileDTO.setSuccessSize(0);
        excelFileDTO.setTotalSize(0);
        excelFileDTO.setExcelFileType(2);
        // The query parameters are stored as JSON on the row, which lets rerun rebuild the same
        // map later from getParams.
        excelFileDTO.setParams(JsonUtils.toJson(params));
        excelFileDTO.setCreateTime(new Date());
        // create copies the saved entity back into excelFileDTO, so the Context posted next
        // carries the row's saved values, its id included.
        ExcelFileStore excelFileStore = create(excelFileDTO);
        asyncExcelProcess(params, excelFileDTO, businessType);
        return excelFileStore;
    }


    @Transactional(rollbackFor = Exception.class)
    public ExcelFileStore create(ExcelFileDTO excelFileDTO) {
        ExcelFileStore excelFileStore = new ExcelFileStore();
        // Passing ImportFileService.ID keeps the DTO's "id" out of the copy into the new entity,
        // the same rule the import path follows.
        BeanUtils.copyProperties(excelFileDTO, excelFileStore, ImportFileService.ID);
        excelFileStoreDao.saveAndFlush(excelFileStore);
        // The reverse copy fills the caller's DTO with the values the entity holds after
        // saveAndFlush.
        BeanUtils.copyProperties(excelFileStore, excelFileDTO);
        return excelFileStore;
    }


    @Transactional(rollbackFor = Exception.class)
    public ExcelFileDTO rerun(ExcelFileDTO excelFileDTO) {
        // A rerun needs the JSON parameters saved on the original row. A blank string, null
        // included, is rejected before anything is posted.
        if (StringUtils.isBlank(excelFileDTO.getParams())) {
            throw new IllegalArgumentException("查询参数不能为空!");
        }
        // The DTO is flagged as a rerun before it travels in the Context, so the process can tell
        // a rerun from a first run.
        excelFileDTO.setRerun(true);
        Map<String, Object> params = JsonUtils.fromJson(excelFileDTO.getParams(), new TypeReference<Map<String, Object>>() {
        });
        BusinessType businessType;
        try {
            // The stored name has to match an ExcelConfigBusinessType constant exactly, because it
            // is neither trimmed nor upper-cased here. Any exception from the lookup becomes the
            // same IllegalArgumentException.
            businessType = ExcelConfigBusinessType.valueOf(excelFileDTO.getBusinessType());
        } catch (Exception e) {
            throw new IllegalArgumentException("业务类型不正确，请重新上传");
        }
        log.info("params:{},businessType:{}", params, businessType);
        // No new ExcelFileStore row is written; the job is posted again for the existing record,
        // and the same DTO is returned.
        asyncExcelProcess(params, excelFileDTO, businessType);
        return excelFileDTO;
    }


    private void asyncExcelProcess(Map<String, Object> params, ExcelFileDTO excelFileDTO, BusinessType importBusinessType) {
        log.info("importBusinessType:{},importFileDTO:{}", JSON.toJSONString(importBusinessType), excelFileDTO);
        // The user comes from UserInfoHolder here on the calling thread and travels inside the
        // Context to the pool thread that runs the listener.
        Context context = Context
                .builder()
                .businessType(importBusinessType)
                .fileDTO(excelFileDTO)
                .sourceFilePath(excelFileDTO.getSourceFilePath())
                .params(params)
                .authorizedUser(UserInfoHolder.get())
                .build();
        try {
            // post only dispatches the event. An error during the export itself goes to the
            // exception handler, not to this catch block.
            asyncEventBus.post(context);
        } catch (Exception e) {
            // Errors raised while handing the task to the executor surface here and become an
            // IllegalArgumentException. Inside the @Transactional callers this rolls back the row
            // that was just saved.
            log.error("asyncExcelProcess:" + e.getMessage(), e);
            throw new IllegalArgumentException("导入数据失败，当前服务器繁忙，请稍后重试");
        }
    }


    /**
     * 日志打印异常监听器
     */
    protected class ExportSubscriberExceptionHandlerImpl implements SubscriberExceptionHandler {

        @Override
        public void handleException(Throwable exception, SubscriberExceptionContext context) {
            // Nothing is rethrown, so a failed export leaves only these log entries and whatever
            // state the process wrote itself.
            log.error(exception.getMessage(), exception);
            // The SubscriberExceptionContext is serialised with fastjson, so the log shows which
            // event and subscriber failed.
            log.error("context:{}", JSON.toJSONString(context));
        }
    }


    /**
     * 文件后台处理监听器
     */
    protected class AsyncExcelProcessListener {
        @Subscribe
        public void doProcess(Context context) {
            // Runs on a pool thread for each posted Context.
            excelProcess.process(context);
        }
    }

}
