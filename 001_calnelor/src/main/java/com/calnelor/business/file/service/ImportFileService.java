/*
 * Checks an uploaded Excel workbook, copies it to a local path, uploads it to the file server and
 * records an import row. It then posts a Context to a Guava AsyncEventBus, whose listener runs the
 * excelImportProcess ExcelProcess on a private pool. afterPropertiesSet creates that pool and bus,
 * and destroy shuts the pool down. Calls narrow step by step. createAndSaveFile resolves the
 * business type name. create with a file validates and uploads it. create with a DTO saves the row
 * with status 2 and posts the job. rerun posts an existing DTO again without writing a row. Before
 * posting, the import path decodes the parameter JSON and attaches the sheet header map from
 * ExcelReaderUtils.
 */
package com.calnelor.business.file.service;

import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelFile;
import com.calnelor.business.excel.ExcelProcess;
import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.ExcelReaderUtils;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.config.ThreadPoolConfig;
import com.calnelor.dao.ExcelFileStoreDao;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.utils.FileUtils;
import com.calnelor.utils.filetransfer.FileTransferUtilsService;

import io.geewit.web.utils.JsonUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 上传文件
 */
@Service
public class ImportFileService implements InitializingBean, DisposableBean {
    /**
     * Property name left out when the DTO is copied into a new entity, here and in
     * ExportFileService.create.
     */
    public static final String ID = "id";
    public static final String FILE_SIZE_M = "M";
    private static final Logger log = LoggerFactory.getLogger(ImportFileService.class);
    private final ExcelFileStoreDao excelFileStoreDao;
    private final ExcelProcess excelImportProcess;
    private final FileTransferUtilsService fileTransferUtilsService;
    /**
     * Upload size limit, read from excel.import.file.size with a default of 20, and passed to
     * FileUtils.checkFileSize with the unit "M".
     */
    @Value("${excel.import.file.size:20}")
    private Integer excelFileSize;
    private AsyncEventBus asyncEventBus;
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Longest original file name accepted, counted in Java chars by StringUtils.length.
     */
    public static final int MAX_NAME_LENGTH = 512;

    public ImportFileService(ExcelFileStoreDao excelFileStoreDao, @Qualifier("excelImportProcess") ExcelProcess excelImportProcess, FileTransferUtilsService fileTransferUtilsService) {
        this.excelFileStoreDao = excelFileStoreDao;
        this.excelImportProcess = excelImportProcess;
        this.fileTransferUtilsService = fileTransferUtilsService;
    }


    @Override
    public void destroy() throws Exception {
        // Shutdown lets queued imports finish but accepts no new tasks. A post after this point
        // fails at the executor.
        threadPoolExecutor.shutdown();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The pool belongs to this service alone, unlike the shared pool used for exports.
        threadPoolExecutor = ThreadPoolConfig.config().name("excel-import-pool-").build();
        SubscriberExceptionHandler subscriberExceptionHandler = new SubscriberExceptionHandlerImpl();
        asyncEventBus = new AsyncEventBus(threadPoolExecutor, subscriberExceptionHandler);
        asyncEventBus.register(new AsyncExcelProcessListener());
    }


    protected BusinessType isBusinessType(String businessType) {
        // Trims and upper-cases the name, so " order " becomes "ORDER". A null or all-blank name
        // becomes "" and is rejected before the lookup.
        businessType = StringUtils.trimToEmpty(businessType).toUpperCase();
        if (StringUtils.isEmpty(businessType)) {
            throw new IllegalArgumentException("您本次文件上传失败，请重新上传");
        }
        try {
            // Any lookup failure, such as an unknown name, is reported as the same
            // IllegalArgumentException.
            BusinessType importBusinessType = ExcelConfigBusinessType.valueOf(businessType);
            return importBusinessType;
        } catch (Exception e) {
            throw new IllegalArgumentException("业务类型不正确，请重新上传");
        }
    }

    /**
     * The parameters run tenantId then userId, while upload takes userId then tenantId, so keep
     * the order straight when editing either call.
     */
    protected Long uploadToFileServer(MultipartFile file, String sourceFilePath, Long tenantId,Long userId) {
        // try-with-resources closes both streams on success and on failure.
        try (InputStream inputStream = file.getInputStream();
             FileOutputStream fileOutputStream = new FileOutputStream(sourceFilePath)) {
            log.info("sourceFilePath:{}", sourceFilePath);
            IOUtils.copy(inputStream, fileOutputStream);
            // The upload runs only after the whole multipart stream has been copied to
            // sourceFilePath. The returned id becomes the DTO's sourceFileId.
            return fileTransferUtilsService.upload(sourceFilePath,userId,tenantId);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new IllegalArgumentException("您本次文件上传失败，请重新上传");
        }
    }

