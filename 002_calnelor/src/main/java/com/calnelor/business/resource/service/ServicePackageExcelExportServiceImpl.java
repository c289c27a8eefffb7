/*
 * Imports and exports service-package data as an Excel workbook with two sheets: one of packages
 * and one of package-to-resource-set links. On import, importExcel picks a row handler by sheet
 * name. Each handler checks the row's validation flag, looks up the referenced package, resource
 * set or app, calls the package service to create, update, bind or unbind, and records per-row
 * success or failure in a MessageRow handed back to the Context. On export, write pages through
 * the package service 1000 records at a time, maps each record to the sheet's row type and fills
 * the named sheet.
 */
package com.calnelor.business.resource.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.bo.ServicePackageQueryBo;
import com.calnelor.business.app.service.AppService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.resource.dto.ServicePackageExcelDTO;
import com.calnelor.business.resource.dto.ServicePackageResourceSetExcelDTO;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.dto.resource.ServicePackageDTO;
import com.calnelor.dto.resource.ServicePackageResourceSetDTO;
import com.calnelor.entity.App;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ServicePackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.NumberUtils;

/**
 * 产品服务包监听.
 */
@Service
public class ServicePackageExcelExportServiceImpl implements ExcelWriteService, ExcelReaderService {

    private static final Logger log = LoggerFactory.getLogger(ServicePackageExcelExportServiceImpl.class);

    /**
     * Failure texts for rows whose package, resource set or app cannot be found; callers prefix
     * them with the offending code or id in 【】 brackets.
     */
    protected static final class Message {
        public static final String SERVICE_PACKAGE_NOT_FIND = "产品服包数据不存在";
        public static final String RESOURCE_SET_NOT_FIND = "功能集数据不存在";
        public static final String APP_NOT_FIND = "APP的数据不存在";
    }
    /**
     * Injected through the constructor: lookups by code and all writes go through the package and
     * resource-set services, while the app service only supplies the list of valid app ids.
     */
    private final ServicePackageService servicePackageService;
    private final ResourcesetService resourcesetService;
    private final AppService appService;

    public ServicePackageExcelExportServiceImpl(ServicePackageService servicePackageService,
                                                ResourcesetService resourcesetService, AppService appService) {
        this.servicePackageService = servicePackageService;
        this.resourcesetService = resourcesetService;
        this.appService = appService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.SERVICE_PACKAGE_EXCEL_FILE;
    }

    /**
     * Walks every sheet in the uploaded book and dispatches on the exact sheet name, so a sheet
     * with any other name is never read. Each branch creates its own MessageRow, which keeps
     * results separate per sheet. The listener hands the parsed rows of that sheet to the matching
     * save method.
     */
    @Override
    public Context importExcel(Context context) {

        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for(ExcelSheet sheet: sheets) {

            String sheetName = sheet.getSheetName();

            if ("产品服务包".equals(sheetName)) {
                MessageRow messageRows = new MessageRow(sheetName);

                // The app ids are fetched once, before the sheet is read, and reused for every
                // row, so an app created during the import is not seen. If there are no apps,
                // every row fails its app check.
                List<Long> appIds = findAllByApp();

                AnalysisEventListener<ServicePackageExcelDTO> excelDataListener = SimpleDataReadListener.listener(context, rows -> saveServicePackage(messageRows, context, rows, appIds));
                context.getSimpleExcelReader().read(ServicePackageExcelDTO.class, excelDataListener, sheetName);
            } else if ("关联功能集".equals(sheetName)) {
                MessageRow messageRows = new MessageRow(sheetName);

                AnalysisEventListener<ServicePackageResourceSetExcelDTO> excelDataListener = SimpleDataReadListener.listener(context, rows -> saveServicePackageResourceSet(messageRows, context, rows));
                context.getSimpleExcelReader().read(ServicePackageResourceSetExcelDTO.class, excelDataListener, sheetName);
            }
        }

        return context;
    }

