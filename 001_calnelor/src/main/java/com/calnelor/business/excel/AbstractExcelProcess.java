package com.calnelor.business.excel;

import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.dao.ExcelFileStoreDao;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.utils.filetransfer.FileTransferUtilsService;

import io.geewit.web.utils.SpringContextUtil;

import java.io.File;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * The steps that the import and the export process share: the current user on the worker thread,
 * the source file on local disk, and the job record before and after the run.
 */
public abstract class AbstractExcelProcess {

    private static final Logger log = LoggerFactory.getLogger(AbstractExcelProcess.class);

    /**
     * ExcelFileStore.message is a column of 2000 characters.
     */
    private static final int MESSAGE_MAX_LENGTH = 2000;

    protected final ExcelFileStoreDao excelFileStoreDao;

    protected AbstractExcelProcess(ExcelFileStoreDao excelFileStoreDao) {
        this.excelFileStoreDao = excelFileStoreDao;
    }

    /**
     * Runs on the worker thread before anything else: the user who started the job becomes the
     * current user, and an import whose uploaded file is no longer on local disk gets it back from
     * the file storage.
     */
    protected void beforeSet(Context context) {
        if (context.getAuthorizedUser() != null) {
            UserInfoHolder.put(context.getAuthorizedUser());
        }
        ExcelFileDTO excelFileDTO = context.getFileDTO();
        if (excelFileDTO == null) {
            return;
        }
        String sourceFilePath = context.getSourceFilePath();
        if (excelFileDTO.getSourceFileId() != null && StringUtils.isNotBlank(sourceFilePath) && !new File(sourceFilePath).exists()) {
            try {
                FileTransferUtilsService fileTransferUtilsService = SpringContextUtil.getBean(FileTransferUtilsService.class);
                fileTransferUtilsService.download(sourceFilePath, excelFileDTO.getSourceFileId(), excelFileDTO.getUserId(), excelFileDTO.getTenantId());
            } catch (Exception e) {
                log.warn("download source file({}) failed: {}", excelFileDTO.getSourceFileId(), e.getMessage());
            }
        }
    }

    /**
     * Stores the job's state as it starts (status, read count, begin date).
     */
    protected void beforeUpdate(ExcelFileDTO excelFileDTO) {
        this.save(excelFileDTO);
    }

    /**
     * Stores the job's result (status, result state, counts, files, cost).
     */
    protected void afterUpdate(ExcelFileDTO excelFileDTO) {
        if (StringUtils.length(excelFileDTO.getMessage()) > MESSAGE_MAX_LENGTH) {
            excelFileDTO.setMessage(StringUtils.substring(excelFileDTO.getMessage(), 0, MESSAGE_MAX_LENGTH));
        }
        this.save(excelFileDTO);
    }

    private void save(ExcelFileDTO excelFileDTO) {
        if (excelFileDTO == null || excelFileDTO.getId() == null) {
            log.warn("excelFileDTO without id, nothing stored: {}", excelFileDTO);
            return;
        }
        Optional<ExcelFileStore> optional = excelFileStoreDao.findById(excelFileDTO.getId());
        if (!optional.isPresent()) {
            log.warn("ExcelFileStore({}) not found", excelFileDTO.getId());
            return;
        }
        ExcelFileStore excelFileStore = optional.get();
        BeanUtils.copyProperties(excelFileDTO, excelFileStore, "id", "createTime");
        excelFileStoreDao.saveAndFlush(excelFileStore);
    }

    /**
     * Milliseconds between the two dates; 0 when either is missing.
     */
    protected Long costTime(Date beginDate, Date endDate) {
        if (beginDate == null || endDate == null) {
            return 0L;
        }
        return endDate.getTime() - beginDate.getTime();
    }

    /**
     * Ends the job on the worker thread: the pool thread keeps no user.
     */
    protected void clear() {
        UserInfoHolder.clearContext();
    }
}
