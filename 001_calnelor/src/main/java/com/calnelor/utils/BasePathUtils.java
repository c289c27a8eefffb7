package com.calnelor.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;

/**
 * Paths for temporary files and for templates.
 */
public final class BasePathUtils {

    private BasePathUtils() {
    }

    /**
     * A new file path under the temporary folder (java.io.tmpdir/tenant-service), whose folder is
     * created if absent. Each call returns a different name.
     */
    public static String ensureFilePath(HttpServletRequest request) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "tenant-service");
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IllegalStateException("无法创建临时目录:" + dir.getAbsolutePath());
        }
        return new File(dir, System.currentTimeMillis() + "_" + Math.abs(System.nanoTime() % 100000) + ".xlsx").getAbsolutePath();
    }

    /**
     * A temporary copy of the template {@code fileName} under the "templates" class-path folder.
     */
    public static String getTemplatePath(HttpServletRequest request, String fileName) {
        return getTemplatePath(request, "templates", fileName);
    }

    /**
     * A temporary copy (see {@link #ensureFilePath}) of the template {@code fileName} in the
     * class-path folder {@code folder}, which the caller may delete; else it goes when the service stops.
     *
     * @throws IllegalArgumentException when there is no such template
     */
    public static String getTemplatePath(HttpServletRequest request, String folder, String fileName) {
        String resource = folder + "/" + fileName;
        try (InputStream template = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (template == null) {
                throw new IllegalArgumentException("模板文件不存在:" + resource);
            }
            String filePath = ensureFilePath(request);
            Files.copy(template, Paths.get(filePath));
            new File(filePath).deleteOnExit();
            return filePath;
        } catch (IOException e) {
            throw new IllegalArgumentException("模板文件不存在:" + resource, e);
        }
    }
}
