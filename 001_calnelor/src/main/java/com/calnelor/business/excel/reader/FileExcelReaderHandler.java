package com.calnelor.business.excel.reader;

import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelHandler;
import com.calnelor.utils.filetransfer.FileTransferUtilsService;

import io.geewit.web.utils.SpringContextUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel Read File Handler: after an import, the result workbook (the uploaded rows with their
 * status and message columns) is kept in the file storage and its id is set on the book; the
 * local source and result files are then deleted.
 */
public class FileExcelReaderHandler implements ExcelHandler {

    private static final Logger log = LoggerFactory.getLogger(FileExcelReaderHandler.class);

    @Override
    public void before(ExcelBook excelBook) {
        log.info("上传文件Before");
    }

    @Override
    public void after(ExcelBook excelBook) {
        String targetFileName = excelBook.getTargetFileName();
        try {
            if (StringUtils.isBlank(targetFileName) || !new File(targetFileName).isFile()) {
                log.warn("导入结果文件不存在:{}", targetFileName);
                return;
            }
            FileTransferUtilsService fileTransferUtilsService = SpringContextUtil.getBean(FileTransferUtilsService.class);
            Long fileId = fileTransferUtilsService.upload(targetFileName, excelBook.getUserId(), excelBook.getTenantId());
            log.info("上传成功文件ID:{}", fileId);
            excelBook.setTargetFileId(fileId);
        } catch (Exception e) {
            log.error("导入结果上传文件服务失败,{}", targetFileName, e);
            if (excelBook.getException() == null) {
                excelBook.setException(e);
            }
        } finally {
            if (StringUtils.isNotBlank(targetFileName)) {
                FileUtils.deleteQuietly(new File(targetFileName));
            }
            if (StringUtils.isNotBlank(excelBook.getSourceFileName())) {
                FileUtils.deleteQuietly(new File(excelBook.getSourceFileName()));
            }
        }
    }
}
