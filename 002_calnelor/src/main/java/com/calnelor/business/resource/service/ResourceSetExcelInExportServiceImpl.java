/*
 * Moves resource sets and their resource bindings between the database and two Excel sheets, "功能集"
 * for the sets themselves and "资源码" for the set-to-resource links. On import, each known sheet is
 * read into row DTOs, and a callback applies every row's action (create, update, bind or unbind)
 * through the resource set and resource services, recording a per-row success or failure in a
 * MessageRow that is then stored on the Context. On export, the query and sort taken from the
 * Context drive a paged fetch whose pages are mapped back into the same DTOs and filled into the
 * requested sheets. The Context is the only state shared across a call; the service keeps no state
 * of its own beyond its injected collaborators.
 */
package com.calnelor.business.resource.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.bo.ResourceSetQueryBo;
import com.calnelor.business.app.service.AppService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.resource.dto.ResourceSetExcelDTO;
import com.calnelor.business.resource.dto.ResourceSetResourceExcelDTO;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.dto.resource.ResourceSetDTO;
import com.calnelor.dto.resource.ResourceSetResourceDTO;
import com.calnelor.entity.App;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.NumberUtils;

/**
 * Stateless apart from the three injected services, so one instance can serve concurrent imports
 * and exports.
 */
@Service
@Slf4j
public class ResourceSetExcelInExportServiceImpl implements ExcelWriteService, ExcelReaderService {

    private final ResourcesetService resourcesetService;
    private final ResourceService resourceService;
    private final AppService appService;

