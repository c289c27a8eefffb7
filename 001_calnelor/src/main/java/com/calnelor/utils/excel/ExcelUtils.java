package com.calnelor.utils.excel;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.utils.excel.exception.ImportException;
import com.calnelor.utils.excel.model.JsonToExcelProperty;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reads sheets into request objects and validates them.
 * <p>
 * A template is a class-path JSON file (looked up under "template/", "templates/" and the root)
 * holding a {@link JsonToExcelProperty}: its rules map each header title to a field name, its sheet
 * name picks the sheet (the first one when blank).
 */
public final class ExcelUtils {

    private static final String[] TEMPLATE_FOLDERS = {"template/", "templates/", ""};

    private ExcelUtils() {
    }

    /**
     * The data rows of the uploaded sheet, each turned into a {@code type}: the first non-empty row
     * is the header, cells are put into the fields that the template's rules name for their titles.
     */
    public static <T> List<T> list(MultipartFile file, String template, Class<T> type) {
        JsonToExcelProperty property = loadTemplate(template);
        Map<String, String> rules = property.getRules();
        List<Map<Integer, String>> rows = new ArrayList<>();
        AnalysisEventListener<Map<Integer, String>> listener = TitleSheets.collector(rows);
        try (InputStream inputStream = file.getInputStream()) {
            if (StringUtils.isBlank(property.getSheetName())) {
                EasyExcel.read(inputStream, listener).sheet(0).headRowNumber(0).doRead();
            } else {
                EasyExcel.read(inputStream, listener).sheet(property.getSheetName()).headRowNumber(0).doRead();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("读取Excel文件失败", e);
        }
        List<T> result = new ArrayList<>();
        Map<Integer, String> header = null;
        for (Map<Integer, String> row : rows) {
            if (row == null || row.values().stream().allMatch(StringUtils::isBlank)) {
                continue;
            }
            if (header == null) {
                header = row;
                continue;
            }
            JSONObject json = new JSONObject();
            for (Map.Entry<Integer, String> title : header.entrySet()) {
                String field = title.getValue() == null || rules == null ? null : rules.get(title.getValue().trim());
                String value = row.get(title.getKey());
                if (field != null && StringUtils.isNotBlank(value)) {
                    json.put(field, value.trim());
                }
            }
            result.add(json.toJavaObject(type));
        }
        return result;
    }

    /**
     * The messages of the constraints that {@code object} breaks; empty when it is valid.
     */
    public static <T> List<String> checkField(T object, Validator validator) {
        Set<ConstraintViolation<T>> violations = validator.validate(object);
        return violations.stream().map(ConstraintViolation::getMessage).collect(Collectors.toList());
    }

    /**
     * Validates {@code object}.
     *
     * @throws ImportException with the messages of the broken constraints
     */
    public static <T> void validField(T object, Validator validator) throws ImportException {
        List<String> messages = checkField(object, validator);
        if (!messages.isEmpty()) {
            throw new ImportException(messages);
        }
    }

    private static JsonToExcelProperty loadTemplate(String template) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        for (String folder : TEMPLATE_FOLDERS) {
            try (InputStream inputStream = classLoader.getResourceAsStream(folder + template)) {
                if (inputStream != null) {
                    String text = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                    return JSON.parseObject(text, JsonToExcelProperty.class);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("读取模板失败:" + template, e);
            }
        }
        throw new IllegalArgumentException("模板不存在:" + template);
    }
}
