/*
 * Carries the state of one spreadsheet import run: the stored file record, business type, workbook
 * description, row class, source and error file paths, user, parameters, row limit and trail info,
 * plus per-sheet header maps and per-sheet MessageRow results collected while reading. Instances
 * are made through Builder, which gathers the inputs, fills a generated target path and a
 * configured row limit when absent, and calls the private constructor; the reader, writer and
 * input stream are attached afterwards through setters. Row outcomes are recorded by sheet name: a
 * failure call creates the sheet's MessageRow, and success only marks rows of a sheet that already
 * has one.
 */
package com.calnelor.business.excel.reader;

import com.alibaba.excel.metadata.data.ReadCellData;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelConfig;
import com.calnelor.business.excel.ExcelFile;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.file.ExcelFileDTO;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.web.utils.JsonUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下文
 *
 */
@ToString
public class Context {

    private static final Logger logger = LoggerFactory.getLogger(Context.class);

    /**
     * 数据库ExcelFile
     */
    private  ExcelFileDTO fileDTO;
    /**
     * 业务类型
     */
    private  BusinessType businessType;
    /**
     * Excel信息
     */
    private  ExcelBook excelBook;
    /**
     * 接收excel数据结构
     */
    private  Class<?> clazz;
    /**
     *  source excel file 完整路径
     */
    private  String sourceFilePath;
    /**
     * 源excel的输入流
     */
    private InputStream is;
    /**
     * 错误excel 完整路径
     */
    private  String targetFilePath;
    /**
     * 错误消息，key Sheet名称
     */
    private Map<String, MessageRow> messageRows;
    /**
     * excel 表头，key Sheet名称
     */
    private Map<String, Map<Integer, ReadCellData<?>>> headMaps;
    /**
     * excel读实例
     */
    private SimpleExcelReader simpleExcelReader;
    /**
     * excel写实例
     */
    private SimpleExcelWriter simpleExcelWriter;

    private Map<String, Object> params;

    /**
     * 支持的最大单条数据条数
     */
    private Integer maxSize;

    private IAuthorizedUser authorizedUser;

    private Map<String, Integer> sheetHeaderMap;

    private TrailInfo trailInfo;

    /**
     * Private so that instances come from Builder.build, which has already supplied the default
     * target path and row limit; the reader, writer and input stream stay null until their setters
     * are called.
     */
    private Context(ExcelFileDTO fileDTO, BusinessType businessType, ExcelBook excelBook,
                    Class<?> clazz, String sourceFilePath, String targetFilePath,
                    IAuthorizedUser authorizedUser, Map<String, Object> params, Integer maxSize,
                    Map<String, Integer> sheetHeaderMap, TrailInfo trailInfo) {
        this.fileDTO = fileDTO;
        this.businessType = businessType;
        this.excelBook = excelBook;
        this.clazz = clazz;
        this.sourceFilePath = sourceFilePath;
        // Both per-sheet maps start empty; as ConcurrentHashMap they reject null keys, so a null
        // sheet name passed to the lookup and record methods throws NullPointerException.
        this.messageRows = new ConcurrentHashMap<>(6);
        this.headMaps = new ConcurrentHashMap<>(6);
        this.targetFilePath = targetFilePath;
        this.authorizedUser = authorizedUser;
        this.params = params;
        this.maxSize = maxSize;
        this.sheetHeaderMap = sheetHeaderMap;
        this.trailInfo = trailInfo;
    }

    public static Builder builder(){
        return new Builder();
    }


    public SimpleExcelReader getSimpleExcelReader() {
        return simpleExcelReader;
    }

    public void setSimpleExcelReader(SimpleExcelReader simpleExcelReader) {
        this.simpleExcelReader = simpleExcelReader;
    }

    /**
     * Returns null for a sheet whose header was never stored with setHeadMap.
     */
    public Map<Integer, ReadCellData<?>> getHeadMap(String sheetName) {
        return headMaps.get(sheetName);
    }