    public ResourceSetExcelInExportServiceImpl(ResourcesetService resourcesetService,
                                               ResourceService resourceService,
                                               AppService appService) {
        this.resourcesetService = resourcesetService;
        this.resourceService = resourceService;
        this.appService = appService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.RESOURCE_SET_EXCEL_FILE;
    }

    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            String sheetName = sheet.getSheetName();
            if ("功能集".equals(sheetName)) {
                MessageRow messageRows = new MessageRow(sheetName);
                // App ids are loaded once, before the sheet is read, and every create and update
                // row is checked against this same list instead of querying per row.
                List<Long> appIds = findAllByApp();
                AnalysisEventListener<ResourceSetExcelDTO> excelDataListener =
                        SimpleDataReadListener.listener(context, rows -> saveResourceSets(messageRows, context, rows, appIds));
                context.getSimpleExcelReader().read(ResourceSetExcelDTO.class, excelDataListener, sheetName);
                continue;
            }
            if ("资源码".equals(sheetName)) {
                MessageRow messageRows = new MessageRow(sheetName);
                AnalysisEventListener<ResourceSetResourceExcelDTO> excelDataListener =
                        SimpleDataReadListener.listener(context, rows -> saveResourceSetResource(messageRows, context, rows));
                context.getSimpleExcelReader().read(ResourceSetResourceExcelDTO.class, excelDataListener, sheetName);
            }
        }
        return context;
    }

    /**
     * Rows that fail DTO validation are reported with the validator's message. Any exception
     * thrown while handling a row is logged and turned into a failure for that row alone, so one
     * bad row does not stop the rest.
     */
    private void saveResourceSetResource(MessageRow messageRows, Context context, List<ResourceSetResourceExcelDTO> rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        for (ResourceSetResourceExcelDTO row : rows) {
            try {
                if (!row.getValidatedStatus()) {
                    messageRows.fail(row.getRowIndex(), row.getValidatedMessage());
                    continue;
                }
                if ("绑定".equals(row.getAction())) {
                    bindResources(messageRows, row);
                    continue;
                }
                if ("解绑".equals(row.getAction())) {
                    unBindResources(messageRows, row);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                messageRows.fail(row.getRowIndex(), row.getAction() + "数据失败");
            }
        }
        // Runs after each callback invocation, storing the shared MessageRow on the context under
        // the sheet name.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Only IllegalArgumentException from the lookup or the unbind is reported with the "解绑"
     * prefix. Other exceptions reach the caller's catch and produce the generic "数据失败" message.
     */
    private void unBindResources(MessageRow messageRows, ResourceSetResourceExcelDTO row) {
        String resourceSetCode = StringUtils.trimToEmpty(row.getResourceSetCode());
        String resourceCode = StringUtils.trimToEmpty(row.getResourceCode());

        Optional<Resourceset> resourceSetOptional;
        try {
            resourceSetOptional = findByResourceSetCode(resourceSetCode);
            if (!resourceSetOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + resourceSetCode + "】" + Message.RESOURCE_SET_NOT_NULL);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), "解绑" + e.getMessage());
            return;
        }
        Resourceset resourceSet = resourceSetOptional.get();
        Long appId = resourceSet.getAppId();
        // The resource is looked up inside the set's own app, so a code that exists only under
        // another app is reported as not found.
        Optional<Resource> resource = findResourceByCodeAppId(appId, resourceCode);
        if (!resource.isPresent()) {
            messageRows.fail(row.getRowIndex(), "【" + resourceCode + "】" + Message.RESOURCE_NOT_NULL);
            return;
        }
        try {
            resourcesetService.unbindResources(resourceSet.getResourcesetId(), resource.get().getResourceId());
            messageRows.success(row.getRowIndex());
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), "解绑" + e.getMessage());
        }

    }

    /**
     * Mirrors unBindResources for the lookups, but the bind call itself catches every Exception
     * and reports it with the "绑定" prefix.
     */
    private void bindResources(MessageRow messageRows, ResourceSetResourceExcelDTO row) {
        String resourceSetCode = StringUtils.trimToEmpty(row.getResourceSetCode());
        String resourceCode = StringUtils.trimToEmpty(row.getResourceCode());
        Optional<Resourceset> resourceSetOptional;
        try {
            resourceSetOptional = findByResourceSetCode(resourceSetCode);
            if (!resourceSetOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + resourceSetCode + "】" + Message.RESOURCE_SET_NOT_NULL);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), "绑定" + e.getMessage());
            return;
        }
        Resourceset resourceSet = resourceSetOptional.get();
        Long appId = resourceSet.getAppId();
        Optional<Resource> resource = findResourceByCodeAppId(appId, resourceCode);
        if (!resource.isPresent()) {
            messageRows.fail(row.getRowIndex(), "【" + resourceCode + "】" + Message.RESOURCE_NOT_NULL);
            return;
        }
        // Each sheet row binds exactly one resource, so the request carries a single id.
        ResourcesetModel.Request.BindResources bindResources = new ResourcesetModel.Request.BindResources();
        bindResources.setOverwrite(false);
        bindResources.setResourceIds(Arrays.asList(resource.get().getResourceId()));
        try {
            resourcesetService.bindResources(resourceSet, bindResources);
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), "绑定" + e.getMessage());
        }
    }

    private Optional<Resourceset> findByResourceSetCode(String resourceSetCode) {
        return resourcesetService.findByResourceSetCode(resourceSetCode);
    }

    /**
     * Scoping by app id as well as code is what keeps a resource code unique for the lookup.
     */
    private Optional<Resource> findResourceByCodeAppId(Long appId, String resourceCode) {
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setAppId(appId);
        query.setResourceCode(resourceCode);
        return resourceService.findOne(query);
    }

    /**
     * Same per-row contract as saveResourceSetResource. An action other than "新建" or "修改" gets no
     * message.
     */
    private void saveResourceSets(MessageRow messageRows, Context context, List<ResourceSetExcelDTO> rows,
                                  List<Long> appIds) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        for (ResourceSetExcelDTO row : rows) {
            try {
                if (!row.getValidatedStatus()) {
                    messageRows.fail(row.getRowIndex(), row.getValidatedMessage());
                    continue;
                }
                if ("新建".equals(row.getAction())) {
                    saveResourceSet(messageRows, row, appIds);
                    continue;
                }
                if ("修改".equals(row.getAction())) {
                    updateResourceSet(messageRows, row, appIds);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                messageRows.fail(row.getRowIndex(), row.getAction() + "数据失败");
            }
        }
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * The name, app and status come from the row, while the description is carried over from the
     * stored record. A set can therefore be moved to another app by changing its app id cell.
     */
    private void updateResourceSet(MessageRow messageRows, ResourceSetExcelDTO row, List<Long> appIds) {
        String resourceSetCode = StringUtils.trimToEmpty(row.getResourceSetCode());
        // Spring's NumberUtils throws IllegalArgumentException for text that is not a number.
        // Because this parse sits outside the try below, a bad status cell surfaces as the
        // caller's generic failure message, not the "更新" prefix.
        Integer status = NumberUtils.parseNumber(row.getStatus(), Integer.class);

        Optional<Resourceset> resourceSetOptional;
        try {
            resourceSetOptional = findByResourceSetCode(resourceSetCode);
            if (!resourceSetOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + resourceSetCode + "】" + Message.RESOURCE_SET_NOT_NULL);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), "更新" + e.getMessage());
            return;
        }
        // The lookup happens before the app check, so a missing set is reported ahead of an
        // unknown app. For example, app id "7" with known apps [3, 5] fails with "【7】APP的数据不存在".
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】" + "APP的数据不存在");
            return;
        }
        ResourcesetModel.Request.Save resourceSet = new ResourcesetModel.Request.Save();
        resourceSet.setAppId(appId);
        resourceSet.setResourcesetCode(resourceSetCode);
        resourceSet.setResourcesetName(row.getResourceSetName());
        resourceSet.setResourcesetDesc(resourceSetOptional.get().getResourcesetDesc());
        resourceSet.setStatus(status);
        try {
            resourcesetService.update(resourceSetOptional.get().getResourcesetId(), resourceSet);
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
        }
    }

    /**
     * Unlike an update, an existing code is an error here, so re-importing an exported sheet with
     * action "新建" fails on every row.
     */
    private void saveResourceSet(MessageRow messageRows, ResourceSetExcelDTO row, List<Long> appIds) {
        // The status is parsed before the duplicate check for the same reason as in the update
        // path. A non-numeric status fails the row with the generic message.
        String resourceSetCode = StringUtils.trimToEmpty(row.getResourceSetCode());
        Integer status = NumberUtils.parseNumber(row.getStatus(), Integer.class);
        try {
            Optional<Resourceset> resourceSetOptional = findByResourceSetCode(resourceSetCode);
            if (resourceSetOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + resourceSetCode + "】" + Message.RESOURCE_SET_NULL);
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), "保存" + e.getMessage());
            return;
        }

        // When no apps exist at all, this check fails every create row.
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】" + "APP的数据不存在");
            return;
        }
        ResourcesetModel.Request.Save resourcesetSave = new ResourcesetModel.Request.Save();
        resourcesetSave.setAppId(appId);
        resourcesetSave.setResourcesetCode(resourceSetCode);
        resourcesetSave.setResourcesetName(row.getResourceSetName());
        // The description is filled with the row's name.
        resourcesetSave.setResourcesetDesc(row.getResourceSetName());
        resourcesetSave.setStatus(status);
        try {
            resourcesetService.create(resourcesetSave);
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
        }
    }

    /**
     * Returns an empty list instead of null when the app service yields nothing, so the contains
     * checks never need a null guard.
     */
    private List<Long> findAllByApp() {
        List<App> appList = appService.list();
        if (CollectionUtils.isEmpty(appList)) {
            return Collections.emptyList();
        }
        return appList.stream().map(App::getAppId).collect(Collectors.toList());
    }

    @Override
    public void write(Context context) {
        ResourcesetModel.Request.Query query = context.getParam("P_QUERY", ResourcesetModel.Request.Query.class);
        Sort sort = context.getParam("P_SORT", Sort.class);
        List<String> sheetNames = Arrays.asList(query.getSheets());
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        Integer maxPageSize = context.getMaxPageSize();
        ResourceSetQueryBo queryBo = new ResourceSetQueryBo();
        BeanUtils.copyProperties(query, queryBo);
        // The id list is copied into an array because the query BO takes ids in that form.
        queryBo.setResourceSetIds(query.getResourcesetIds().stream().toArray(Long[]::new));
        for (String sheetName : sheetNames) {
            if ("功能集".equals(sheetName)) {
                // Pages hold 1000 rows. Creation time descending is appended after the caller's
                // sort as a final ordering key, so rows the caller's sort leaves tied still come
                // out in a fixed order across pages.
                Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));
                Page<ResourceSetDTO> page;
                do {
                    page = resourcesetService.pagingBy(pageable, queryBo);
                    Page<ResourceSetExcelDTO> excelDTOPage = page.map(e -> {
                        ResourceSetExcelDTO dto = new ResourceSetExcelDTO();
                        // Null app ids and statuses become empty cells rather than the text
                        // "null".
                        dto.setAppId(e.getAppId() == null ? "" : String.valueOf(e.getAppId()));
                        dto.setResourceSetName(StringUtils.trimToEmpty(e.getResourceSetName()));
                        dto.setResourceSetCode(StringUtils.trimToEmpty(e.getResourceSetCode()));
                        dto.setStatus(e.getStatus() == null ? "" : String.valueOf(e.getStatus()));
                        return dto;
                    });
                    simpleExcelWriter.fill(sheetName, excelDTOPage.getContent());
                } while (page.hasNext() && (pageable = pageable.next()) != null && page.getNumber() < maxPageSize);
                // The count is derived from the last fetched page only, after the loop ends.
                simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
            }
            if ("资源码".equals(sheetName)) {
                // Same paging, ordering and page limit as the resource set sheet, but filled from
                // the set-to-resource link rows.
                Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));
                Page<ResourceSetResourceDTO> page;
                do {
                    page = resourcesetService.pagingByResource(pageable, queryBo);
                    Page<ResourceSetResourceExcelDTO> excelDTOPage = page.map(e -> {
                        ResourceSetResourceExcelDTO dto = new ResourceSetResourceExcelDTO();
                        dto.setResourceSetCode(StringUtils.trimToEmpty(e.getResourceSetCode()));
                        dto.setResourceCode(StringUtils.trimToEmpty(e.getResourceCode()));
                        return dto;
                    });
                    simpleExcelWriter.fill(sheetName, excelDTOPage.getContent());
                } while (page.hasNext() && (pageable = pageable.next()) != null && page.getNumber() < maxPageSize);
                simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
            }
        }
    }

    /**
     * Failure texts are appended after the offending code wrapped in 【】, giving messages such as
     * "【code】功能集数据不存在".
     */
    protected final static class Message {
        public static final String RESOURCE_SET_NOT_NULL = "功能集数据不存在";
        public static final String RESOURCE_NOT_NULL = "资源码数据不存在";
        public static final String RESOURCE_SET_NULL = "功能集数据已存在";
    }
}
