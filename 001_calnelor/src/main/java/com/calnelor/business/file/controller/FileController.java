/*
 * Serves file downloads under the shared global prefix by writing bytes straight into the servlet
 * response rather than returning a body, which is why the class is a plain @Controller with void
 * handlers. Stored files are fetched by numeric id through FileTransferUtilsService. Import
 * templates are resolved to a path by BasePathUtils and streamed by DownloadUtils under the enum's
 * target name.
 */
package com.calnelor.business.file.controller;

import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.enums.FileTemplateEnum;
import com.calnelor.tenant.core.exception.UnknownException;
import com.calnelor.utils.BasePathUtils;
import com.calnelor.utils.DownloadUtils;
import com.calnelor.utils.filetransfer.FileTransferUtilsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 文件服务
 *
 */
@Tag(name = "文件处理相关接口", description = "文件相关接口")
@Validated
@Controller
@RequestMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}")
public class FileController {
    private static final Logger log = LoggerFactory.getLogger(FileController.class);

    private final FileTransferUtilsService fileTransferUtilsService;
    private final ImportFileService importFileService;

    public FileController(FileTransferUtilsService fileTransferUtilsService, ImportFileService importFileService) {
        this.fileTransferUtilsService = fileTransferUtilsService;
        this.importFileService = importFileService;
    }

    /**
     * 文件下载
     */
    @Operation(description = "下载文件", summary = "下载文件")
    @RequestMapping(name = "下载文件", value = "/file/{fileId}", method = RequestMethod.GET)
    public void download(@PathVariable("fileId") String fileId, HttpServletRequest request, HttpServletResponse response) {
        // The base path is derived from the request before the id is checked, so it is logged even
        // when the id is later rejected.
        String filePath = BasePathUtils.ensureFilePath(request);
        log.warn("下载地址：{}", filePath);
        try {
            // Parsing first makes an id such as 12a fail with NumberFormatException, which the
            // first catch turns into IllegalArgumentException. Catch order matters: that clause is
            // matched before the general Exception clause, which logs every other failure,
            // including those thrown by the download itself, and rethrows it as UnknownException.
            Long.parseLong(fileId);
            fileTransferUtilsService.download(filePath, Long.valueOf(fileId), request, response);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("非法的文件id:" + fileId);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new UnknownException("下载文件失败。");
        }
    }


    /**
     * 下载模板文件
     */
    @Deprecated
    @Operation(description = "下载导入模板")
    @RequestMapping(name = "下载导入模板", value = "/file/template", method = RequestMethod.GET)
    public void downloadTemplate(HttpServletRequest request, HttpServletResponse response, @RequestParam FileTemplateEnum.Template template) {
        // Spring binds the template parameter by enum constant name, so an unknown name fails
        // conversion. The file is looked up in the templates directory under fileName() and
        // offered to the client as targetName().
        String filePath = BasePathUtils.getTemplatePath(request, "templates", template.fileName());
        DownloadUtils.fileToDownload(request, response, filePath, template.targetName());
    }

    /**
     * 下载批量导入模板
     */
    @Operation(description = "下载批量导入模板")
    @RequestMapping(name = "下载批量导入模板", value = "/file/batchImportTemplate", method = RequestMethod.GET)
    public void importTemplate(HttpServletRequest request, HttpServletResponse response, @RequestParam FileTemplateEnum.BatchImportTemplate template) {
        // Same flow as the single template download, but files are resolved in templates/batch.
        String filePath = BasePathUtils.getTemplatePath(request, "templates/batch", template.fileName());
        DownloadUtils.fileToDownload(request, response, filePath, template.targetName());
    }

    private void deleteFile(String filePath) {
        // A missing file is skipped silently; for an existing one the delete result is only
        // logged, so a failed delete does not throw.
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleteResult = file.delete();
            log.info("删除文件结果:{}", deleteResult);
        }
    }

}
