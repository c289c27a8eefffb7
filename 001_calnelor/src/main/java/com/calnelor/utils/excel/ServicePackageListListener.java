/*
 * EasyExcel row listener that turns sheet rows into ServicePackageExtendDto objects. Rows are
 * ignored until one whose first cell trims to "序号" arrives, and that row becomes the column
 * titles. Each later row builds one DTO: every title is looked up in ServicePackageEnum, its field
 * name becomes a setter name, and the cell text is converted by MyStringUtils.transValue before
 * the setter is invoked reflectively. The collected DTOs are read through getData after parsing.
 */
package com.calnelor.utils.excel;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.domain.resource.ServicePackageExtendDto;
import com.calnelor.tenant.core.exception.UnknownException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class ServicePackageListListener extends AnalysisEventListener {

    private static final Logger log = LoggerFactory.getLogger(ServicePackageListListener.class);

    public static final int IMPORT_LIMIT = 1000;

    private List<ServicePackageExtendDto> data = new ArrayList<>();
    /**
     * Header row keyed by column index. It stays null until the "序号" row is seen, and that
     * switches invoke from searching for the header to mapping data.
     */
    private Map titleList = null;

    private int rowNo = 0;
    private boolean isEnd = false;

    @Override
    public void invoke(Object object, AnalysisContext context) {

        rowNo++;
        Map item = (Map) object;
        if(item == null || item.isEmpty()) {
            return;
        }
        // Cells are cast to String, so the row map must hold text keyed by column index. A
        // non-text cell would fail the cast.
        String firstColumn = (String) item.get(0);
        if(titleList == null) { //判断是否为表头的 正常情况获取到的为null
            if(firstColumn != null && StringUtils.equals(firstColumn.trim(), "序号")) {
                this.titleList = item;
            }
        } else {
            if(isEnd){
                return;
            }
            // With IMPORT_LIMIT 1000, this fires once 1000 rows are already collected, so the
            // 1001st data row is the first one rejected.
            if (data.size() >= IMPORT_LIMIT) {
                throw new UnknownException("导入文件内容行数不能超过" + IMPORT_LIMIT + "行。");
            }
            ServicePackageExtendDto servicePackageExtendDto = new ServicePackageExtendDto();
            Class<? extends ServicePackageExtendDto> classObj = servicePackageExtendDto.getClass();
            // Columns follow the header's indices. A data row shorter than the header yields null
            // cells, and transValue turns those into null, so no setter is called.
            for (int i = 0; i < titleList.size(); i++) {
                String title = (String) titleList.get(i);
                if(StringUtils.equals(title, "序号")) {
                    continue;
                }
                ServicePackageEnum servicePackageEnum = ServicePackageEnum.getItemByTitle(title);
                if(servicePackageEnum == null) {
                    continue;
                }
                Method method = null;
                try {
                    // Every public method is scanned and the last name match wins. For example,
                    // field name "name" is searched as "setName".
                    Method[] methods = classObj.getMethods();
                    for (Method oneMethod : methods) {
                        if (StringUtils.equals(oneMethod.getName(), "set"+servicePackageEnum.getFieldName().substring(0, 1).toUpperCase()+servicePackageEnum.getFieldName().substring(1))) {
                            method = oneMethod;
                        }
                    }
                    if (method != null) {
                        String value = (String) item.get(i);
                        // Only the first parameter type guides conversion. A blank cell leaves the
                        // field at its default.
                        Object transValue = MyStringUtils.transValue(method.getParameterTypes()[0], value);
                        if (transValue != null) {
                            method.invoke(servicePackageExtendDto, transValue);
                        }
                    }
                } catch (Exception e) {
                    // A reflection or number-parsing failure is only logged. Just that cell is
                    // lost, and the row is still added.
                    log.error("系统异常", e);
                }
            }
            // Added even when no cell matched, so a row whose titles are all unknown still yields
            // an empty DTO.
            data.add(servicePackageExtendDto);
        }
    }

    /**
     * Nothing to finish, because each row was already appended to data in invoke.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
    }

    public List<ServicePackageExtendDto> getData() {
        return data;
    }

    /**
     * Replaces the target list; rows parsed afterwards are appended to the list passed in.
     */
    public void setData(List<ServicePackageExtendDto> data) {
        this.data = data;
    }
}
