/*
 * Converts between the two sheets of the resource file and lists of beans, with TitleSheets doing
 * the reading and writing. The two ordered maps serve twice: as the title-to-field lookup when
 * reading, and as the column order when writing. Reading picks sheets by index, opening the file
 * once per sheet, while writing gives each sheet its name. ResourcesetExcelUtils reuses
 * RESOURCE_COLUMNS for its own second sheet.
 */
package com.calnelor.utils.excel;

import com.calnelor.domain.resource.ResourceExtendDto;
import com.calnelor.domain.resource.ServiceApiExtendDto;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resource file: sheet "资源码" (resources) and sheet "服务API" (service APIs bound to them).
 */
public final class ResourceExcelUtils {

    /**
     * Insertion order matters: write puts these columns in this order after the 序号 column. These
     * maps are package-private so the resource set file can share them.
     */
    static final Map<String, String> RESOURCE_COLUMNS = new LinkedHashMap<>();
    static final Map<String, String> SERVICE_API_COLUMNS = new LinkedHashMap<>();

    static {
        RESOURCE_COLUMNS.put("资源码ID", "resourceId");
        RESOURCE_COLUMNS.put("应用ID", "appId");
        RESOURCE_COLUMNS.put("资源码代码", "resourceCode");
        RESOURCE_COLUMNS.put("资源码名称", "resourceName");
        RESOURCE_COLUMNS.put("资源码描述", "resourceDesc");
        RESOURCE_COLUMNS.put("父级资源码ID", "parentId");
        RESOURCE_COLUMNS.put("父级资源码序号", "parentResourceIndex");
        RESOURCE_COLUMNS.put("关联功能集序号", "relSetIndex");
        RESOURCE_COLUMNS.put("状态", "status");
        // The reason column uses TitleSheets' title as its key, so TitleSheets.columns(map, true)
        // can remove it by that key.
        RESOURCE_COLUMNS.put(TitleSheets.REASON_TITLE, "reason");

        SERVICE_API_COLUMNS.put("服务API ID", "serviceApiId");
        SERVICE_API_COLUMNS.put("应用ID", "appId");
        SERVICE_API_COLUMNS.put("路由ID", "routeId");
        SERVICE_API_COLUMNS.put("服务API名称", "serviceApiName");
        SERVICE_API_COLUMNS.put("服务API路径", "serviceApiPath");
        SERVICE_API_COLUMNS.put("服务API URL", "serviceApiUrl");
        SERVICE_API_COLUMNS.put("请求方法", "requestMethod");
        SERVICE_API_COLUMNS.put("服务API描述", "serviceApiDesc");
        SERVICE_API_COLUMNS.put("关联资源码序号", "relResourceIndex");
        SERVICE_API_COLUMNS.put(TitleSheets.REASON_TITLE, "reason");
    }

    private ResourceExcelUtils() {
    }

    /**
     * Reads the resources and service APIs of the file at {@code filePath}.
     */
    public static ResourceWrapper extract(String filePath) {
        ResourceWrapper wrapper = new ResourceWrapper();
        // Sheet 0 holds resources and sheet 1 holds service APIs. Rows above the 序号 header are
        // skipped. Cells with unknown titles, blank values or values that fail to convert leave
        // their fields unset.
        wrapper.setResources(TitleSheets.readBeans(filePath, 0, RESOURCE_COLUMNS, ResourceExtendDto::new));
        wrapper.setServiceApis(TitleSheets.readBeans(filePath, 1, SERVICE_API_COLUMNS, ServiceApiExtendDto::new));
        return wrapper;
    }

    /**
     * Writes {@code wrapper} to {@code filePath} as xlsx; the reason column only when the wrapper
     * does not skip it.
     */
    public static void writeV2007(String filePath, ResourceWrapper wrapper) {
        TitleSheets.write(filePath, Arrays.asList(
                new TitleSheets.Sheet("资源码", TitleSheets.columns(RESOURCE_COLUMNS, wrapper.isSkipReason()), wrapper.getResources()),
                new TitleSheets.Sheet("服务API", TitleSheets.columns(SERVICE_API_COLUMNS, wrapper.isSkipReason()), wrapper.getServiceApis())));
    }
}