    public void setHeadMap(String sheetName, Map<Integer, ReadCellData<?>> headMap) {
        headMaps.put(sheetName, headMap);
    }

    public List<ExcelSheet> excelSheets(){
        return excelBook.getExcelSheets();
    }

    /**
     * Integer division by 1000, then one less when the quotient is positive: 5000 gives 5 then 4,
     * 1500 gives 1 then 0, and 999 gives 0 and stays 0. maxSize is unboxed here, so a null set
     * through setMaxSize throws NullPointerException.
     */
    public int getMaxPageSize() {
        int pageSize = maxSize / 1000;
        if (pageSize > 0) {
            pageSize--;
        }
        return pageSize;
    }

    /**
     * On a rerun file the stored value is serialized to JSON and parsed back as clazz, so a value
     * held in another shape with matching JSON still comes back as clazz; otherwise it is an
     * unchecked cast and a mismatched type only fails where the caller uses the result. An absent
     * key gives null on the non-rerun path.
     */
    public <T> T getParam(String key, Class<T> clazz) {
        if (fileDTO.getRerun()) {
            String jsonStr = JsonUtils.toJson(params.get(key));
            return JsonUtils.fromJson(jsonStr, clazz);
        }
        return (T) params.get(key);
    }

    /**
     * Merges by sheet name: when the sheet already has a MessageRow the incoming rows are copied
     * into it with putAll and the passed object itself is not kept; otherwise the passed object is
     * stored and later merges change it in place.
     */
    public void messageRow(final String sheetName, MessageRow messageRow) {
        if (messageRows.containsKey(sheetName)) {
            MessageRow messageRowTemp = messageRows.get(sheetName);
            messageRowTemp.putAll(messageRow.getRows());
            this.messageRows.put(sheetName, messageRowTemp);
        } else {
            this.messageRows.put(sheetName, messageRow);
        }
    }

    /**
     * Records a failure for one row, creating the sheet's MessageRow on first use, and returns it
     * so the caller can keep adding to the same object.
     */
    public MessageRow messageRow(final String sheetName, final Integer index, final String message) {
        MessageRow existMessageRow;
        if (this.messageRows.containsKey(sheetName)) {
            existMessageRow = this.messageRows.get(sheetName);
        } else {
            existMessageRow = new MessageRow(sheetName);
        }
        existMessageRow.fail(index, message);
        this.messageRows.put(sheetName, existMessageRow);
        return existMessageRow;
    }

    /**
     * Success is only recorded on a sheet that already has a MessageRow from a failure or a merge;
     * for any other sheet the call just logs a warning and the row's outcome is not kept.
     */
    public void success(final String sheetName, final Integer rowIndex) {
        MessageRow existMessageRow = this.messageRows.get(sheetName);
        if (existMessageRow == null) {
            String message = "sheet(" + sheetName + "不存在";
            logger.warn(message);
        } else {
            existMessageRow.success(rowIndex);
        }
    }

    public void setFileDTO(ExcelFileDTO fileDTO) {
        this.fileDTO = fileDTO;
    }

    public void setBusinessType(BusinessType businessType) {
        this.businessType = businessType;
    }

