package com.calnelor.utils.excel;

import java.util.Arrays;
import java.util.Map;

/**
 * The service package file: sheet "产品服务包" (service packages) and sheet "关联功能集" (resource sets
 * bound to them).
 */
public final class ServicePackageExcelUtils {

    private static final Map<String, String> SERVICE_PACKAGE_COLUMNS = TitleSheets.columns(ServicePackageEnum.values(), ServicePackageEnum::getTitle, ServicePackageEnum::getFieldName);
    private static final Map<String, String> RESOURCESET_COLUMNS = TitleSheets.columns(SimpleResourcesetEnum.values(), SimpleResourcesetEnum::getTitle, SimpleResourcesetEnum::getFieldName);

    private ServicePackageExcelUtils() {
    }

    /**
     * Reads the service packages and resource sets of the file at {@code filePath}.
     */
    public static ServicePackageWrapper extract(String filePath) {
        ServicePackageListListener packageListener = new ServicePackageListListener();
        TitleSheets.read(filePath, 0, packageListener);
        SimpleResourcesetListener resourcesetListener = new SimpleResourcesetListener();
        TitleSheets.read(filePath, 1, resourcesetListener);
        ServicePackageWrapper wrapper = new ServicePackageWrapper();
        wrapper.setServicePackages(packageListener.getData());
        wrapper.setResourcesets(resourcesetListener.getData());
        return wrapper;
    }

    /**
     * Writes {@code wrapper} to {@code filePath} as xlsx; the reason column only when the wrapper
     * does not skip it.
     */
    public static void writeV2007(String filePath, ServicePackageWrapper wrapper) {
        TitleSheets.write(filePath, Arrays.asList(
                new TitleSheets.Sheet("产品服务包", TitleSheets.columns(SERVICE_PACKAGE_COLUMNS, wrapper.isSkipReason()), wrapper.getServicePackages()),
                new TitleSheets.Sheet("关联功能集", TitleSheets.columns(RESOURCESET_COLUMNS, wrapper.isSkipReason()), wrapper.getResourcesets())));
    }
}
