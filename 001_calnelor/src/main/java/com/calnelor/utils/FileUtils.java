package com.calnelor.utils;

import org.springframework.web.multipart.MultipartFile;

/**
 * File helpers; the commons-io ones (deleteQuietly, sizeOf, ...) are inherited.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * Whether {@code size} bytes stay within {@code limit} of {@code unit} ("B", "K", "M" or "G").
     */
    public static boolean checkFileSize(long size, long limit, String unit) {
        long factor;
        switch (unit == null ? "B" : unit.toUpperCase()) {
            case "K":
                factor = 1024L;
                break;
            case "M":
                factor = 1024L * 1024L;
                break;
            case "G":
                factor = 1024L * 1024L * 1024L;
                break;
            default:
                factor = 1L;
        }
        return size <= limit * factor;
    }

    /**
     * Checks an upload against {@code limitMb} megabytes.
     *
     * @throws IllegalArgumentException when the file is empty or larger
     */
    public static void checkFileSize(MultipartFile file, Long limitMb) {
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("上传文件不能为空");
        }
        if (!checkFileSize(file.getSize(), limitMb, "M")) {
            throw new IllegalArgumentException("上传文件大小不能超过" + limitMb + "M");
        }
    }
}