    public void setExcelBook(ExcelBook excelBook) {
        this.excelBook = excelBook;
    }

    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    public void setIs(InputStream is) {
        this.is = is;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    /**
     * Replaces the ConcurrentHashMap made by the constructor with whatever map is passed; the
     * record methods then work on that map.
     */
    public void setMessageRows(Map<String, MessageRow> messageRows) {
        this.messageRows = messageRows;
    }

    public void setHeadMaps(Map<String, Map<Integer, ReadCellData<?>>> headMaps) {
        this.headMaps = headMaps;
    }

    public void setSimpleExcelWriter(SimpleExcelWriter simpleExcelWriter) {
        this.simpleExcelWriter = simpleExcelWriter;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public void setAuthorizedUser(IAuthorizedUser authorizedUser) {
        this.authorizedUser = authorizedUser;
    }

    public void setSheetHeaderMap(Map<String, Integer> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public void setTrailInfo(TrailInfo trailInfo) {
        this.trailInfo = trailInfo;
    }

    public ExcelFileDTO getFileDTO() {
        return fileDTO;
    }

    public BusinessType getBusinessType() {
        return businessType;
    }

    public ExcelBook getExcelBook() {
        return excelBook;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public InputStream getIs() {
        return is;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public Map<String, MessageRow> getMessageRows() {
        return messageRows;
    }

    public Map<String, Map<Integer, ReadCellData<?>>> getHeadMaps() {
        return headMaps;
    }

    public SimpleExcelWriter getSimpleExcelWriter() {
        return simpleExcelWriter;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public IAuthorizedUser getAuthorizedUser() {
        return authorizedUser;
    }

    public Map<String, Integer> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public TrailInfo getTrailInfo() {
        return trailInfo;
    }

    /**
     * Collects constructor inputs; params is created in the builder's constructor, so build never
     * hands the Context a null params map.
     */
    public static final class Builder {
        private ExcelFileDTO fileDTO;
        private BusinessType businessType;
        private ExcelBook excelBook;
        private Class<?> clazz;
        private String sourceFilePath;
        private String targetFilePath;
        private IAuthorizedUser authorizedUser;
        private final Map<String, Object> params;
        private Integer maxSize;
        private Map<String, Integer> sheetHeaderMap;
        private TrailInfo trailInfo;

        private Builder() {
            params = new HashMap<>(2);
        }

        public Builder sheetHeaderMap(Map<String, Integer> sheetHeaderMap) {
            this.sheetHeaderMap = sheetHeaderMap;
            return this;
        }

        public Builder fileDTO(ExcelFileDTO fileDTO) {
            this.fileDTO = fileDTO;
            return this;
        }

        public Builder businessType(BusinessType businessType) {
            this.businessType = businessType;
            return this;
        }

        public Builder excelBook(ExcelBook excelBook) {
            this.excelBook = excelBook;
            return this;
        }

        public Builder clazz(Class<?> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Builder sourceFilePath(String sourceFilePath) {
            this.sourceFilePath = sourceFilePath;
            return this;
        }

        public Builder targetFilePath(String targetFilePath) {
            this.targetFilePath = targetFilePath;
            return this;
        }

        public Builder authorizedUser(IAuthorizedUser authorizedUser) {
            this.authorizedUser = authorizedUser;
            return this;
        }

        /**
         * A null map is ignored; entries are added to what is already collected, and a repeated
         * key takes the later value.
         */
        public Builder params(Map<String, Object> params) {
            if (null != params) {
                this.params.putAll(params);
            }
            return this;
        }

        public Builder params(String key, Object value) {
            this.params.put(key, value);
            return this;
        }

        /**
         * Rejects zero and negative limits; the parameter is unboxed, so passing null throws
         * NullPointerException rather than falling back to the default in build.
         */
        public Builder maxSize(Integer maxSize) {
            if (maxSize <= 0) {
                throw new IllegalArgumentException("导出限制最大行数应该大于0");
            }
            this.maxSize = maxSize;
            return this;
        }

        /**
         * A blank target path is replaced by a newly generated one and an unset row limit by the
         * configured default. The builder's params map is passed on as is, so params calls made on
         * this builder after build also change the built Context.
         */
        public Context build(){
            if(StringUtils.isBlank(targetFilePath)) {
                targetFilePath = ExcelFile.createExcelFilePath();
            }

            if(maxSize == null){
                maxSize = ExcelConfig.getLimitMaxSize();
            }

            return new Context(fileDTO, businessType, excelBook, clazz, sourceFilePath,
                    targetFilePath, authorizedUser, params, maxSize, sheetHeaderMap, trailInfo);
        }

        public Builder trailInfo(TrailInfo trailInfo) {
            this.trailInfo = trailInfo;
            return this;
        }
    }
}
