/*
 * Maps each Excel import and export notice key to a NoticeTemplate holding a title pattern and a
 * body pattern with numbered placeholders such as {0}. The map is filled once in the static
 * initializer and only read afterwards through getTemplate, which rejects keys that were never
 * registered.
 */
package com.calnelor.business.notice.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有Excel相关的消息配置
 */
public class ExcelNoticeConfig {
    public static final String EXP_SUCCESS = "EXP_SUCCESS";
    public static final String EXP_START = "EXP_START";
    public static final String EXP_EXCEPTION = "EXP_EXCEPTION";
    public static final String EXP_SUCCESS_NO_DATA = "EXP_SUCCESS_NO_DATA";
    public static final String IMP_EXCEPTION = "IMP_EXCEPTION";
    public static final String IMP_START = "IMP_START";
    public static final String IMP_SUCCESS = "IMP_SUCCESS";
    public static final String IMP_PART_SUCCESS = "IMP_PART_SUCCESS";
    public static final String IMP_FAILED = "IMP_FAILED=";
    /**
     * Shared by all callers and written only during class initialization, so every lookup sees the
     * full set of entries.
     */
    private static final Map<String, NoticeTemplate> NOTICE_TEMPLATES = new HashMap<>();

    static {
        NOTICE_TEMPLATES.put(EXP_START, new NoticeTemplate("{0}正在导出", "{0}正在导出,稍后可自行下载，请您关注消息通知"));
        NOTICE_TEMPLATES.put(EXP_EXCEPTION, new NoticeTemplate("{0}导出失败", "{0}导出失败原因：{1}"));
        NOTICE_TEMPLATES.put(EXP_SUCCESS, new NoticeTemplate("{0}导出成功", "{0}导出成功。请点击<a href=\"{2}\">【{3}】</a>下载文件查看"));
        NOTICE_TEMPLATES.put(EXP_SUCCESS_NO_DATA, new NoticeTemplate("{0}导出无数据", "{0}导出无数据"));

        NOTICE_TEMPLATES.put(IMP_START, new NoticeTemplate("{0}正在导入", "{0}正在导入，请您关注消息通知"));
        NOTICE_TEMPLATES.put(IMP_EXCEPTION, new NoticeTemplate("{0}导入失败", "{0}导入失败原因：{1}"));
        // Body placeholders run from {0} to {4}: name, total count, failed count, link target and
        // link text, and callers must pass arguments in that order.
        NOTICE_TEMPLATES.put(IMP_FAILED, new NoticeTemplate("{0}导入全部失败", "{0}导入全部失败：总数{1}条数据,失败:{2}条数据,请点击<a href=\"{3}\">【{4}】</a>下载文件查看"));

        NOTICE_TEMPLATES.put(IMP_SUCCESS, new NoticeTemplate("{0}导入完成", "{0}导入成功,成功导入{1}条数据"));
        NOTICE_TEMPLATES.put(IMP_PART_SUCCESS, new NoticeTemplate("{0}导入部分成功", "{0}部分导入成功,总数:{1}条数据，成功导入{2}条数据。失败:{3}条数据,请点击<a href=\"{4}\">【{5}】</a>下载文件查看"));
    }

    /**
     * Matches the exact key string; an unknown or null key throws IllegalArgumentException instead
     * of returning null, so callers never get a missing template back.
     */
    public static NoticeTemplate getTemplate(String key) {
        if (NOTICE_TEMPLATES.containsKey(key)) {
            return NOTICE_TEMPLATES.get(key);
        }
        throw new IllegalArgumentException("消息模板不正确");
    }

}