    /**
     * Handles one list of parsed link rows and returns without touching the context when the list
     * is null or empty. Actions other than 绑定 and 解绑 produce neither a success nor a failure
     * entry. An unexpected exception from a row is logged and recorded as, for example, "绑定数据失败",
     * and the loop moves on to the next row.
     */
    private void saveServicePackageResourceSet(MessageRow messageRows, Context context, List<ServicePackageResourceSetExcelDTO> rows) {
        if (CollectionUtils.isEmpty(rows))
            return;

        for (ServicePackageResourceSetExcelDTO row : rows) {
            try {

                // Rows flagged invalid during parsing are failed with their own validation message
                // and never reach a lookup.
                if (!row.getValidatedStatus()) {
                    messageRows.fail(row.getRowIndex(), row.getValidatedMessage());
                    continue;
                }

                if ("绑定".equals(row.getAction())) {
                    bindResourceSets(messageRows, row);
                } else if ("解绑".equals(row.getAction())) {
                    unBindResourceSets(messageRows, row);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                messageRows.fail(row.getRowIndex(), row.getAction() + "数据失败");
            }
        }

        // Publishes the MessageRow under its sheet name. The instance is captured by the listener
        // lambda, so if the listener invokes this more than once, each call hands over the same,
        // growing instance.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Removes one package-to-resource-set link. Both codes must resolve, package first; the first
     * one missing stops the row with a not-found message naming that code. An
     * IllegalArgumentException from either lookup is recorded with its own message, and errors
     * from the unbind call itself are prefixed with "解绑:".
     */
    private void unBindResourceSets(MessageRow messageRows, ServicePackageResourceSetExcelDTO row) {
        String servicePackageCode = row.getServicePackageCode();
        Optional<ServicePackage> servicePackageOptional;

        try {
            servicePackageOptional = findByServicePackageCode(servicePackageCode);
            if (!servicePackageOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + servicePackageCode + "】" + Message.SERVICE_PACKAGE_NOT_FIND);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        String resourceSetCode = row.getResourceSetCode();

        Optional<Resourceset> resourceSetOptional;
        try {
            resourceSetOptional = findByResourceSetCode(resourceSetCode);
            if (!resourceSetOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + resourceSetCode + "】" + Message.RESOURCE_SET_NOT_FIND);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        if (!resourceSetOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "【" + resourceSetCode + "】" + Message.RESOURCE_SET_NOT_FIND);
            return;
        }

        try {
            // Unbinding is done by the two database ids, not by the codes from the sheet.
            Long servicePackageId = servicePackageOptional.get().getServicePackageId();
            Long resourceSetId = resourceSetOptional.get().getResourcesetId();

            servicePackageService.unBindResourceSets(servicePackageId, resourceSetId);

            messageRows.success(row.getRowIndex());

        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), "解绑:" + e.getMessage());
        }
    }

    /**
     * Adds one resource set to an existing package, using the same lookup order and failure
     * messages as unbinding; a failure in the service call is prefixed with "绑定:".
     */
    private void bindResourceSets(MessageRow messageRows, ServicePackageResourceSetExcelDTO row) {
        String servicePackageCode = row.getServicePackageCode();
        Optional<ServicePackage> servicePackageOptional;

        try {
            servicePackageOptional = findByServicePackageCode(servicePackageCode);
            if (!servicePackageOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + servicePackageCode + "】" + Message.SERVICE_PACKAGE_NOT_FIND);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        String resourceSetCode = row.getResourceSetCode();
        Optional<Resourceset> resourceSetOptional;
        try {
            resourceSetOptional = findByResourceSetCode(resourceSetCode);
            if (!resourceSetOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + resourceSetCode + "】" + Message.RESOURCE_SET_NOT_FIND);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        // The request carries a single resource-set id and sets overwrite to false. Unlike
        // unbinding, the service receives the package entity itself rather than its id.
        ServicePackageModel.Request.BindResourceSets bindResourceSets = new ServicePackageModel.Request.BindResourceSets();
        bindResourceSets.setOverwrite(false);
        bindResourceSets.setResourcesetIds(Arrays.asList(resourceSetOptional.get().getResourcesetId()));

        try {
            servicePackageService.bindResourceSets(servicePackageOptional.get(), bindResourceSets);

            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), "绑定:" + e.getMessage());
        }
    }

    /**
     * Thin wrappers over the services: an IllegalArgumentException thrown by a lookup passes
     * through to the callers, which turn it into a row failure.
     */
    private Optional<Resourceset> findByResourceSetCode(String resourceSetCode) {
        return resourcesetService.findByResourceSetCode(resourceSetCode);
    }

    private Optional<ServicePackage> findByServicePackageCode(String servicePackageCode) {
        return servicePackageService.findByServicePackageCode(servicePackageCode);
    }

    /**
     * Follows the same batching pattern as the link sheet. Invalid rows are failed with their
     * validation message, and exceptions are logged and recorded as "新建数据失败" or "修改数据失败". The
     * MessageRow is published once for each non-empty list.
     */
    private void saveServicePackage(MessageRow messageRows, Context context, List<ServicePackageExcelDTO> rows, List<Long> appIds) {
        if (CollectionUtils.isEmpty(rows))
            return;

        for (ServicePackageExcelDTO row : rows) {
            try {
                if (!row.getValidatedStatus()) {
                    messageRows.fail(row.getRowIndex(), row.getValidatedMessage());
                    continue;
                }

                // Rows whose action is neither 新建 nor 修改 are skipped silently.
                if ("新建".equals(row.getAction())) {
                    saveServicePackage(messageRows, row, appIds);
                } else  if ("修改".equals(row.getAction())) {
                    updateServicePackage(messageRows, row, appIds);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                messageRows.fail(row.getRowIndex(), row.getAction() + "数据失败");
            }
        }

        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Creates a package from a 新建 row. The checks run in order: the app id must be among the
     * loaded ids, then the package code must not exist yet, and only then is the status parsed and
     * the Save request built. Example: appId "7" with no app 7 loaded fails with "【7】APP的数据不存在"
     * and nothing is written.
     */
    private void saveServicePackage(MessageRow messageRows, ServicePackageExcelDTO row, List<Long> appIds) {
        // Spring's NumberUtils throws IllegalArgumentException on blank, null or non-numeric text.
        // That happens outside the inner try, so the outer loop records the row as "新建数据失败".
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);

        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】" + Message.APP_NOT_FIND);
            return;
        }

        String servicePackageCode = row.getServicePackageCode();

        try {
            Optional<ServicePackage> servicePackageOptional = findByServicePackageCode(servicePackageCode);
            // A code that already exists makes the create fail, so 新建 cannot overwrite an existing
            // package.
            if (servicePackageOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + servicePackageCode + "】产品服包数据已存在");
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        // Parsed the same way as appId, so a blank or non-numeric status throws outside any inner
        // try, and the outer loop records the generic failure. Because this runs after the checks,
        // a missing app or a duplicate code is reported in preference to a bad status.
        Integer status = NumberUtils.parseNumber(row.getStatus(),Integer.class);

        ServicePackageModel.Request.Save save = new ServicePackageModel.Request.Save();
        save.setAppId(appId);
        save.setServicePackageName(row.getServicePackageName());
        save.setServicePackageCode(row.getServicePackageCode());
        save.setServicePackageDesc(row.getServicePackageName());
        save.setStatus(status);

        // Errors from create are stored with their bare message, without a 新建 prefix.
        try {
            servicePackageService.create(save);
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
        }

    }

    /**
     * Collects the id of every app returned by appService.list(); a null or empty result becomes
     * an empty immutable list. Callers test membership with List.contains, a linear scan for each
     * row.
     */
    private List<Long> findAllByApp(){
        List<App> appList = appService.list();
        if (CollectionUtils.isEmpty(appList)) {
            return Collections.emptyList();
        }

        return appList.stream().map(App::getAppId).collect(Collectors.toList());
    }

    /**
     * Updates a package found by the row's code. The app and status checks match creation, but
     * here the code must already exist. The update targets the found package's id and sends the
     * same code back in the request.
     */
    private void updateServicePackage(MessageRow messageRows, ServicePackageExcelDTO row, List<Long> appIds) {
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);

        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】" + Message.APP_NOT_FIND);
            return;
        }

        String servicePackageCode = row.getServicePackageCode();
        Optional<ServicePackage> servicePackageOptional;

        try {
            servicePackageOptional = findByServicePackageCode(servicePackageCode);
            if (!servicePackageOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + servicePackageCode + "】" + Message.SERVICE_PACKAGE_NOT_FIND);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        Integer status = NumberUtils.parseNumber(row.getStatus(),Integer.class);

        ServicePackageModel.Request.Save save = new ServicePackageModel.Request.Save();
        save.setAppId(appId);
        save.setServicePackageName(row.getServicePackageName());
        save.setServicePackageCode(row.getServicePackageCode());
        save.setServicePackageDesc(row.getServicePackageName());
        save.setStatus(status);

        try {
            servicePackageService.update(servicePackageOptional.get().getServicePackageId(), save);
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
        }

    }

    /**
     * Exports the sheets named in the P_QUERY parameter, in that order. Spring BeanUtils copies
     * the query's properties into a ServicePackageQueryBo by name, so only fields that share a
     * name and a compatible type carry over. Sheet names other than the two known ones are
     * skipped.
     */
    @Override
    public void write(Context context) {

        ServicePackageModel.Request.Query query = context.getParam("P_QUERY", ServicePackageModel.Request.Query.class);
        Sort sort = context.getParam("P_SORT", Sort.class);

        List<String> sheetNames = Arrays.asList(query.getSheets());

        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        // Caps how many pages each sheet's loop fetches; see the loop condition.
        Integer maxPageSize = context.getMaxPageSize();

        ServicePackageQueryBo queryBo = new ServicePackageQueryBo();
        BeanUtils.copyProperties(query, queryBo);

        for (String sheetName : sheetNames) {
            if ("产品服务包".equals(sheetName)) {
                // Pages hold 1000 rows. createTime descending is appended after the caller's
                // P_SORT order, so it only breaks ties.
                Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));
                Page<ServicePackageDTO> page;
                // The loop continues while a next page exists and the zero-based number of the
                // page just fetched is below maxPageSize. PageRequest.next() never returns null,
                // so the middle test only advances the request. With maxPageSize 3, pages 0 to 3
                // are fetched, so at most 4000 rows are written.
                do {
                    page = servicePackageService.pagingBy(pageable, queryBo);

                    // Maps each record to a sheet row: a null app id or status becomes an empty
                    // string, and codes and names are trimmed, with null turned into empty.
                    Page<ServicePackageExcelDTO> packageExcelPage = page.map(e -> {
                        ServicePackageExcelDTO dto = new ServicePackageExcelDTO();
                        dto.setAppId(e.getAppId() == null ? "" : String.valueOf(e.getAppId()));
                        dto.setServicePackageCode(StringUtils.trimToEmpty(e.getServicePackageCode()));
                        dto.setServicePackageName(StringUtils.trimToEmpty(e.getServicePackageName()));
                        dto.setStatus(e.getStatus() == null ? "" : String.valueOf(e.getStatus()));
                        return dto;
                    });

                    // Appends this page's rows to the named sheet, so the rows of consecutive
                    // pages accumulate in fetch order.
                    simpleExcelWriter.fill(sheetName, packageExcelPage.getContent());

                } while (page.hasNext() && (pageable = pageable.next()) != null && page.getNumber() < maxPageSize);

                // 导出成功条数
                simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
            }

            // Uses the same paging and limit for link rows; only the two codes are filled, trimmed
            // and with null turned into empty.
            if ("关联功能集".equals(sheetName)) {
                Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));

                Page<ServicePackageResourceSetDTO> page;
                do {
                    page = servicePackageService.pagingByResourceSet(pageable, queryBo);

                    Page<ServicePackageResourceSetExcelDTO> excelPage = page.map(e -> {
                        ServicePackageResourceSetExcelDTO dto = new ServicePackageResourceSetExcelDTO();
                        dto.setResourceSetCode(StringUtils.trimToEmpty(e.getResourceSetCode()));
                        dto.setServicePackageCode(StringUtils.trimToEmpty(e.getServicePackageCode()));
                        return dto;
                    });

                    simpleExcelWriter.fill(sheetName, excelPage.getContent());
                } while (page.hasNext() && (pageable = pageable.next()) != null && page.getNumber() < maxPageSize);

                // Reports the count under the same "SUCCESS_SIZE" key the package sheet uses,
                // computed from the last page fetched.
                simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
            }
        }
    }
}
