/*
 * Spring service that moves files between local disk or HTTP responses and the storage service
 * behind StorageFactory. Uploads wrap a stream in an UploadFileRequest with the fixed app id, an
 * expires value of 3, the private policy, overwrite on and the path "/resources", under a random
 * UUID name, and return the Long id from storage. Downloads fetch a stream by file id and either
 * write it to a local path or stream it to the servlet response under the name stored by
 * ExcelFileStoreDao. Overloads without tenant and user ids read them from UserInfoHolder and fall
 * back to 0 when no user is available.
 */
package com.calnelor.utils.filetransfer;

import com.google.common.net.MediaType;
import com.calnelor.dao.ExcelFileStoreDao;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.storage.StorageFactory;
import com.calnelor.tower.storage.model.UploadFileRequest;

import io.geewit.utils.uuid.UUIDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FileTransferUtilsService {

    private static final Logger log = LoggerFactory.getLogger(FileTransferUtilsService.class);

    private final StorageFactory storageFactory;
    private final ExcelFileStoreDao excelFileStoreDao;

    public FileTransferUtilsService(StorageFactory storageFactory, ExcelFileStoreDao excelFileStoreDao) {
        this.storageFactory = storageFactory;
        this.excelFileStoreDao = excelFileStoreDao;
    }

    /**
     * Sent as the expires value on every upload; its unit is whatever UploadFileRequest defines.
     */
    private Integer expireDay = 3;
    private String appId = "tenant-service";

    /**
     * 输入流文件上传
     *
     * @param is
     * @return
     * @throws FileNotFoundException
     */
    public Long uploadInputStream(InputStream is, Long tenantId, Long userId) throws FileNotFoundException {
        // The stored name is a fresh UUID, so it does not depend on the caller's input. The
        // download name comes from ExcelFileStoreDao instead.
        String fileName = UUIDUtils.randomUUID();
        UploadFileRequest uploadFileRequest = new UploadFileRequest();
        uploadFileRequest.setAppId(appId);
        uploadFileRequest.setExpires(expireDay);
        uploadFileRequest.setFileName(fileName);
        uploadFileRequest.setPolicy(Policy.PRIVATE_POLICY);
        uploadFileRequest.setTenantId(tenantId);
        uploadFileRequest.setUserId(userId);
        uploadFileRequest.setOverwrite(true);
        uploadFileRequest.setInputStream(is);
        uploadFileRequest.setFilePath("/resources");
        return storageFactory.uploadByInputStream(uploadFileRequest);
    }

    public Long uploadInputStream(InputStream is) throws FileNotFoundException {
        Long tenantId = 0L;
        Long userId = 0L;
        // Without a current user, both ids stay 0 and the upload still goes ahead.
        if(null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        return uploadInputStream(is, tenantId, userId);
    }

    /**
     * 文件上传
     *
     * @param filePath
     * @return
     * @throws FileNotFoundException
     */
    public Long upload(String filePath, Long userId, Long tenantId) throws FileNotFoundException {
        File file = new File(filePath);
        // A missing path throws FileNotFoundException here, before any request is built.
        InputStream is = new FileInputStream(file);
        String fileName = UUIDUtils.randomUUID();
        UploadFileRequest uploadFileRequest = new UploadFileRequest();

        uploadFileRequest.setAppId(appId);
        uploadFileRequest.setExpires(expireDay);
        uploadFileRequest.setFileName(fileName);
        uploadFileRequest.setPolicy(Policy.PRIVATE_POLICY);
        uploadFileRequest.setTenantId(tenantId);
        uploadFileRequest.setUserId(userId);
        uploadFileRequest.setOverwrite(true);
        uploadFileRequest.setInputStream(is);
        uploadFileRequest.setFilePath("/resources");
        return storageFactory.uploadByInputStream(uploadFileRequest);
    }

    public Long upload(String filePath) throws FileNotFoundException {
        Long tenantId = 0L;
        Long userId = 0L;
        if(null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        // The argument order is userId then tenantId to match upload's signature, which is the
        // reverse of uploadInputStream (tenantId first).
        return upload(filePath, userId, tenantId);
    }

    /**
     * 文件下载
     *
     * @param filePath
     * @param fileId
     * @throws IOException
     */
    public void download(String filePath, Long fileId, Long userId, Long tenantId) throws IOException {
        // try-with-resources closes the storage stream even if writing fails. The fixed name
        // "re.xlsx" is passed for every file id.
        try (InputStream inputStream = storageFactory.downloadInputStream(userId, tenantId, fileId, "re.xlsx")) {
            byte[] bytes;
            // The whole file is held in memory before writing. The false flag overwrites an
            // existing file instead of appending.
            bytes = IOUtils.toByteArray(inputStream);
            FileUtils.writeByteArrayToFile(new File(filePath), bytes, false);
        }
    }

    public void download(String filePath, Long fileId) throws IOException {
        Long tenantId = 0L;
        Long userId = 0L;
        try {
            // Any exception while reading the current user is logged, and both ids stay 0, so the
            // download is still attempted.
            IAuthorizedUser user = UserInfoHolder.currentUser();
            tenantId = user.getTenantId();
            userId = user.getId();
        } catch (Exception e) {
            log.warn("FileTransferUtilsService download2", e);
        }
        download(filePath, fileId, userId, tenantId);
    }

    /**
     * 文件下载Stream
     *
     * @param fileId
     * @param response
     */
    @SneakyThrows
    public void download(String filePath, Long fileId, HttpServletRequest request, HttpServletResponse response) {
        // @SneakyThrows lets IOException from storage, encoding or copying escape without a throws
        // clause.
        InputStream inputStream = null;
        IAuthorizedUser user = UserInfoHolder.get();
        Long tenantId;
        Long userId;
        if (user != null) {
            tenantId = user.getTenantId();
            userId = user.getId();
        } else {
            tenantId = 0L;
            userId = 0L;
        }
        inputStream = storageFactory.downloadInputStream(userId, tenantId, fileId, "re.xlsx");
        // The attachment name comes from the stored record for this file id, not from the storage
        // stream.
        String filename = excelFileStoreDao.findTargetFileNameById(fileId);
        String userAgent = request.getHeader("User-Agent");
        //针对IE或者以IE为内核的浏览器：
        if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"))) {
            filename = URLEncoder.encode(filename, StandardCharsets.UTF_8.name());
        } else { // 非IE浏览器的处理：
            filename = new String(filename.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        }
        response.setContentType(MediaType.MICROSOFT_EXCEL.toString());
        OutputStream out = null;
        try {
            out = response.getOutputStream();
        } catch (IOException e) {
            // Rethrown unchecked, so a failure to get the output stream aborts before any byte is
            // copied.
            throw new RuntimeException(e);
        }
        response.setHeader("Content-Disposition", "attachment; filename=" + filename);
        // 创建缓冲区
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies in 1024-byte chunks until read returns -1. The input stream is closed in finally
        // even when a write fails, while the output stream is closed only after a full copy.
        try {
            // 循环将输入流中的内容读取到缓冲区当中
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // 关闭文件流
            inputStream.close();
        }
        // 关闭输出流
        out.close();
        out.flush();
    }
}
