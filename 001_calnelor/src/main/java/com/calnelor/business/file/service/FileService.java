/*
 * Turns rows into a single-sheet Excel file with EasyExcel at a local path from
 * ExcelFile.createExcelFilePath, uploads it through FileTransferUtilsService and returns the
 * stored file's id. exportDataExcel maps a JSON array onto columns chosen by a rules map, and
 * uploadMsgExcel writes one message per row. Both end in writeAndUpload, which deletes the local
 * file in a finally block whether or not the upload succeeds.
 */
package com.calnelor.business.file.service;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.business.excel.ExcelFile;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.filetransfer.FileTransferUtilsService;

import java.io.FileNotFoundException;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Writes small Excel files (a data export, a list of error messages) and keeps them in the file
 * storage; returns the stored file's id.
 */
@Service
public class FileService {

    private static final Logger log = LoggerFactory.getLogger(FileService.class);

    private static final String MESSAGE_SHEET_NAME = "错误信息";

    private static final String MESSAGE_HEAD = "错误信息";

    private final FileTransferUtilsService fileTransferUtilsService;

    public FileService(FileTransferUtilsService fileTransferUtilsService) {
        this.fileTransferUtilsService = fileTransferUtilsService;
    }

    /**
     * Exports a JSON array of objects: one column per rule (field name -> header), in rule order.
     */
    public Long exportDataExcel(String json, LinkedHashMap<String, String> rules, String sheetName) {
        // Without rules there would be no columns, so the call fails before any file is written.
        if (rules == null || rules.isEmpty()) {
            throw new IllegalArgumentException("导出字段不能为空");
        }
        List<List<String>> head = new ArrayList<>(rules.size());
        // EasyExcel takes head as one list per column, each holding that column's header rows; a
        // single title per column gives one header row.
        rules.values().forEach(title -> head.add(Collections.singletonList(title)));
        // Blank JSON becomes an empty array, which gives a file with the header row only.
        JSONArray array = StringUtils.isBlank(json) ? new JSONArray() : JSON.parseArray(json);
        List<List<Object>> rows = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            List<Object> row = new ArrayList<>(rules.size());
            for (String field : rules.keySet()) {
                // A null array element gives a row of empty cells, and a missing field gives an
                // empty cell. Example: rules {name:"姓名", tags:"标签"} with [{"name":"A","tags":[1]}]
                // give the row A | [1].
                Object value = item == null ? null : item.get(field);
                row.add(value == null ? "" : toCellText(value));
            }
            rows.add(row);
        }
        return this.writeAndUpload(head, rows, StringUtils.defaultIfBlank(sheetName, "sheet1"));
    }

    /**
     * One row per error message.
     */
    public Long uploadMsgExcel(List<String> messages) {
        // Null or empty messages still produce a file, holding only the header.
        List<List<String>> head = Collections.singletonList(Collections.singletonList(MESSAGE_HEAD));
        List<List<Object>> rows = new ArrayList<>();
        if (messages != null) {
            messages.forEach(message -> rows.add(Collections.singletonList(message)));
        }
        return this.writeAndUpload(head, rows, MESSAGE_SHEET_NAME);
    }

    /**
     * Maps and lists are written as JSON text; any other value uses String.valueOf.
     */
    private static String toCellText(Object value) {
        if (value instanceof Map || value instanceof List) {
            return JSON.toJSONString(value);
        }
        return String.valueOf(value);
    }

    private Long writeAndUpload(List<List<String>> head, List<List<Object>> rows, String sheetName) {
        String filePath = ExcelFile.createExcelFilePath();
        File file = new File(filePath);
        try {
            EasyExcel.write(file).head(head).sheet(sheetName).doWrite(rows);
            // With a logged-in user the file is stored under that user and tenant; otherwise the
            // overload without an owner is used.
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            Long fileId;
            if (authorizedUser != null) {
                fileId = fileTransferUtilsService.upload(filePath, authorizedUser.getId(), authorizedUser.getTenantId());
            } else {
                fileId = fileTransferUtilsService.upload(filePath);
            }
            log.info("excel file stored, fileId = {}, rows = {}", fileId, rows.size());
            return fileId;
        } catch (FileNotFoundException e) {
            // The checked FileNotFoundException is rethrown unchecked, with the original exception
            // kept as its cause.
            throw new IllegalStateException("文件上传失败", e);
        } finally {
            FileUtils.deleteQuietly(file);
        }
    }
}