    private Boolean checkExcelFile(MultipartFile file) {
        // Checks run in a fixed order: null file, name length, extension, size, then content
        // signature. The first check that fails decides the message.
        if (null != file) {
            String filenName = file.getOriginalFilename();
            // A null file name has length 0, so it passes this check but fails the extension check
            // below.
            if (StringUtils.length(filenName) > MAX_NAME_LENGTH) {
                throw new IllegalArgumentException("文件名长度须在" + MAX_NAME_LENGTH + "字符之内");
            }
            // StringUtils.endsWith compares case-sensitively, so "data.xlsx" passes while
            // "DATA.XLSX" is rejected.
            if (!StringUtils.endsWith(filenName, ExcelTypeEnum.XLS.getValue()) && !StringUtils.endsWith(filenName, ExcelTypeEnum.XLSX.getValue())) {
                throw new IllegalArgumentException("您上传的文件类型错误，请重新下载模板文件");
            }
            // Runs only after the name checks and before the file content is opened.
            boolean sizeFlag = FileUtils.checkFileSize(file.getSize(), excelFileSize, "M");
            if (!sizeFlag) {
                log.warn("用户上Excel文件在于20M");
                throw new IllegalArgumentException("上传的Excel文件不得大于20M");
            }
            // Because only an OOXML signature passes, a .xls file whose content is an older binary
            // workbook is rejected here even though its extension was accepted.
            if (!isExcelFile(file)) {
                log.warn("用户上传的非2007版的Excel文件");
                throw new IllegalArgumentException("您上传的文件类型错误，请重新下载模板文件");
            }
        } else {
            log.error("上传文件不存在");
            throw new IllegalArgumentException("您本次上传的数据为空，请确定后重新上传");
        }
        return true;
    }

