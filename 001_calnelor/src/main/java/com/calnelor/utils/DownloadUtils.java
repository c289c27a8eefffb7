/*
 * Streams a file from the server's disk into the HTTP response as an Excel attachment, choosing
 * the download name and encoding it to suit the browser. The file is copied in 1 KB chunks. Any
 * IOException, including a missing file, is logged and rethrown as UnknownException.
 */
package com.calnelor.utils;

import com.google.common.net.MediaType;
import com.calnelor.tenant.core.exception.UnknownException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件下载工具类
 *
  */
public class DownloadUtils {

    private static final Logger log = LoggerFactory.getLogger(DownloadUtils.class);

    public static void fileToDownload(HttpServletRequest request,
                                      HttpServletResponse response,
                                      String filePath,
                                      String filename) {
        try {

            // try-with-resources closes the input stream even when a later step throws, and
            // FileNotFoundException for a missing path is an IOException, so the outer catch
            // handles it.
            try (InputStream inputStream = new FileInputStream(new File(filePath))) {

                response.setContentType(MediaType.MICROSOFT_EXCEL.toString());

                ServletOutputStream outputStream = response.getOutputStream();

                // Default name, used when the filename argument is null or blank.
                String myFilename = "resourceImport.xlsx";

                if (StringUtils.isNotBlank(filename)) {
                    myFilename = filename;
                }
                String userAgent = request.getHeader("User-Agent");
                // Internet Explorer, recognised by MSIE or Trident in the User-Agent, gets the
                // name URL-encoded as UTF-8, so "my file.xlsx" becomes "my+file.xlsx".
                if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"))) {
                    myFilename = URLEncoder.encode(myFilename, StandardCharsets.UTF_8.name());
                } else {
                    // Other browsers get the UTF-8 bytes re-read as ISO-8859-1, one char per byte,
                    // so the header carries the raw UTF-8 bytes. ASCII names come out unchanged.
                    myFilename = new String(myFilename.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
                }
                //文件名称
                response.setContentType(MediaType.MICROSOFT_EXCEL.toString());
                response.setHeader("Content-Disposition", "attachment; filename=" + myFilename);

                // read returns -1 at end of file, and only len bytes are written each time, so the
                // last partial chunk is not padded with stale buffer bytes.
                byte[] buffer = new byte[1024];
                int len;
                //循环将输入流中的内容读取到缓冲区当中
                while ((len = inputStream.read(buffer)) != -1) {
                    //输出缓冲区的内容到浏览器，实现文件下载
                    outputStream.write(buffer, 0, len);
                }
                //关闭文件输入流
                inputStream.close();
                //关闭输出流
                outputStream.close();
                outputStream.flush();
            }
        } catch (IOException e) {
            log.error("fileToDownload fail", e);
            throw new UnknownException("下载文件失败。");
        }
    }
}
