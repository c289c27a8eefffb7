/*
 * Carries the state of one Excel import or export run: input and output paths, the workbook
 * description, request parameters, the row limit and per-sheet results. Instances come only from
 * Builder, whose build step fills in a random target path and the configured row limit when they
 * are absent. During reading, SimpleDataReadListener stores each sheet's header row here through
 * setHeadMap. The messageRow and success methods record per-row failures and successes, keyed by
 * sheet name, in concurrent maps.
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

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@ToString
@Slf4j
@Getter
@Setter
public class Context {
    private ExcelFileDTO fileDTO;
    private BusinessType businessType;
    private ExcelBook excelBook;
    private Class<?> clazz;
    private String sourceFilePath;
    private InputStream is;
    private String targetFilePath;
    /**
     * Per-sheet outcome records keyed by sheet name; a sheet gets an entry only through
     * messageRow, never through success.
     */
    private Map<String, MessageRow> messageRows;
    /**
     * Header cells of each sheet, keyed by sheet name and then by column index.
     */
    private Map<String, Map<Integer, ReadCellData<?>>> headMaps;
    @Setter
    @Getter
    private SimpleExcelReader simpleExcelReader;
    @Setter
    @Getter
    private SimpleExcelWriter simpleExcelWriter;

    private Map<String, Object> params;
    private Integer maxSize;
    private IAuthorizedUser authorizedUser;
    private Map<String, Integer> sheetHeaderMap;
    private TrailInfo trailInfo;


    private Context(ExcelFileDTO fileDTO,
                    final BusinessType businessType,
                    final ExcelBook excelBook, final Class<?> clazz,
                    final String sourceFilePath,
                    final String targetFilePath,
                    final IAuthorizedUser authorizedUser, Map<String, Object> params, Integer maxSize,
                    Map<String, Integer> sheetHeaderMap,  final TrailInfo trailInfo) {
        this.fileDTO = fileDTO;
        this.businessType = businessType;
        this.excelBook = excelBook;
        this.clazz = clazz;
        this.sourceFilePath = sourceFilePath;
        // Both result maps start empty and are ConcurrentHashMaps, so individual gets and puts can
        // run from several threads.
        this.messageRows = new ConcurrentHashMap<>(6);
        this.headMaps = new ConcurrentHashMap<>(6);
        this.targetFilePath = targetFilePath;
        this.authorizedUser = authorizedUser;
        this.params = params;
        this.maxSize = maxSize;
        this.sheetHeaderMap = sheetHeaderMap;
        this.trailInfo = trailInfo;
    }

    public static Builder builder() {
        return new Builder();
    }


    public Map<Integer, ReadCellData<?>> getHeadMap(String sheetName) {
        return this.headMaps.get(sheetName);
    }

    public void setHeadMap(String sheetName, Map<Integer, ReadCellData<?>> headMap) {
        this.headMaps.put(sheetName, headMap);
    }

    public List<ExcelSheet> excelSheets() {
        return this.excelBook.getExcelSheets();
    }

    /**
     * Derives a page bound from maxSize in pages of PAGE_SIZE rows, minus one when non-zero. For
     * example, 5000 gives 5 and then 4, 1500 gives 1 and then 0, and 999 gives 0 directly; integer
     * division drops any partial page.
     */
    public int getMaxPageSize() {
        int pageSize = maxSize / ExcelFile.PAGE_SIZE;
        return pageSize > 0 ? pageSize - 1 : pageSize;
    }

    /**
     * For a rerun the stored value is serialised to JSON and read back as clazz, which turns
     * generic maps into the requested type. Otherwise the stored object is returned through an
     * unchecked cast, so a wrong type shows up as a ClassCastException at the caller.
     */
    public <T> T getParam(String key, Class<T> clazz) {
        if (fileDTO.getRerun()) {
            String jsonStr = JsonUtils.toJson(params.get(key));
            return JsonUtils.fromJson(jsonStr, clazz);
        } else {
            return (T) params.get(key);
        }
    }

    /**
     * Merges the given rows into the sheet's existing record, or stores the given object itself
     * when the sheet has no record yet.
     */
    public void messageRow(String sheetName, MessageRow messageRow) {
        MessageRow existMessageRow;
        if (messageRows.containsKey(sheetName)) {
            existMessageRow = messageRows.get(sheetName);
            existMessageRow.putAll(messageRow.getRows());
            messageRows.put(sheetName, existMessageRow);
        } else {
            messageRows.put(sheetName, messageRow);
        }
    }

    /**
     * Records a failure message for one row, creating the sheet's record on first use, and returns
     * that record so the caller can keep adding to it.
     */
    public MessageRow messageRow(String sheetName, Integer index, String message) {
        MessageRow existMessageRow;
        if (messageRows.containsKey(sheetName)) {
            existMessageRow = messageRows.get(sheetName);
        } else {
            existMessageRow = new MessageRow(sheetName);
        }
        existMessageRow.fail(index, message);
        messageRows.put(sheetName, existMessageRow);
        return existMessageRow;
    }

    /**
     * Marks a row as successful only in an existing sheet record; for an unknown sheet it logs a
     * warning and the success is not counted.
     */
    public void success(String sheetName, Integer rowIndex) {
        MessageRow existMessageRow = messageRows.get(sheetName);
        if (existMessageRow == null) {
            String message = StringUtils.join("sheet(", sheetName, "不存在");
            log.warn(message);
        } else {
            existMessageRow.success(rowIndex);
        }
    }


    /**
     * Collects the settings for a Context. Every setter returns the builder for chaining, and only
     * maxSize is checked before build.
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

        /**
         * Parameters are copied into this builder-owned map, so later changes to a caller's map do
         * not reach the Context.
         */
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

        public Builder clazz(final Class<?> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Builder sourceFilePath(final String sourceFilePath) {
            this.sourceFilePath = sourceFilePath;
            return this;
        }

        public Builder targetFilePath(final String targetFilePath) {
            this.targetFilePath = targetFilePath;
            return this;
        }

        public Builder authorizedUser(final IAuthorizedUser authorizedUser) {
            this.authorizedUser = authorizedUser;
            return this;
        }

        /**
         * A null map is ignored; keys that are already present are overwritten by the new values.
         */
        public Builder params(final Map<String, Object> params) {
            if (null != params) {
                this.params.putAll(params);
            }
            return this;
        }

        public Builder params(final String key, final Object value) {
            this.params.put(key, value);
            return this;
        }

        public Builder maxSize(Integer maxSize) {
            // Rejects zero and negative limits up front.
            if (maxSize <= 0) {
                throw new IllegalArgumentException("导出限制最大行数应该大于0");
            }
            this.maxSize = maxSize;
            return this;
        }

        /**
         * Fills defaults before constructing. A blank or null target path gets a fresh path from
         * ExcelFile.createExcelFilePath, and a missing maxSize takes
         * ExcelConfig.getLimitMaxSize().
         */
        public Context build() {
            if (StringUtils.isBlank(targetFilePath)) {
                targetFilePath = ExcelFile.createExcelFilePath();
            }

            if (maxSize == null) {
                maxSize = ExcelConfig.getLimitMaxSize();
            }
            return new Context(fileDTO, businessType, excelBook, clazz, sourceFilePath, targetFilePath, authorizedUser, params, maxSize, sheetHeaderMap, trailInfo);
        }

        public Builder trailInfo(TrailInfo trailInfo) {
            this.trailInfo = trailInfo;
            return this;
        }
    }
}
