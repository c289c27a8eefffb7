/*
 * Stand-in for the file storage client's UploadFileRequest (outside code): a file to store, with
 * its owner and how long it is kept (expires, in days).
 */
package com.calnelor.tower.storage.model;

import com.calnelor.tower.file.client.model.Policy;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.InputStream;

@Data
@NoArgsConstructor
public class UploadFileRequest {

    private String appId;
    private Integer expires;
    private String fileName;
    private Policy policy;
    private Long tenantId;
    private Long userId;
    private boolean overwrite;
    private InputStream inputStream;
    private String filePath;
}
