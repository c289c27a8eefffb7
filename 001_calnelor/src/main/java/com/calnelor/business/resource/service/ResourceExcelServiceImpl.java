/*
 * Imports resource codes and service-API bindings from an Excel workbook and exports them back to
 * sheets, keyed by the sheet names "资源码" and "服务API". On import, importExcel loads the known app
 * ids once, then gives each recognized sheet to a reader whose listener passes row batches to
 * saveResources or saveServiceApi. Each row outcome is recorded on a per-sheet MessageRow that is
 * then attached to the Context. On export, write pages through the resource service 1000 rows at a
 * time and fills each requested sheet. Resources nest one level only: a parent must itself have a
 * null or zero parentId, and the create-and-bind path accepts only such child resources.
 */
package com.calnelor.business.resource.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.bo.ResourceQueryBo;
import com.calnelor.business.app.service.AppService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.resource.dto.ResourceExcelDTO;
import com.calnelor.business.resource.dto.ServiceApiExcelDTO;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.dao.ResourceApiRelDao;
import com.calnelor.dao.ResourceDao;
import com.calnelor.dao.RouteDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.dto.resource.ResourceDTO;
import com.calnelor.dto.resource.ResourceServiceApiDTO;
import com.calnelor.dto.resource.ServiceApiRouterDTO;
import com.calnelor.entity.App;
import com.calnelor.entity.Resource;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.Route;
import com.calnelor.entity.ServiceApi;
import com.calnelor.utils.ApiUtils;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.NumberUtils;
import org.springframework.web.bind.annotation.RequestMethod;

@Service
public class ResourceExcelServiceImpl implements ExcelWriteService, ExcelReaderService {
    private static final Logger log = LoggerFactory.getLogger(ResourceExcelServiceImpl.class);

    /**
     * The class holds no mutable fields of its own; all state for one import lives in the Context
     * and the MessageRow objects created per sheet.
     */
    private final ResourceService resourceService;
    private final ResourceDao resourceDao;
    private final ServiceApiDao serviceApiDao;
    private final RouteDao routeDao;
    private final ResourceApiRelDao resourceApiRelDao;
    private final AppService appService;
    private final ServiceApiService serviceApiService;

    public ResourceExcelServiceImpl(ResourceService resourceService, AppService appService, ServiceApiService serviceApiService,
                                    ResourceDao resourceDao, ServiceApiDao serviceApiDao, RouteDao routeDao, ResourceApiRelDao resourceApiRelDao) {
        this.resourceService = resourceService;
        this.appService = appService;
        this.serviceApiService = serviceApiService;
        this.resourceDao = resourceDao;
        this.serviceApiDao = serviceApiDao;
        this.routeDao = routeDao;
        this.resourceApiRelDao = resourceApiRelDao;
    }

