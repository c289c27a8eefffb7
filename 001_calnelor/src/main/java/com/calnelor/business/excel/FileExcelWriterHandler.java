/*
 * Runs after an Excel file has been written. If writing failed or produced zero bytes it discards
 * the local file; otherwise it uploads the file through the Spring-managed file transfer service
 * and stores the returned file id on the ExcelBook. Each path through after deletes the local file
 * before leaving. Failures are recorded on the book rather than thrown, except upload exceptions
 * other than FileNotFoundException. before only logs.
 */
package com.calnelor.business.excel;

import com.calnelor.utils.filetransfer.FileTransferUtilsService;

import io.geewit.web.utils.SpringContextUtil;

import java.io.File;
import java.io.FileNotFoundException;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;

@Slf4j
public class FileExcelWriterHandler implements ExcelHandler {


    @Override
    public void before(ExcelBook excelBook) {
        log.info("上传文件Before");
    }

    /**
     * A book already carrying an exception skips both the size check and the upload. An empty file
     * becomes a new exception on the book. In both cases the file is deleted and targetFileId is
     * not set here.
     */
    @Override
    public void after(ExcelBook excelBook) {
        log.info("开始上传文件...");
        File file = excelBook.getTargetPath().toFile();
        String filePath = file.getPath();
        try {
            if (excelBook.getException() != null) {
                log.warn("exception occurs during writing excel,skip checkSize {}",excelBook.getException().getMessage());
                FileUtils.deleteQuietly(file);
                return;
            }
            log.info("上传文件路径是：{}", filePath);
            checkSize(file);
        }catch (Exception e) {
            log.warn(e.getMessage(), e);
            excelBook.setException(e);
            FileUtils.deleteQuietly(file);
            return;
        }
        try{
            FileTransferUtilsService fileTransferUtilsService = SpringContextUtil.getBean(FileTransferUtilsService.class);
            Long fileId = fileTransferUtilsService.upload(filePath, excelBook.getUserId(), excelBook.getTenantId());
            log.info("上传成功文件ID:{}", fileId);
            excelBook.setTargetFileId(fileId);
        } catch (FileNotFoundException e) {
            log.error("导出信息上传文件服务失败,{}", filePath, e);
            excelBook.setException(e);
        } finally {
            FileUtils.deleteQuietly(file);
        }
        log.info("结束上传文件...");
    }

    /**
     * A zero-byte result counts as a failed export: size 0 throws IllegalStateException, which
     * after catches and records, while any size of 1 byte or more passes.
     */
    protected void checkSize(File file) {
        long size = FileUtils.sizeOf(file);
        log.info("file size:{}", size);
        if(size==0){
            throw new IllegalStateException("文件导出入失败");
        }
    }

}
