/*
 * Holds shared constants for Excel import and export and builds the path for a new output file.
 * The upper-case string constants are plain keys and labels. SHEET_MESSAGE carries positional
 * placeholders {0} to {3}: a sheet name followed by three row counts.
 */
package com.calnelor.business.excel;

import io.geewit.utils.uuid.UUIDUtils;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public final class ExcelFile {

    public static final String FILE_NAME_EXT = ".xlsx";

    /**
     * Names a system property, not a directory: createExcelFilePath looks it up, so files land
     * under the JVM working directory.
     */
    public static final String TMP_DIR = "user.dir";

    public static final int START_PAGE = 0;

    public static final int PAGE_SIZE = 1000;

    public static final int MAX_SIZE = 5;


    public static final String TOTAL_SIZE = "TOTAL_SIZE";
    public static final String SUCCESS_SIZE = "SUCCESS_SIZE";
    public static final String EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE";
    public static final String FAIL_SIZE = "FAIL_SIZE";
    public static final String SHEET_MESSAGE_KEY = "SHEET_MESSAGE_KEY";
    public static final int ZERO_SIZE = 0;
    public static final String SHEET_MESSAGE =
            "【{0}】导入的总数为:{1}条数据，成功导入为：{2}条数据，失败导入为:{3}条数据";
    public static final String SHEET_SIZE = "SHEET_SIZE";


    public static final String RESULT_STATE = "RESULT_STATE";

    public static final String PARAMS_QUERY = "P_QUERY";
    public static final String PARAMS_SORT = "P_SORT";
    public static final String PARAMS_PAGEABLE = "P_PAGEABLE";

    public static final String EXPORT_TEXT = "导出";
    public static final String IMPORT_TEXT = "导入";
    public static final String IMPORT_RESULT_TEXT = "导入结果";


    /**
     * Joins the working directory with an upper-cased random UUID plus the .xlsx extension, so
     * each call yields a distinct file name; nothing is created on disk.
     */
    public static String createExcelFilePath() {

        return Paths.get(System.getProperties().getProperty(TMP_DIR),
                StringUtils.upperCase(UUIDUtils.randomUUID())
                        + ExcelFile.FILE_NAME_EXT).toString();
    }
}
