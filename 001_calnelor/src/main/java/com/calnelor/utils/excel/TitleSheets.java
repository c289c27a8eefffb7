package com.calnelor.utils.excel;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Sheets laid out as the resource import/export files are: rows before the header are free text,
 * the header row starts with "序号", and each later row is one bean whose fields are named by the
 * header titles.
 */
final class TitleSheets {
    private static final Logger log = LoggerFactory.getLogger(TitleSheets.class);

    static final String INDEX_TITLE = "序号";
    static final String REASON_TITLE = "失败原因";

    private TitleSheets() {
    }

    /**
     * One sheet to write: its name, the columns (title to field) and the beans.
     */
    static final class Sheet {
        final String name;
        final Map<String, String> columns;
        final List<?> beans;

        Sheet(String name, Map<String, String> columns, List<?> beans) {
            this.name = name;
            this.columns = columns;
            this.beans = beans;
        }
    }

    /**
     * Reads sheet {@code sheetNo} of the file with {@code listener}, every row as data.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void read(String filePath, int sheetNo, ReadListener listener) {
        EasyExcel.read(filePath, listener).sheet(sheetNo).headRowNumber(0).doRead();
    }

    /**
     * A listener that adds every row it reads to {@code rows}.
     */
    static AnalysisEventListener<Map<Integer, String>> collector(List<Map<Integer, String>> rows) {
        return new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> row, AnalysisContext context) {
                rows.add(row);
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        };
    }

    /**
     * Reads sheet {@code sheetNo} into beans made by {@code factory}; columns whose title is not in
     * {@code columns} and cells that do not convert are skipped.
     */
    static <T> List<T> readBeans(String filePath, int sheetNo, Map<String, String> columns, Supplier<T> factory) {
        List<Map<Integer, String>> rows = new ArrayList<>();
        read(filePath, sheetNo, collector(rows));
        List<T> beans = new ArrayList<>();
        Map<Integer, String> header = null;
        for (Map<Integer, String> row : rows) {
            if (row == null || row.isEmpty()) {
                continue;
            }
            if (header == null) {
                String first = row.get(0);
                if (first != null && INDEX_TITLE.equals(first.trim())) {
                    header = row;
                }
                continue;
            }
            T bean = factory.get();
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
            for (Map.Entry<Integer, String> cell : header.entrySet()) {
                String field = cell.getValue() == null ? null : columns.get(cell.getValue().trim());
                String value = row.get(cell.getKey());
                if (field == null || StringUtils.isBlank(value) || !wrapper.isWritableProperty(field)) {
                    continue;
                }
                try {
                    wrapper.setPropertyValue(field, value.trim());
                } catch (RuntimeException e) {
                    log.warn("cell {} of {} not converted: {}", field, value, e.getMessage());
                }
            }
            beans.add(bean);
        }
        return beans;
    }

    /**
     * Writes the sheets to {@code filePath} as xlsx: a header row of "序号" and the titles, then one
     * row per bean.
     */
    static void write(String filePath, List<Sheet> sheets) {
        try (ExcelWriter writer = EasyExcel.write(filePath).excelType(ExcelTypeEnum.XLSX).build()) {
            for (int i = 0; i < sheets.size(); i++) {
                Sheet sheet = sheets.get(i);
                List<List<Object>> rows = new ArrayList<>();
                List<Object> header = new ArrayList<>();
                header.add(INDEX_TITLE);
                header.addAll(sheet.columns.keySet());
                rows.add(header);
                int index = 1;
                if (sheet.beans != null) {
                    for (Object bean : sheet.beans) {
                        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
                        List<Object> row = new ArrayList<>();
                        row.add(index++);
                        for (String field : sheet.columns.values()) {
                            row.add(wrapper.isReadableProperty(field) ? cell(wrapper.getPropertyValue(field)) : null);
                        }
                        rows.add(row);
                    }
                }
                WriteSheet writeSheet = EasyExcel.writerSheet(i, sheet.name).build();
                writer.write(rows, writeSheet);
            }
        }
    }

    /**
     * The columns of an enum table, without the reason column when {@code skipReason}.
     */
    static Map<String, String> columns(Map<String, String> all, boolean skipReason) {
        Map<String, String> columns = new LinkedHashMap<>(all);
        if (skipReason) {
            columns.remove(REASON_TITLE);
        }
        return columns;
    }

    /**
     * The columns (title to field) of an enum table, in the enum's order.
     */
    static <E> Map<String, String> columns(E[] items, Function<E, String> title, Function<E, String> fieldName) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (E item : items) {
            columns.put(title.apply(item), fieldName.apply(item));
        }
        return columns;
    }

    /**
     * The item of an enum table whose title is {@code title} (ignoring surrounding blanks), or null.
     */
    static <E> E itemByTitle(E[] items, Function<E, String> itemTitle, String title) {
        if (title == null) {
            return null;
        }
        for (E item : items) {
            if (itemTitle.apply(item).equals(title.trim())) {
                return item;
            }
        }
        return null;
    }

    private static Object cell(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DateFormatUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss");
        }
        if (value instanceof Long) {
            // snowflake ids exceed a double's precision: kept as text so that they read back whole
            return value.toString();
        }
        if (value instanceof Number || value instanceof String) {
            return value;
        }
        return value.toString();
    }
}