    /**
     * The one business type returned for both the reader and the writer role of this class.
     */
    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.RESOURCE_EXCEL_FILE;
    }

    /**
     * Sheets are matched by exact name, and any other sheet in the workbook is skipped without a
     * message. The app id list is fetched before the loop, so every row of every sheet is checked
     * against the same snapshot. Each recognized sheet gets its own MessageRow, captured by the
     * listener lambda, so all batches that listener delivers report into that one object.
     */
    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        final List<Long> appIds = findAllByApp();
       for (final ExcelSheet sheet : sheets) {
           final String sheetName = sheet.getSheetName();
           if ("资源码".equals(sheetName)) {
               MessageRow messageRows = new MessageRow(sheetName);
               AnalysisEventListener<ResourceExcelDTO> excelDataListener = SimpleDataReadListener.listener(context,
                       (rows) -> saveResources(messageRows, context, rows, appIds));

               context.getSimpleExcelReader().read(ResourceExcelDTO.class, excelDataListener, sheetName);
               continue;
           }
           if ("服务API".equals(sheetName)) {
               MessageRow messageRows = new MessageRow(sheetName);
               AnalysisEventListener<ServiceApiExcelDTO> excelDataListener = SimpleDataReadListener.listener(context,
                       (rows) -> saveServiceApi(messageRows, context, rows, appIds));

               context.getSimpleExcelReader().read(ServiceApiExcelDTO.class, excelDataListener, sheetName);
               continue;
           }
        }
        return context;
    }

    /**
     * Handles one batch from the service API sheet. A row that failed DTO validation is reported
     * with that validation message and never reaches the database. Any exception escaping the
     * per-action methods is logged and turned into a failure of the form action plus "数据失败".
     * Examples are a NumberFormatException from a non-numeric app id, or an
     * IllegalArgumentException from RequestMethod.valueOf on an unknown method such as "FETCH".
     * One bad row therefore does not stop the rest of the batch.
     */
    private void saveServiceApi(MessageRow messageRows, Context context, List<ServiceApiExcelDTO> rows, List<Long> appIds) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        // Each row reports at most one outcome. Rows whose action is neither "新建并绑定" nor "解绑" are
        // skipped without any message.
        for (ServiceApiExcelDTO row : rows) {
            try {
                if (!row.getValidatedStatus()) {
                    messageRows.fail(row.getRowIndex(), row.getValidatedMessage());
                    continue;
                }

                if ("新建并绑定".equals(row.getAction())) {
                    saveServiceApi(messageRows, row, appIds);
                    continue;
                }

                if ("解绑".equals(row.getAction())) {
                    unBindServiceApi(messageRows, row, appIds);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                messageRows.fail(row.getRowIndex(), row.getAction() + "数据失败");
            }
        }
        // Runs at the end of each call, even when every row was skipped; an empty batch returns
        // earlier and registers nothing.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Removes the link between one resource and one service API. The checks run in a fixed order
     * and stop at the first miss: the app id must be among the loaded ids, the path must match a
     * route, route id plus service URL and method must match one service API, and the resource
     * code must exist under the app. A path shared by several routes makes findByPath throw here
     * without a local catch, so the batch loop reports it as "解绑数据失败".
     */
    private void unBindServiceApi(MessageRow messageRows, ServiceApiExcelDTO row, List<Long> appIds) {
        // app 处理
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】APP的数据不存在");
            return;
        }
        RequestMethod requestMethod = RequestMethod.valueOf(StringUtils.upperCase(row.getRequestMethod()));
        String resourceCode = row.getResourceCode();
        Optional<Route> routeOptional = findByPath(row.getPath());
        if (!routeOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "【" + row.getPath() + "】不存在");
            return;
        }
        Long routeId = routeOptional.get().getRouteId();
        Optional<ServiceApi> serviceApi;
        try {
            // Catches only the ambiguity error from findByRouteIdApiUrlMethod, so its message
            // naming the route, URL and method reaches the sheet.
            serviceApi = findByRouteIdApiUrlMethod(routeId, row.getServiceApiUrl(), requestMethod);
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }
        if (!serviceApi.isPresent()) {
            messageRows.fail(row.getRowIndex(), "路径ID:【" + routeId + "】服务URL:【" + row.getServiceApiUrl() + "】RequestMethod:【" + requestMethod.name() + "】的数据不存在");
            return;
        }
        Optional<Resource> resourceOptional = findResourceByCodeAppId(appId, resourceCode);
        if (!resourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + resourceCode + "】" + Message.RESOURCE_NOT_FIND);
            return;
        }
        try {
            // A deletion error is reported with the raw exception message rather than a fixed
            // text.
            this.resourceApiRelDao.deleteByServiceApiIdAndResourceId(serviceApi.get().getServiceApiId(), resourceOptional.get().getResourceId());
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
        }
    }

    /**
     * Binds an already existing service API to one resource. A service API that already has any
     * resource link, to this resource or another, is rejected, so rerunning the same row fails
     * here instead of adding a second link. Overwrite is false, so bindResources only adds links
     * and deletes none.
     */
    private void bindServiceApi(MessageRow messageRows, ServiceApiExcelDTO row, Long resourceId, String resourceCode, ServiceApi serviceApi) {
        List<ResourceApiRel> resourceApiRelList = this.findResourceApiRelByServiceApiId(serviceApi.getServiceApiId());
        if (!CollectionUtils.isEmpty(resourceApiRelList)) {
            messageRows.fail(row.getRowIndex(), "该[" + serviceApi.getServiceApiName() + "]服务API已绑定资源码");
            return;
        }
        ServiceApiModel.Request.BindResources bindResources = new ServiceApiModel.Request.BindResources();
        bindResources.setOverwrite(false);
        bindResources.setResourceIds(Stream.of(resourceId).collect(Collectors.toList()));
        try {
            this.bindResources(serviceApi, bindResources);
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), "绑定[" + resourceCode + "]资源码失败");
        }
    }

    /**
     * Returns the id of every app from AppService.list(). With no apps the list is empty, so every
     * row's app check fails with the "APP的数据不存在" message.
     */
    private List<Long> findAllByApp() {
        List<App> appList = this.appService.list();
        if(CollectionUtils.isEmpty(appList)) {
            return Collections.emptyList();
        }
        return appList.stream().map(App::getAppId).collect(Collectors.toList());
    }

    /**
     * Resolves a path to at most one route: zero matches give an empty Optional, one match is
     * returned, and two or more throw IllegalArgumentException whose message names the path, which
     * callers turn into a row failure.
     */
    public Optional<Route> findByPath(String path) {
        List<Route> routeList = this.routeDao.findByPath(path);
        if (CollectionUtils.isEmpty(routeList)) {
            return Optional.empty();
        }
        if(routeList.size() > 1) {
            throw new IllegalArgumentException("【" + path + "】路由存在不唯一记录");
        }
        return Optional.of(routeList.get(0));
    }

    /**
     * Handles a "新建并绑定" row: creates a service API and binds it to the row's resource, or binds an
     * existing one. Top-level resources (parentId null or 0) are refused, so only second-level
     * codes carry APIs. An existing API is found by the hash of service URL, enum method name and
     * route id, not by the route, URL and method query the unbind path uses.
     */
    private void saveServiceApi(MessageRow messageRows, ServiceApiExcelDTO row, List<Long> appIds) {
        // app 处理
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】APP的数据不存在");
            return;
        }
        RequestMethod requestMethod = RequestMethod.valueOf(StringUtils.upperCase(row.getRequestMethod()));
        String resourceCode = row.getResourceCode();
        String path = row.getPath();
        Optional<Route> routeOptional;
        // Here the duplicate-route error from findByPath is caught and reported with its own
        // message.
        try {
            routeOptional = this.findByPath(path);
            if (!routeOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + path + "】路由不存在");
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }
        Long routeId = routeOptional.get().getRouteId();

        // 资源获取
        Optional<Resource> resourceOptional = findResourceByCodeAppId(appId, resourceCode);
        if (!resourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + resourceCode + "】" + Message.RESOURCE_NOT_FIND);
            return;
        }

        // 判断是否是一级资源
        if(resourceOptional.get().getParentId() == null || resourceOptional.get().getParentId() == 0L) {
            messageRows.fail(row.getRowIndex(), "【" + resourceCode + "】为一级资源码不能绑定服务API");
            return;
        }

        // 判断 hash 值是否存在
        String hash = ApiUtils.hash(row.getServiceApiUrl(), requestMethod.name(), routeId);
        Optional<ServiceApi> serviceApi;
        try {
            serviceApi = findByHash(hash);
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        // An API with the same hash is reused: control goes to bindServiceApi, which fails if that
        // API already has any resource link.
        if( serviceApi.isPresent() ) {
            log.info("rowIndex:{},路径Path:{},服务URL:{},RequestMethod:{},的数据已存在,进绑定数据", row.getRowIndex(), path, row.getServiceApiUrl(), requestMethod.name());
            bindServiceApi(messageRows, row, resourceOptional.get().getResourceId(), resourceCode, serviceApi.get());
            return;
        }
        // New APIs are saved with skipAuth and skipCheck set to true and status 1. The resource
        // binding travels inside the same save request, so creation and binding go through one
        // serviceApiService.save call.
        ServiceApiModel.Request.Save save = new ServiceApiModel.Request.Save();
        save.setAppId(appId);
        save.setRouteId(routeId);
        save.setRequestMethod(requestMethod);
        save.setServiceApiName(row.getServiceApiName());
        save.setServiceApiPath(row.getServiceApiPath());
        save.setServiceApiUrl(row.getServiceApiUrl());
        save.setSkipAuth(true);
        save.setSkipCheck(true);
        save.setStatus(1);
        ServiceApiModel.Request.BindResources bindResources = new ServiceApiModel.Request.BindResources();
        bindResources.setResourceIds(Stream.of(resourceOptional.get().getResourceId()).collect(Collectors.toList()));
        bindResources.setOverwrite(false);
        save.setBindResources(bindResources);
        try {
            this.serviceApiService.save(save);
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            // The exception detail is not kept; the row shows only the fixed "保存数据失败" text.
            messageRows.fail(row.getRowIndex(), "保存数据失败");
        }
    }

    /**
     * Uses the same zero, one or many rule as findByPath, applied to service APIs that share a
     * hash; more than one match throws with a message asking for the data to be corrected first.
     */
    public Optional<ServiceApi> findByHash(String hash) {
        List<ServiceApi> serviceApis = serviceApiDao.findByHash(hash);
        if (CollectionUtils.isEmpty(serviceApis)) {
            return Optional.empty();
        }
        if( serviceApis.size() > 1 ) {
            throw new IllegalArgumentException("存在相同的hash值[" +hash+ "]，请先修正数据");
        }
        return Optional.of(serviceApis.get(0));
    }

    /**
     * Handles one batch from the resource sheet. The batch is sorted in place by
     * ResourceExcelDTO's natural order before any row runs. Each row's parent is looked up in the
     * store when that row runs, so which rows find their parent can depend on this order. Rows
     * whose action is neither "新建" nor "修改" produce no message, and exceptions become the action
     * plus "数据失败".
     */
    private void saveResources(MessageRow messageRows, Context context, List<ResourceExcelDTO> rows, List<Long> appIds) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        Collections.sort(rows);
        for (ResourceExcelDTO row : rows) {
            try {
                if (!row.getValidatedStatus()) {
                    messageRows.fail(row.getRowIndex(), row.getValidatedMessage());
                    continue;
                }

                if ("新建".equals(row.getAction())) {
                    saveResource(messageRows, row, appIds);
                    continue;
                }
                if ("修改".equals(row.getAction())) {
                    updateResource(messageRows, row);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                messageRows.fail(row.getRowIndex(), row.getAction() + "数据失败");
            }
        }
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Holds message text shared by several row checks in this class.
     */
    protected static final class Message {
        public static final String RESOURCE_NOT_FIND = "资源码数据未找到";
    }

    /**
     * Updates the name and, optionally, the parent of an existing resource found by app id and
     * trimmed code. Unlike saveResource, the app id is not checked against the loaded app list, so
     * an unknown app simply finds no resource. The parentId changes only when a parent resource is
     * found; otherwise the stored parentId stays, so a row cannot make the resource top-level
     * again.
     */
    private void updateResource(MessageRow messageRows, ResourceExcelDTO row) {
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        String parentResourceCode = StringUtils.trimToEmpty(row.getParentResourceCode());
        String resourceCode = StringUtils.trimToEmpty(row.getResourceCode());
        Optional<Resource> resourceOptional = this.findResourceByCodeAppId(appId, resourceCode);
        if (!resourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + resourceCode + "】" + Message.RESOURCE_NOT_FIND);
            return;
        }
        Optional<Resource> parentResourceOptional = this.findResourceByCodeAppId(appId, parentResourceCode);
        if (StringUtils.isNotBlank(parentResourceCode) && !parentResourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + parentResourceCode + "】上级资源码未找到");
            return;
        }
        Resource resource = resourceOptional.get();
        // This fails when the row names a parent that itself has a non-null, non-zero parent, or
        // names the resource itself.
        if (isParentResource(resourceCode, parentResourceOptional, resource.getParentId())
                || (parentResourceOptional.isPresent() && parentResourceOptional.get().getResourceId().equals(resource.getResourceId()))) {
            messageRows.fail(row.getRowIndex(), "该【" + parentResourceCode + "】父级资源码层级过多");
            return;
        }
        // The row's name is copied as is, without the trimming applied to the codes.
        resource.setResourceName(row.getResourceName());
        if (parentResourceOptional.isPresent()) {
            resource.setParentId(parentResourceOptional.get().getResourceId());
        }
        try {
            this.resourceService.update(resource);
            messageRows.success(row.getRowIndex());
        } catch (RuntimeException e) {
            messageRows.fail(row.getRowIndex(), "更新数据失败");
        }
    }

    /**
     * Returns true when a code is given and the chosen parent is itself a child, meaning its
     * parentId is neither null nor 0. For example, a parent with parentId 0 gives false and the
     * row may attach to it. A parent with parentId 15 gives true, which keeps the tree at two
     * levels.
     */
    private boolean isParentResource(String resourceCode, Optional<Resource> optionalResource, Long parentId) {
        if (StringUtils.isNotBlank(resourceCode) && optionalResource.isPresent()) {
            Resource resource = optionalResource.get();
            return resource.getParentId() != null && resource.getParentId() != 0L;
        }
        return false;
    }

    /**
     * Every by-code resource lookup in this class goes through this wrapper over
     * ResourceService.findByAppIdResourceCode.
     */
    private Optional<Resource> findResourceByCodeAppId(Long appId, String resourceCode) {
        return resourceService.findByAppIdResourceCode(appId, resourceCode);
    }

    /**
     * Creates a resource from a "新建" row. The checks run in order: the app id is known, the code
     * is not yet used in that app, a parent is found when a parent code is given, and that parent
     * is not itself a child. The new resource has status 1 and gets a parentId only when a parent
     * was found; otherwise it is top-level.
     */
    private void saveResource(MessageRow messageRows, ResourceExcelDTO row, List<Long> appIds) {
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);

        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】APP的数据不存在");
            return;
        }
        String resourceCode = StringUtils.trimToEmpty(row.getResourceCode());
        // 校验资源码是否存在
        Optional<Resource> resourceOptional = findResourceByCodeAppId(appId, resourceCode);
        if (resourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + resourceCode + "】资源码已存在");
            return;
        }
        String parentResourceCode = StringUtils.trimToEmpty(row.getParentResourceCode());
        Optional<Resource> parentResourceOptional = findResourceByCodeAppId(appId, parentResourceCode);
        if (StringUtils.isNotBlank(parentResourceCode) && !parentResourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + parentResourceCode + "】上级资源码未找到");
            return;
        }
        if (StringUtils.isNotBlank(parentResourceCode)
                && parentResourceOptional.isPresent()
                && parentResourceOptional.get().getParentId() != null && parentResourceOptional.get().getParentId() != 0L) {
            messageRows.fail(row.getRowIndex(), "该【" + parentResourceCode + "】父级资源码层级过多");
            return;
        }
        ResourceModel.Request.Save save = new ResourceModel.Request.Save();
        save.setAppId(appId);
        save.setResourceCode(resourceCode);
        save.setResourceName(row.getResourceName());
        parentResourceOptional.ifPresent(resource -> save.setParentId(resource.getResourceId()));
        save.setStatus(1);
        try {
            // Only an IllegalArgumentException from save is reported with its own message. Other
            // exceptions reach the batch loop and become "新建数据失败".
            this.resourceService.save(save);
            messageRows.success(row.getRowIndex());
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
        }
    }

    /**
     * Finds the one service API with this route id, service URL and request method. No match gives
     * an empty Optional, and several matches throw IllegalArgumentException, which
     * unBindServiceApi reports as the row failure.
     */
    public Optional<ServiceApi> findByRouteIdApiUrlMethod(Long routeId, String serviceApiUrl, RequestMethod requestMethod) {
        List<ServiceApi> serviceApis = this.serviceApiDao.findByRouteIdAndServiceApiUrlAndRequestMethod(routeId, serviceApiUrl, requestMethod);
        if( CollectionUtils.isEmpty(serviceApis) ) {
            return Optional.empty();
        }
        if ( serviceApis.size() > 1 ) {
            throw new IllegalArgumentException("路径ID:[" + routeId + "], Path:[" + serviceApiUrl + "], RequestMethod:[" + requestMethod.name() + "]不唯一数据，请先修正数据");
        }
        return Optional.of(serviceApis.get(0));
    }

    /**
     * Exports the sheets named in the query's sheets array and ignores names other than the two
     * known ones. The query is copied into a ResourceQueryBo once and reused for every page and
     * sheet. Both sheets are paged 1000 rows at a time, ordered by the caller's Sort and then by
     * createTime descending.
     */
    @Override
    public void write(Context context) {
        ResourceModel.Request.Query query = context.getParam("P_QUERY", ResourceModel.Request.Query.class);
        final Sort sort = context.getParam("P_SORT", Sort.class);
        String[] sheetNames = query.getSheets();
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        int maxPageSize = context.getMaxPageSize();
        final ResourceQueryBo resourceQueryBo = new ResourceQueryBo();
        BeanUtils.copyProperties(query, resourceQueryBo);
        for (String sheetName : sheetNames) {
            if ("资源码".equals(sheetName)) {
                Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));
                Page<ResourceDTO> page;
                // The loop stops when the service reports no next page, or when the page just
                // written has a number of maxPageSize or more. For example, with maxPageSize 2,
                // pages 0, 1 and 2 are fetched and written, because the check after page 1 sees 1
                // < 2. At most 3000 rows reach the sheet.
                do {
                    page = this.resourceService.pagingBy(pageable, resourceQueryBo);
                    Page<ResourceExcelDTO> excelPage = page.map(e -> {
                        ResourceExcelDTO dto = new ResourceExcelDTO();
                        // A null app id becomes an empty cell; text fields are trimmed, and null
                        // becomes empty.
                        dto.setAppId(e.getAppId() == null ? "" : String.valueOf(e.getAppId()));
                        dto.setResourceName(StringUtils.trimToEmpty(e.getResourceName()));
                        dto.setResourceCode(StringUtils.trimToEmpty(e.getResourceCode()));
                        dto.setParentResourceCode(StringUtils.trimToEmpty(e.getParentCode()));
                        return dto;
                    });
                    simpleExcelWriter.fill(sheetName, excelPage.getContent());
                    if (!page.hasNext()) {
                        break;
                    }
                    pageable = pageable.next();
                } while (pageable != null && page.getNumber() < maxPageSize);
                // SUCCESS_SIZE is computed from the last page fetched, after the loop has ended.
                simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
            } else if ("服务API".equals(sheetName)) {
                // Route ids are mapped to paths once per export, before paging, so each row's path
                // comes from the map rather than from a query per row.
                Map<Long, String> routeMap = findRouteList();
                Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));
                Page<ResourceServiceApiDTO> page;
                do {
                    page = this.resourceService.pagingByServiceApi(pageable, resourceQueryBo);
                    Page<ServiceApiExcelDTO> configPageDTO = page.map(e -> {
                        ServiceApiExcelDTO dto = new ServiceApiExcelDTO();
                        dto.setServiceApiName(StringUtils.trimToEmpty(e.getServiceApiName()));
                        dto.setPath(getRoutePath(routeMap, e.getRouteId()));
                        dto.setServiceApiUrl(StringUtils.trimToEmpty(e.getServiceApiUrl()));
                        dto.setAppId(e.getAppId() == null ? "" : String.valueOf(e.getAppId()));
                        // Only null or empty is replaced by an empty string here; unlike the other
                        // fields, serviceApiPath is not trimmed.
                        dto.setServiceApiPath(StringUtils.defaultIfEmpty(e.getServiceApiPath(), ""));
                        dto.setRequestMethod(StringUtils.trimToEmpty(e.getRequestMethod()));
                        dto.setResourceCode(StringUtils.trimToEmpty(e.getResourceCode()));
                        return dto;
                    });
                    simpleExcelWriter.fill(sheetName, configPageDTO.getContent());
                    if (!page.hasNext()) {
                        break;
                    }
                    pageable = pageable.next();
                } while (pageable != null && page.getNumber() < maxPageSize);
                simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
            }
        }

    }

    /**
     * An id missing from the map, including when the map is empty, gives an empty path cell.
     */
    private String getRoutePath(Map<Long, String> routeMap, Long routeId) {
        if (routeMap.containsKey(routeId)) {
            return StringUtils.trimToEmpty(routeMap.get(routeId));
        }
        return "";
    }

    /**
     * Builds a map from route id to path out of ResourceService.findRouteList. Collectors.toMap
     * throws IllegalStateException when two entries share a route id and NullPointerException when
     * a path is null, and either propagates out of write.
     */
    private Map<Long, String> findRouteList() {
        List<ServiceApiRouterDTO> routerDTOList = this.resourceService.findRouteList();
        if(CollectionUtils.isEmpty(routerDTOList)) {
            return Collections.emptyMap();
        }

        return routerDTOList.stream().collect(Collectors.toMap(ServiceApiRouterDTO::getRouteId, ServiceApiRouterDTO::getPath));
    }

    /**
     * Returns every relation row for one service API; bindServiceApi treats a non-empty result as
     * already bound.
     */
    public List<ResourceApiRel> findResourceApiRelByServiceApiId(Long serviceApiId) {
        return this.resourceApiRelDao.findByServiceApiId(serviceApiId);
    }

    /**
     * Throws IllegalArgumentException instead of returning null when no service API has this id.
     */
    public ServiceApi findServiceApiById(Long id) {
        return serviceApiDao.findById(id).orElseThrow(()->new IllegalArgumentException("未找到实体"));
    }

    /**
     * Adds links from one service API to the given resources and, when overwrite is set, removes
     * links to resources not in the list. A null request or a null id list does nothing. Ids
     * already linked are skipped, and ids with no stored resource are dropped without a message.
     * For example, with existing links to 1 and 2 and a request of [2, 3], only 3 is inserted.
     * With overwrite the link to 1 is also deleted; without it, that link stays.
     */
    public void bindResources(ServiceApi serviceApi, ServiceApiModel.Request.BindResources bindResources) {
        if (bindResources == null) {
            return;
        }
        List<Long> resourceIds = bindResources.getResourceIds();
        if (resourceIds == null) {
            return;
        }
        log.info("resourceIds = " + resourceIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
        List<ResourceApiRel> existRels = this.resourceApiRelDao.findByServiceApiId(serviceApi.getServiceApiId());
        log.info("exist api-resource-rels.size = " + existRels.size());
        // Existing relations are loaded once before filtering, so each id is checked against the
        // state at the start of the call, and each new id costs one findById.
        Set<ResourceApiRel> insertingRels = resourceIds
                .stream()
                .filter(
                        resourceId -> existRels.stream().map(ResourceApiRel::getResourceId).noneMatch(existId -> existId.equals(resourceId))
                )
                .map(
                        resourceId -> {
                            Optional<Resource> resourceOptional = this.resourceDao.findById(resourceId);
                            if (resourceOptional.isPresent()) {
                                ResourceApiRel rel = new ResourceApiRel();
                                rel.setResourceId(resourceId);
                                rel.setServiceApiId(serviceApi.getServiceApiId());
                                return rel;
                            }
                            return null;
                        }
                ).filter(Objects::nonNull).collect(Collectors.toSet());
        // Called even when the filtered set is empty.
        this.serviceApiService.bindResources(insertingRels);

        // Deletion runs after the inserts and compares against the relations loaded at the start,
        // so links inserted above are never deleted here.
        if (bindResources.isOverwrite()) {
            existRels.stream()
                    .filter(rel -> resourceIds.stream().noneMatch(resourceId -> resourceId.equals(rel.getResourceId())))
                    .forEach(rel -> {
                        log.info("deleting Resource-Api-Rel record, {}", rel);
                        this.resourceApiRelDao.deleteById(rel.getId());
                    });
        }
    }
}