    private Boolean isExcelFile(MultipartFile file) {
        Boolean result = false;
        try (InputStream is = file.getInputStream()) {
            // prepareToCheckMagic wraps the stream so POI can read the leading bytes. A fresh
            // stream is opened for this and closed straight after.
            FileMagic fileMagic = FileMagic.valueOf(FileMagic.prepareToCheckMagic(is));
            // Any other detected type leaves result false, and the caller treats that as a wrong
            // file type.
            if (Objects.equals(fileMagic, FileMagic.OOXML)) {
                result = true;
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new IllegalArgumentException("您上传的文件类型错误，请重新下载模板文件");
        }
        return result;
    }

    @Transactional(rollbackFor = Exception.class)
    public ExcelFileStore createAndSaveFile(MultipartFile file, String businessType, Long userId, Long tenantId) {
        return createAndSaveFile(file, businessType, userId, tenantId, null);
    }

    @Transactional(rollbackFor = Exception.class)
    public ExcelFileStore createAndSaveFile(MultipartFile file, String businessType, Long userId, Long tenantId, Object params) {
        // isBusinessType trims and upper-cases again, which changes nothing for a value already
        // normalised here.
        businessType = StringUtils.trimToEmpty(businessType).toUpperCase();
        log.info("businessType:{}", businessType);
        BusinessType importBusinessType = isBusinessType(businessType);
        return create(file, importBusinessType, userId, tenantId, params);
    }

    @Transactional(rollbackFor = Exception.class)
    public ExcelFileStore create(MultipartFile file, BusinessType businessType, Long userId, Long tenantId) {
        return create(file, businessType, userId, tenantId, null);
    }

    @Transactional(rollbackFor = Exception.class)
    public ExcelFileStore create(MultipartFile file, BusinessType businessType, Long userId, Long tenantId, Object params) {
        // Validation comes before path creation and upload, so a rejected file is never written
        // locally or sent to the file server.
        this.checkExcelFile(file);
        String sourceFilePath = ExcelFile.createExcelFilePath();
        Long sourceFileId = uploadToFileServer(file, sourceFilePath, tenantId, userId);
        log.info("fileName:{},sourceFileId:{}", file.getOriginalFilename(), sourceFileId);
        ExcelFileDTO excelFileDTO = new ExcelFileDTO();
        excelFileDTO.setBusinessType(businessType.getName());
        excelFileDTO.setTenantId(tenantId);
        excelFileDTO.setUserId(userId);
        excelFileDTO.setSourceFileId(sourceFileId);
        excelFileDTO.setSourceFilePath(sourceFilePath);
        excelFileDTO.setSourceFileName(file.getOriginalFilename());
        excelFileDTO.setStatus(1);
        excelFileDTO.setResultState(0);
        excelFileDTO.setReadTime(0);
        excelFileDTO.setExcelFileType(1);
        excelFileDTO.setCreateTime(new Date());
        // Without params the DTO's params stay unset, and asyncExcelProcess then falls back to an
        // empty map.
        if (null != params) {
            excelFileDTO.setParams(JsonUtils.toJson(params));
        }
        // The batch size comes from the business type and is stored with the row.
        excelFileDTO.setBatchSize(businessType.batchSize());
        return create(excelFileDTO, businessType);
    }

    @Transactional(rollbackFor = Exception.class)
    public ExcelFileStore create(ExcelFileDTO excelFileDTO, BusinessType importBusinessType) {
        ExcelFileStore excelFileStore = new ExcelFileStore();
        BeanUtils.copyProperties(excelFileDTO, excelFileStore, ImportFileService.ID);
        // The entity's status is forced to 2, overriding the 1 set on the DTO by the file path.
        excelFileStore.setStatus(2);
        excelFileStoreDao.saveAndFlush(excelFileStore);
        // The copy back gives the DTO the saved entity's values, so the posted DTO has the row's
        // id and status 2.
        BeanUtils.copyProperties(excelFileStore, excelFileDTO);
        // The row is flushed before the post, so the job is handed off only after the insert
        // succeeded in this transaction.
        asyncExcelProcess(excelFileDTO, importBusinessType);
        return excelFileStore;
    }

    private void asyncExcelProcess(ExcelFileDTO excelFileDTO, BusinessType businessType) {
        // The guard skips the two fastjson serialisations when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("importBusinessType:{},importFileDTO:{}", JSON.toJSONString(businessType), JSON.toJSONString(excelFileDTO));
        }
        // Collections.emptyMap is immutable, so the process must not add entries to params when
        // the DTO has none.
        Map<String, Object> params = Collections.emptyMap();
        if (StringUtils.isNotBlank(excelFileDTO.getParams())) {
            params = JsonUtils.fromJson(excelFileDTO.getParams(), new TypeReference<Map<String, Object>>() {
            });
        }
        // The sheet header map for this business type is sent with each Context.
        Map<String, Integer> headerMap = ExcelReaderUtils.getHeaderNum(businessType);
        Context context = Context.builder()
                .businessType(businessType)
                .fileDTO(excelFileDTO)
                .sourceFilePath(excelFileDTO.getSourceFilePath())
                .authorizedUser(UserInfoHolder.get())
                .params(params)
                .sheetHeaderMap(headerMap)
                .build();
        try {
            asyncEventBus.post(context);
        } catch (Exception e) {
            log.error("asyncExcelProcess:" + e.getMessage(), e);
            // A failed hand-off becomes an IllegalArgumentException, which rolls back the
            // transaction of a calling create.
            throw new IllegalArgumentException("导入数据失败，当前服务器繁忙，请稍后重试");
        }
    }

    public void rerun(ExcelFileDTO excelFileDTO) {
        BusinessType businessType = null;
        try {
            // Unlike isBusinessType, the stored name is not trimmed or upper-cased here. The cause
            // is kept on the thrown exception.
            businessType = ExcelConfigBusinessType.valueOf(excelFileDTO.getBusinessType());
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new IllegalArgumentException("业务类型不正确，请重新上传", ex);
        }
        // No row is written or updated; the existing DTO is posted as it stands, with its params
        // decoded again.
        this.asyncExcelProcess(excelFileDTO, businessType);
    }

    /**
     * 日志打印异常监听器
     */
    protected class SubscriberExceptionHandlerImpl implements SubscriberExceptionHandler {

        @Override
        public void handleException(Throwable exception, SubscriberExceptionContext context) {
            // Nothing is rethrown, so an import failure is seen only in these logs and in whatever
            // the process records.
            log.error(exception.getMessage(), exception);
            log.error("context:{}", JSON.toJSONString(context));
        }
    }


    /**
     * 文件后台处理监听器
     */
    protected class AsyncExcelProcessListener {
        @Subscribe
        public void doProcess(Context context) {
            // Runs on the private import pool for each posted Context.
            excelImportProcess.process(context);
        }
    }

}
