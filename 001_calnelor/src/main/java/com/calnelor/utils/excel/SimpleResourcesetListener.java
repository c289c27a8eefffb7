/*
 * EasyExcel row listener that fills ResourcesetExtendDto objects from sheet rows. The first row
 * whose first cell trims to "序号" is kept as the header. Each following row is mapped cell by cell:
 * the column title picks a SimpleResourcesetEnum entry, its field name is turned into a setter,
 * and MyStringUtils.transValue converts the text to the setter's parameter type. The finished DTOs
 * accumulate in data for getData.
 */
package com.calnelor.utils.excel;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.domain.resource.ResourcesetExtendDto;
import com.calnelor.tenant.core.exception.UnknownException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@SuppressWarnings("rawtypes")
public class SimpleResourcesetListener extends AnalysisEventListener {

    private static final Logger log = LoggerFactory.getLogger(SimpleResourcesetListener.class);

    public static final int IMPORT_LIMIT = 1000;

    private List<ResourcesetExtendDto> data = new ArrayList<>();
    /**
     * Column titles by index. Null means the header has not been met yet, so rows before it are
     * dropped.
     */
    private Map titleList = null;

    private int rowNo = 0;
    private boolean isEnd = false;

    @Override
    public void invoke(Object object, AnalysisContext context) {
        rowNo++;
        Map item = (Map) object;
        // CollectionUtils.isEmpty covers both a null row and a row without cells.
        if (CollectionUtils.isEmpty(item)) {
            return;
        }
        // The cell is cast to String, so the row map has to carry text values keyed by column
        // index.
        String firstColumn = (String) item.get(0);
        if (titleList == null) { //判断是否为表头的 正常情况获取到的为null
            if (firstColumn != null && StringUtils.equals(firstColumn.trim(), "序号")) {
                this.titleList = item;
            }
        } else {
            if(isEnd){
                return;
            }
            // With IMPORT_LIMIT 1000, the check trips once 1000 rows are already held, so the
            // 1001st data row throws.
            if (data.size() >= IMPORT_LIMIT) {
                throw new UnknownException("导入文件内容行数不能超过" + IMPORT_LIMIT + "行。");
            }
            ResourcesetExtendDto resourcesetExtendDto = new ResourcesetExtendDto();
            Class<? extends ResourcesetExtendDto> classObj = resourcesetExtendDto.getClass();

            // Loops over header positions. A cell missing from a short data row reads as null and
            // is skipped after conversion.
            for (int i = 0; i < titleList.size(); i++) {
                String title = (String) titleList.get(i);
                if(StringUtils.equals(title, "序号")) {
                    continue;
                }
                SimpleResourcesetEnum simpleResourcesetEnum = SimpleResourcesetEnum.getItemByTitle(title);
                if (simpleResourcesetEnum == null) {
                    continue;
                }
                Method method = null;
                try {
                    Method[] methods = classObj.getMethods();
                    // Looks for "set" plus the field name with its first letter upper-cased. For
                    // example, field "type" gives "setType"; if several methods match, the last
                    // one found is used.
                    for (Method oneMethod : methods) {
                        if (StringUtils.equals(oneMethod.getName(), "set" + simpleResourcesetEnum.getFieldName().substring(0, 1).toUpperCase()+simpleResourcesetEnum.getFieldName().substring(1))) {
                            method = oneMethod;
                        }
                    }
                    if (method != null) {
                        String value = (String) item.get(i);
                        // Conversion depends on the setter's first parameter type. Blank text
                        // produces null and the field keeps its default.
                        Object transValue = MyStringUtils.transValue(method.getParameterTypes()[0], value);
                        if (transValue != null) {
                            method.invoke(resourcesetExtendDto, transValue);
                        }
                    }
                } catch (Exception e) {
                    // Any reflection or number-conversion error is logged and only drops that
                    // cell, not the row.
                    log.error("系统异常", e);
                }
            }
            // The DTO is kept even if none of its columns were recognised.
            data.add(resourcesetExtendDto);
        }
    }

    /**
     * No work at the end of parsing, since rows are stored as they arrive.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
    }

    public List<ResourcesetExtendDto> getData() {
        return data;
    }

    /**
     * Swaps in a caller-supplied list that later rows are appended to.
     */
    public void setData(List<ResourcesetExtendDto> data) {
        this.data = data;
    }
}
