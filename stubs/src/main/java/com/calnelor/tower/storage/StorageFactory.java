/*
 * Stand-in for the file storage service (outside server): keeps files in the local folder
 * ${tower.storage.local-dir} (default: tenant-files under the temp folder). Each upload gets a new
 * numeric file id and is stored as <dir>/<tenantId>/<fileId>, next to <fileId>.properties (name,
 * user, policy, app); a file is handed back only for the same tenant.
 */
package com.calnelor.tower.storage;

import com.calnelor.tower.storage.model.UploadFileRequest;
import io.geewit.data.jpa.essential.id.SnowflakeGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Properties;

@Component
public class StorageFactory {

    private static final Logger log = LoggerFactory.getLogger(StorageFactory.class);

    private final Path root;

    public StorageFactory(@Value("${tower.storage.local-dir:${java.io.tmpdir}/tenant-files}") String localDir) {
        this.root = Paths.get(localDir);
    }

    /**
     * Stores the request's stream (closing it) and returns the new file id.
     */
    public Long uploadByInputStream(UploadFileRequest request) {
        Objects.requireNonNull(request.getInputStream(), "inputStream must not be null");
        long fileId = SnowflakeGenerator.id(UploadFileRequest.class);
        Path folder = folder(request.getTenantId());
        Path file = folder.resolve(String.valueOf(fileId));
        try (InputStream in = request.getInputStream()) {
            Files.createDirectories(folder);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            Properties meta = new Properties();
            meta.setProperty("fileName", String.valueOf(request.getFileName()));
            meta.setProperty("userId", String.valueOf(request.getUserId()));
            meta.setProperty("policy", String.valueOf(request.getPolicy()));
            meta.setProperty("appId", String.valueOf(request.getAppId()));
            try (java.io.OutputStream out = Files.newOutputStream(folder.resolve(fileId + ".properties"))) {
                meta.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("上传文件失败", e);
        }
        log.info("file stored: fileId={}, tenantId={}, userId={}, name={}", fileId, request.getTenantId(), request.getUserId(), request.getFileName());
        return fileId;
    }

    /**
     * The stored file (the caller closes the stream); fileName is the name to download it as.
     */
    public InputStream downloadInputStream(Long userId, Long tenantId, Long fileId, String fileName) throws IOException {
        Path folder = folder(tenantId);
        Path file = folder.resolve(String.valueOf(fileId));
        Path metaFile = folder.resolve(fileId + ".properties");
        if (fileId == null || !Files.isRegularFile(file) || !Files.isRegularFile(metaFile)) {
            throw new FileNotFoundException("文件不存在(fileId:" + fileId + ")");
        }
        return Files.newInputStream(file);
    }

    private Path folder(Long tenantId) {
        return root.resolve(String.valueOf(tenantId == null ? 0L : tenantId));
    }
}
