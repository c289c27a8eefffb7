package com.calnelor.utils.excel;

import com.calnelor.domain.resource.ResourceExtendDto;

import java.util.Arrays;
import java.util.Map;

/**
 * The resource set file: sheet "功能集" (resource sets) and sheet "资源码" (resources bound to them).
 */
public final class ResourcesetExcelUtils {

    private static final Map<String, String> RESOURCESET_COLUMNS = TitleSheets.columns(ResourcesetEnum.values(), ResourcesetEnum::getTitle, ResourcesetEnum::getFieldName);

    private ResourcesetExcelUtils() {
    }

    /**
     * Reads the resource sets and resources of the file at {@code filePath}.
     */
    public static ResourcesetWrapper extract(String filePath) {
        ResourcesetListener listener = new ResourcesetListener();
        TitleSheets.read(filePath, 0, listener);
        ResourcesetWrapper wrapper = new ResourcesetWrapper();
        wrapper.setResourcesets(listener.getData());
        wrapper.setResources(TitleSheets.readBeans(filePath, 1, ResourceExcelUtils.RESOURCE_COLUMNS, ResourceExtendDto::new));
        return wrapper;
    }

    /**
     * Writes {@code wrapper} to {@code filePath} as xlsx; the reason column only when the wrapper
     * does not skip it.
     */
    public static void writeV2007(String filePath, ResourcesetWrapper wrapper) {
        TitleSheets.write(filePath, Arrays.asList(
                new TitleSheets.Sheet("功能集", TitleSheets.columns(RESOURCESET_COLUMNS, wrapper.isSkipReason()), wrapper.getResourcesets()),
                new TitleSheets.Sheet("资源码", TitleSheets.columns(ResourceExcelUtils.RESOURCE_COLUMNS, wrapper.isSkipReason()), wrapper.getResources())));
    }
}
