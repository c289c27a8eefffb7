/*
 * Imports and exports resource codes and their service-API bindings as Excel workbooks with the
 * two sheets "资源码" and "服务API". On import, importExcel builds one row listener per known sheet,
 * and each batch of parsed rows goes to saveResources or saveServiceApi. Those two dispatch on the
 * row's action text to the create, update, bind or unbind handlers, which record a success or
 * failure per row index in a shared MessageRow. On export, write pages through resourceService and
 * fills each requested sheet. All handlers share the DAOs, and an app ID list, loaded once per
 * import, gates the create, bind and unbind rows.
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

import java.util.Arrays;
import java.util.Collection;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.NumberUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Spring bean serving as both ExcelWriteService and ExcelReaderService. resourceService and
 * appService arrive through the constructor; the DAOs and the transaction manager arrive through
 * field injection.
 */
@Service
public class ResourceExcelExportServiceImpl implements ExcelWriteService, ExcelReaderService {

    private static final Logger log = LoggerFactory.getLogger(ResourceExcelExportServiceImpl.class);

    /**
     * Provides resource lookup, save and update, and the paged queries and route list used by the
     * export.
     */
    private final ResourceService resourceService;
    @Autowired
    private ResourceDao resourceDao;

    @Autowired
    private ServiceApiDao serviceApiDao;

    @Autowired
    private RouteDao routeDao;

    @Autowired
    private ResourceApiRelDao resourceApiRelDao;

    /**
     * Used to build a TransactionTemplate in the row-level saveServiceApi, so a new ServiceApi and
     * its resource binding commit or roll back together.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    private final AppService appService;

    public ResourceExcelExportServiceImpl(ResourceService resourceService, AppService appService) {
        this.resourceService = resourceService;
        this.appService = appService;
    }

    @Override
    public BusinessType getBusinessType() {
        // Business type key this handler reports for both its import and export roles.
        return ExcelConfigBusinessType.RESOURCE_EXCEL_FILE;
    }

    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        // App IDs are loaded once and shared by every row of every sheet; a row naming an app
        // absent from this list fails its app check.
        List<Long> appIds = findAllByApp();
        // Sheets are matched by exact name, and a sheet whose name is neither literal is skipped
        // without any message.
        for (ExcelSheet sheet : sheets) {
            String sheetName = sheet.getSheetName();
            if ("资源码".equals(sheetName)) {
                // Each sheet gets its own MessageRow, which the row handlers fill and which is
                // then registered on the context under the sheet name.
                MessageRow messageRows = new MessageRow(sheetName);
                // The lambda captures messageRows and appIds, so every batch the listener delivers
                // for this sheet reports into the same MessageRow.
                AnalysisEventListener<ResourceExcelDTO> excelDataListener
                        = SimpleDataReadListener.listener(context, rows -> saveResources(messageRows, context, rows, appIds));
                context.getSimpleExcelReader().read(ResourceExcelDTO.class, excelDataListener, sheetName);
            } else if ("服务API".equals(sheetName)) {
                MessageRow messageRows = new MessageRow(sheetName);
                AnalysisEventListener<ServiceApiExcelDTO> excelDataListener
                        = SimpleDataReadListener.listener(context, rows -> saveServiceApi(messageRows, context, rows, appIds));
                context.getSimpleExcelReader().read(ServiceApiExcelDTO.class, excelDataListener, sheetName);
            }
        }
        return context;
    }

    /**
     * api-resource处理新增并绑定、解绑业务
     */
    private void saveServiceApi(MessageRow messageRows, Context context, List<ServiceApiExcelDTO> rows, List<Long> appIds) {
        // An empty or null batch returns before the MessageRow is registered.
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        for (ServiceApiExcelDTO row : rows) {
            try {
                // Rows that failed DTO validation are recorded with their validation message and
                // never reach the database. Rows whose action is neither "新增并绑定" nor "解绑" are
                // passed over with no entry.
                if (!row.getValidatedStatus()) {
                    messageRows.fail(row.getRowIndex(), row.getValidatedMessage());

                } else if ("新增并绑定".equals(row.getAction())) {
                    saveServiceApi(messageRows, row, appIds);
                } else if ("解绑".equals(row.getAction())) {
                    unBindServiceApi(messageRows, row, appIds);
                }
            } catch (Exception ex) {
                // Any exception escaping a handler is logged and turned into a per-row
                // "<action>数据失败" failure, so the remaining rows still run. This includes an
                // unknown request method or a non-unique route.
                log.error(ex.getMessage(), ex);
                messageRows.fail(row.getRowIndex(), row.getAction() + "数据失败");
            }
        }
        // Registers the sheet's outcomes on the context once the batch is done.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * 解绑逻辑：根据路由 + 服务URL + requestMethod 查询服务API，不存在该数据 -> Error；
     * 存在则根据资源码查询资源，解除服务API与资源码的绑定。
     */
    private void unBindServiceApi(MessageRow messageRows, ServiceApiExcelDTO row, List<Long> appIds) {
        // appId is parsed from the cell text, and an ID not among the loaded apps fails the row
        // before any lookup.
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】APP的数据不存在");
            return;
        }
        // The method text is used as written, so a name that is not a RequestMethod constant
        // throws IllegalArgumentException, which the caller's per-row catch records.
        RequestMethod requestMethod = RequestMethod.valueOf(row.getRequestMethod());
        String resourceCode = row.getResourceCode();
        Optional<ServiceApi> serviceApi = Optional.empty();
        // A missing route fails the row. A path matching several routes throws from findByPath,
        // which is not caught here and surfaces through the caller's per-row catch.
        Optional<Route> routeOptional = this.findByPath(row.getPath());
        if (!routeOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "【" + row.getPath() + "】不存在");
            return;
        }
        Long routeId = routeOptional.get().getRouteId();
        // Route ID, service URL and method must identify at most one ServiceApi. Duplicates arrive
        // as IllegalArgumentException, and its message becomes the row's failure text.
        try {
            serviceApi = findByRouteIdApiUrlMethod(routeId, row.getServiceApiUrl(), requestMethod);
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        if (!serviceApi.isPresent()) {
            messageRows.fail(row.getRowIndex(), "路径ID:【" + routeId + "】" + "服务URL:【" + row.getServiceApiUrl() + "】RequestMethod:【"
                    + requestMethod.name() + "】的数据不存在");
            return;
        }
        // The resource is looked up within the row's app, so the same code under another app is
        // not found.
        Optional<Resource> resourceOptional = this.findResourceByCodeAppId(appId, resourceCode);
        if (!resourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + resourceCode + "】" + Message.RESOURCE_NOT_FIND);
            return;
        }
        try {
            // Deletes only the relation for this service API and resource pair; the ServiceApi and
            // Resource rows themselves remain.
            unbindServiceApiResourceRel(serviceApi.get().getServiceApiId(), resourceOptional.get().getResourceId());
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
        }
    }

    /**
     * Binds an already existing ServiceApi to one resource. A service API that already has any
     * resource relation is refused, so on this path each API carries at most one resource. The
     * request uses overwrite false, so no existing relation is removed, and any exception during
     * binding becomes a bind failure naming the resource code.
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
            bindResources(serviceApi, bindResources);
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), "绑定[" + resourceCode + "]资源码失败");
        }
    }


    /**
     * Collects the IDs of all apps from appService. With no apps it returns an empty list, which
     * makes every create, bind and unbind row fail its app check.
     */
    private List<Long> findAllByApp() {
        List<App> appList = appService.list();
        if (CollectionUtils.isEmpty(appList)) {
            return Collections.emptyList();
        }
        return appList.stream().map(App::getAppId).collect(Collectors.toList());
    }

    /**
     * Looks up routes by exact path. No match gives an empty Optional, more than one match throws
     * IllegalArgumentException carrying the path, and exactly one match is returned.
     */
    public Optional<Route> findByPath(String path) {
        List<Route> routeList = routeDao.findByPath(path);
        if (CollectionUtils.isEmpty(routeList)) {
            return Optional.empty();
        }
        if (routeList.size() > 1) {
            throw new IllegalArgumentException("【" + path + "】路由存在不唯一记录");

        }
        return Optional.of(routeList.get(0));
    }

    /**
     * Handles a "新增并绑定" row. Checks run in order: the app is known, a single route exists, the
     * resource exists in that app, the resource is not top level, and the resource is not yet
     * bound to any API. The API is then identified by a hash of URL, upper-cased method and route
     * ID. If that API exists it is bound through bindServiceApi; otherwise a new API is saved
     * together with its binding.
     */
    private void saveServiceApi(MessageRow messageRows, ServiceApiExcelDTO row, List<Long> appIds) {
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】APP的数据不存在");
            return;
        }
        // Upper-casing lets a cell such as "get" map to RequestMethod.GET. Other unknown names
        // still throw and fail the row in the caller's catch.
        RequestMethod requestMethod = RequestMethod.valueOf(StringUtils.upperCase(row.getRequestMethod()));
        String resourceCode = row.getResourceCode();
        String path = row.getPath();
        Optional<Route> routeOptional = null;
        try {
            routeOptional = findByPath(path);
            if (!routeOptional.isPresent()) {
                messageRows.fail(row.getRowIndex(), "【" + path + "】路由不存在");
                return;
            }
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }

        Long routeId = routeOptional.get().getRouteId();
        Optional<Resource> resourceOptional = this.findResourceByCodeAppId(appId, resourceCode);
        if (!resourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + resourceCode + "】" + Message.RESOURCE_NOT_FIND);
            return;
        }
        // Only child resources may bind an API, and a parentId of null or 0 marks a top-level
        // code. For example, a resource with parentId 0 fails here, while one with parentId 42
        // continues.
        if (resourceOptional.get().getParentId() == null || resourceOptional.get().getParentId() == 0L) {
            messageRows.fail(row.getRowIndex(), "【" + resourceCode + "】" + "为一级资源码不能绑定服务API");
            return;
        }
        // A resource already linked to any service API is refused, which keeps one API per
        // resource on this path.
        List<ResourceApiRel> resourceApiRelList = this.findResourceApiRelByResourceId(resourceOptional.get().getResourceId());
        if (!CollectionUtils.isEmpty(resourceApiRelList)) {
            messageRows.fail(row.getRowIndex(), "该[" + resourceCode + "]资源码已绑定服务API");
            return;
        }
        // The hash combines service URL, method name and route ID, so the same URL under a
        // different method or route counts as a different API.
        String hash = ApiUtils.hash(row.getServiceApiUrl(), requestMethod.name(), routeId);
        Optional<ServiceApi> serviceApi = null;
        try {
            serviceApi = findByHash(hash);
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
            return;
        }
        // An existing API with this hash is not duplicated; the row switches to binding it
        // instead. That can still fail if the API already has a resource.
        if (serviceApi.isPresent()) {
            log.info("rowIndex:{},路径Path:{},服务URL:{},RequestMethod:{},的数据已存在,进绑定数据", row.getRowIndex(), path, row.getServiceApiUrl(), requestMethod.name());
            this.bindServiceApi(messageRows, row, resourceOptional.get().getResourceId(), resourceCode, serviceApi.get());
            return;
        }
        ServiceApiModel.Request.Save save = new ServiceApiModel.Request.Save();
        save.setAppId(appId);
        save.setRouteId(routeId);
        save.setRequestMethod(requestMethod);
        save.setServiceApiName(row.getServiceApiName());
        save.setServiceApiPath(row.getServiceApiPath());
        save.setServiceApiUrl(row.getServiceApiUrl());
        // New APIs from the sheet are saved with skipAuth and skipCheck set and with status 1.
        save.setSkipAuth(true);
        save.setSkipCheck(true);
        save.setStatus(1);
        ServiceApiModel.Request.BindResources bindResources = new ServiceApiModel.Request.BindResources();
        bindResources.setResourceIds(Stream.of(resourceOptional.get().getResourceId()).collect(Collectors.toList()));
        // With overwrite false, binding only adds relations and never removes existing ones.
        bindResources.setOverwrite(false);
        save.setBindResources(bindResources);
        try {
            // The template wraps the save and its binding in one transaction, so a failed binding
            // rolls back the new ServiceApi as well. Any exception is reported only as the generic
            // "保存数据失败".
            new TransactionTemplate(transactionManager).execute(status -> saveServiceApi(save));
            messageRows.success(row.getRowIndex());
        } catch (Exception e) {
            messageRows.fail(row.getRowIndex(), "保存数据失败");
        }
    }

    /**
     * Same uniqueness rule as findByPath. No match is empty, and several matches throw
     * IllegalArgumentException naming the hash, so the row reports it.
     */
    public Optional<ServiceApi> findByHash(String hash) {
        List<ServiceApi> serviceApis = serviceApiDao.findByHash(hash);
        if (CollectionUtils.isEmpty(serviceApis)) {
            return Optional.empty();
        }
        if (serviceApis.size() > 1) {
            throw new IllegalArgumentException("存在相同的hash值[" + hash + "]，请先修正数据");
        }
        return Optional.of(serviceApis.get(0));
    }

    public List<ResourceApiRel> findResourceApiRelByResourceId(Long resoruceId) {
        return this.resourceApiRelDao.findByResourceId(resoruceId);
    }

    /**
     * 保存服务API并绑定资源
     */
    @Transactional(rollbackFor = RuntimeException.class)
    public ServiceApi saveServiceApi(ServiceApiModel.Request.Save model) {
        // Properties are copied from the request model onto a fresh entity. saveAndFlush writes it
        // at once, and the returned entity carries the serviceApiId that bindResources uses for
        // the relation rows.
        ServiceApi entity = new ServiceApi();
        BeanUtils.copyProperties(model, entity);
        entity = serviceApiDao.saveAndFlush(entity);
        bindResources(entity, model.getBindResources());
        return entity;
    }

    /**
     * Dispatches a batch of "资源码" rows. Validation failures are recorded, "新建" creates, "修改"
     * updates, and any other action text is skipped without a message.
     */
    private void saveResources(MessageRow messageRows, Context context, List<ResourceExcelDTO> rows, List<Long> appIds) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        for (ResourceExcelDTO row : rows) {
            try {
                if (!row.getValidatedStatus()) {
                    messageRows.fail(row.getRowIndex(), row.getValidatedMessage());

                } else if ("新建".equals(row.getAction())) {
                    saveResource(messageRows, row, appIds);
                } else if ("修改".equals(row.getAction())) {
                    updateResource(messageRows, row, appIds);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                messageRows.fail(row.getRowIndex(), row.getAction() + "数据失败");
            }
        }
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Updates the name, and optionally the parent, of an existing resource found by its trimmed
     * code in the row's app.
     */
    private void updateResource(MessageRow messageRows, ResourceExcelDTO row, List<Long> appIds) {
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        String parentResourceCode = StringUtils.trimToEmpty(row.getParentResourceCode());
        String resourceCode = StringUtils.trimToEmpty(row.getResourceCode());
        Optional<Resource> resourceOptional = this.findResourceByCodeAppId(appId, resourceCode);
        if (!resourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + resourceCode + "】" + Message.RESOURCE_NOT_FIND);
            return;
        }
        Optional<Resource> parentResourceOptional = this.findResourceByCodeAppId(appId, parentResourceCode);
        // A non-blank parent code that is not found fails the row, while a blank code never fails
        // here.
        if (StringUtils.isNotBlank(parentResourceCode) && !parentResourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + parentResourceCode + "】上级资源码未找到");
            return;
        }
        // Enforces a two-level limit: the chosen parent must itself be top level and must not be
        // the resource being updated. For example, updating B with parent A fails when A.parentId
        // is 7, or when A and B share a resourceId. It passes when A.parentId is 0 or null.
        Resource resource = resourceOptional.get();
        //上级资源本身不是一级资源码或为当前资源本身时，层级过多
        if (isParentResource(resourceCode, parentResourceOptional, resource.getParentId())
                || (parentResourceOptional.isPresent() && parentResourceOptional.get().getResourceId().equals(resource.getResourceId()))) {
            messageRows.fail(row.getRowIndex(), "该【" + parentResourceCode + "】父级资源码层级过多");
            return;
        }
        // The name is always overwritten with the sheet value; the parent changes only when a
        // parent resource was found.
        resource.setResourceName(row.getResourceName());
        //仅当上级code存在时才更新
        if (parentResourceOptional.isPresent()) {
            resource.setParentId(parentResourceOptional.get().getResourceId());
        }
        try {
            // A RuntimeException from update becomes the row's "更新数据失败" message.
            resourceService.update(resource);
            messageRows.success(row.getRowIndex());
        } catch (RuntimeException e) {
            messageRows.fail(row.getRowIndex(), "更新数据失败");
        }

    }

    /**
     * True when the requested parent itself has a non-null, non-zero parentId. A blank resource
     * code or a missing parent gives false.
     */
    private boolean isParentResource(String resourceCode, Optional<Resource> optionalResource, Long parentId) {
        if (StringUtils.isNotBlank(resourceCode) && optionalResource.isPresent()) {
            Resource resource = optionalResource.get();
            if (resource.getParentId() != null && resource.getParentId() != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resource codes are scoped per app, so every lookup takes both the app ID and the code.
     */
    private Optional<Resource> findResourceByCodeAppId(Long appId, String resourceCode) {
        return resourceService.findByAppIdResourceCode(appId, resourceCode);
    }

    /**
     * Holds message text shared by several row handlers.
     */
    protected static final class Message {


        public static final String RESOURCE_NOT_FIND = "资源码数据未找到";
    }

    /**
     * Creates a resource from a "新建" row. The app must be known, the trimmed code must be unused
     * in that app, and any named parent must exist and be top level. For example, parent A with
     * parentId 0 gives the new resource parentId A.resourceId, while a parent whose parentId is 15
     * fails as too deep. parentId is set only when the parent lookup found a resource.
     */
    private void saveResource(MessageRow messageRows, ResourceExcelDTO row, List<Long> appIds) {
        Long appId = NumberUtils.parseNumber(row.getAppId(), Long.class);
        if (!appIds.contains(appId)) {
            messageRows.fail(row.getRowIndex(), "【" + appId + "】APP的数据不存在");
            return;
        }
        String resourceCode = StringUtils.trimToEmpty(row.getResourceCode());
        Optional<Resource> resourceOptional = this.findResourceByCodeAppId(appId, resourceCode);
        if (resourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + resourceCode + "】资源码已存在");
            return;
        }
        String parentResourceCode = StringUtils.trimToEmpty(row.getParentResourceCode());
        Optional<Resource> parentResourceOptional = this.findResourceByCodeAppId(appId, parentResourceCode);
        if (StringUtils.isNotBlank(parentResourceCode) && !parentResourceOptional.isPresent()) {
            messageRows.fail(row.getRowIndex(), "该【" + parentResourceCode + "】上级资源码未找到");
            return;
        }
        if (StringUtils.isNotBlank(parentResourceCode) && parentResourceOptional.isPresent()
                && parentResourceOptional.get().getParentId() != null && parentResourceOptional.get().getParentId() != 0L) {
            messageRows.fail(row.getRowIndex(), "该【" + parentResourceCode + "】父级资源码层级过多");
            return;
        }
        ResourceModel.Request.Save save = new ResourceModel.Request.Save();
        save.setAppId(appId);
        save.setResourceCode(resourceCode);
        save.setResourceName(row.getResourceName());
        if (parentResourceOptional.isPresent()) {
            save.setParentId(parentResourceOptional.get().getResourceId());
        }
        // New resources are saved with status 1. An IllegalArgumentException from save supplies
        // the row's failure text; other exceptions fall to the batch loop's generic message.
        save.setStatus(1);
        try {
            resourceService.save(save);
            messageRows.success(row.getRowIndex());
        } catch (IllegalArgumentException e) {
            messageRows.fail(row.getRowIndex(), e.getMessage());
        }
    }

    /**
     * Used by unbinding. Several matches for one route, URL and method throw
     * IllegalArgumentException asking for the data to be corrected first.
     */
    public Optional<ServiceApi> findByRouteIdApiUrlMethod(Long routeId, String serviceApiUrl, RequestMethod requestMethod) {
        List<ServiceApi> serviceApis = serviceApiDao.findByRouteIdAndServiceApiUrlAndRequestMethod(routeId, serviceApiUrl, requestMethod);

        if (CollectionUtils.isEmpty(serviceApis)) {
            return Optional.empty();
        }
        if (serviceApis.size() > 1) {
            throw new IllegalArgumentException("路径ID:[" + routeId + "], Path:[" + serviceApiUrl + "], RequestMethod:[" + requestMethod.name() + "]不唯一数据，请先修正数据");
        }
        return Optional.of(serviceApis.get(0));
    }

    @Override
    public void write(Context context) {
        // Export parameters come from the context: the query under "P_QUERY" supplies the sheet
        // list and filters, and "P_SORT" supplies the base sort. Sheets are written in the order
        // the query lists them.
        ResourceModel.Request.Query query = context.getParam("P_QUERY", ResourceModel.Request.Query.class);
        Sort sort = context.getParam("P_SORT", Sort.class);
        List<String> sheetNames = Arrays.asList(query.getSheets());
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        Integer maxPageSize = context.getMaxPageSize();
        ResourceQueryBo resourceQueryBo = new ResourceQueryBo();
        // Spring BeanUtils copies the query's matching properties into the ResourceQueryBo that
        // both paging calls use.
        org.springframework.beans.BeanUtils.copyProperties(query, resourceQueryBo);
        for (String sheetName : sheetNames) {
            if ("资源码".equals(sheetName)) {

                // Pages hold 1000 rows. Descending createTime is appended after the caller's sort,
                // so it only orders rows that tie on that sort.
                Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));
                Page<ResourceDTO> page;
                // The loop condition advances pageable as a side effect. It stops when there is no
                // next page, or when the zero-based number of the page just read is not below
                // maxPageSize. With maxPageSize 3 and enough data, it reads pages 0 through 3, up
                // to 4000 rows.
                do {
                    page = resourceService.pagingBy(pageable, resourceQueryBo);
                    Page<ResourceExcelDTO> excelPage = page.map(e -> {
                        ResourceExcelDTO dto = new ResourceExcelDTO();
                        // A null app ID becomes an empty cell, and text fields are trimmed, with
                        // null becoming an empty string.
                        dto.setAppId(e.getAppId() == null?"":String.valueOf(e.getAppId()));
                        dto.setResourceName(StringUtils.trimToEmpty(e.getResourceName()));
                        dto.setResourceCode(StringUtils.trimToEmpty(e.getResourceCode()));
                        dto.setParentResourceCode(StringUtils.trimToEmpty(e.getParentCode()));
                        return dto;
                    });
                    simpleExcelWriter.fill(sheetName, excelPage.getContent());
                } while (page.hasNext() && (pageable = pageable.next()) != null && page.getNumber() < maxPageSize);
                // calcSuccessSize receives the last page read, after the loop has ended.
                simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
            } else if ("服务API".equals(sheetName)) {
                // Route paths are loaded once per export into a map keyed by route ID, so each row
                // resolves its path without another query.
                Map<Long, String> routeMap = findRouteList();
                Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));
                Page<ResourceServiceApiDTO> page;
                do {
                    page = resourceService.pagingByServiceApi(pageable, resourceQueryBo);
                    Page<ServiceApiExcelDTO> configPageDTO = page.map(e -> {
                        ServiceApiExcelDTO dto = new ServiceApiExcelDTO();
                        dto.setServiceApiName(StringUtils.trimToEmpty(e.getServiceApiName()));
                        dto.setPath(getRoutePath(routeMap, e.getRouteId()));
                        dto.setServiceApiUrl(StringUtils.trimToEmpty(e.getServiceApiUrl()));
                        dto.setAppId(e.getAppId() == null?"":String.valueOf(e.getAppId()));
                        // serviceApiPath is not trimmed; it is only defaulted to empty when it is
                        // null or empty.
                        dto.setServiceApiPath(StringUtils.defaultIfEmpty(e.getServiceApiPath(), ""));
                        dto.setRequestMethod(StringUtils.trimToEmpty(e.getRequestMethod()));
                        dto.setResourceCode(StringUtils.trimToEmpty(e.getResourceCode()));
                        return dto;
                    });
                    simpleExcelWriter.fill(sheetName, configPageDTO.getContent());
                } while (page.hasNext() && (pageable = pageable.next()) != null && page.getNumber() < maxPageSize);
                simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
            }
        }

    }

    /**
     * A route ID missing from the map gives an empty path, and a present key returns its path
     * trimmed.
     */
    private String getRoutePath(Map<Long, String> routeMap, Long routeId) {
        if (routeMap.containsKey(routeId)) {
            return StringUtils.trimToEmpty(routeMap.get(routeId));
        }
        return "";
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated route ID and
     * NullPointerException on a null path, either of which aborts the whole export.
     */
    private Map<Long, String> findRouteList() {
        List<ServiceApiRouterDTO> routerDTOList = resourceService.findRouteList();
        if (CollectionUtils.isEmpty(routerDTOList)) {
            return Collections.emptyMap();
        }
        return routerDTOList.stream().collect(Collectors.toMap(ServiceApiRouterDTO::getRouteId, ServiceApiRouterDTO::getPath));
    }

    /**
     * The parameters are primitive long, so a null Long passed by a caller fails with
     * NullPointerException during unboxing, before the delete runs.
     */
    @Transactional(rollbackFor = RuntimeException.class)
    public void unbindServiceApiResourceRel(long serviceApiId, long resourceId) {
        this.resourceApiRelDao.deleteByServiceApiIdAndResourceId(serviceApiId, resourceId);
    }

    /**
     * Returns every relation of the service API; bindServiceApi treats a non-empty list as already
     * bound.
     */
    public List<ResourceApiRel> findResourceApiRelByServiceApiId(Long serviceApiId) {
        return this.resourceApiRelDao.findByServiceApiId(serviceApiId);
    }

    /**
     * Throws IllegalArgumentException rather than returning null when the ID is unknown.
     */
    public ServiceApi findServiceApiById(Long id) {
        return this.serviceApiDao.findById(id).orElseThrow(() -> new IllegalArgumentException("未找到实体"));
    }

    /**
     * Loads the ServiceApi by ID first, so an unknown ID fails before any relation changes.
     */
    @Transactional(rollbackFor = RuntimeException.class)
    public void bindResources(long id, ServiceApiModel.Request.BindResources bindResources) {
        ServiceApi serviceApi = findServiceApiById(id);
        bindResources(serviceApi, bindResources);
    }

    /**
     * Reconciles the API's relations with the requested resource IDs. Requested IDs without a
     * relation get one if the resource exists, and unknown IDs are dropped without error. With
     * overwrite set, relations whose resource is not requested are deleted. For example, with
     * existing resources {5, 7} and a request of [7, 9], resource 9 is linked; with overwrite true
     * the link to 5 is also removed, leaving {7, 9}. A null request or a null ID list changes
     * nothing.
     */
    @Transactional(rollbackFor = RuntimeException.class)
    public void bindResources(ServiceApi serviceApi, ServiceApiModel.Request.BindResources bindResources) {
        if (bindResources == null) {
            return;
        }
        List<Long> resourceIds = bindResources.getResourceIds();
        if (resourceIds == null) {
            return;
        }
        log.info("resourceIds = " + resourceIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));

        // Existing relations are read once at entry, so both the insert filter and the overwrite
        // deletion work from the state before this call.
        final List<ResourceApiRel> existRels = this.resourceApiRelDao.findByServiceApiId(serviceApi.getServiceApiId());
        log.info("exist api-resource-rels.size = " + existRels.size());
        Set<ResourceApiRel> insertingRels = resourceIds.stream().filter(resourceId -> existRels.stream()
                // 根据model的资源ID获取已存在的关联表记录的资源ID
                .map(ResourceApiRel::getResourceId)
                // 筛选出model中包含但是已存在记录关联表中没有的资源ID
                .noneMatch(existId -> existId.equals(resourceId)))
                // 构建新的关联表记录
                .map(resourceId -> {
                    Optional<Resource> resourceOptional = resourceDao.findById(resourceId);
                    if (resourceOptional.isPresent()) {
                        ResourceApiRel rel = new ResourceApiRel();
                        rel.setResourceId(resourceId);
                        rel.setServiceApiId(serviceApi.getServiceApiId());
                        return rel;
                    } else {
                        return null;
                    }
                }).filter(Objects::nonNull).collect(Collectors.toSet());
        // New relations are inserted before any deletion takes place.
        this.bindResources(insertingRels);
        if (bindResources.isOverwrite()) {
            // 删除已存在但是model中没有的资源ID的关联表记录
            existRels.stream().filter(rel -> resourceIds.stream().noneMatch(resourceId -> resourceId.equals(rel.getResourceId()))).forEach(rel -> {
                log.info("deleting Resource-Api-Rel record, {}", rel);
                this.resourceApiRelDao.deleteById(rel.getId());
            });
        }
    }

    /**
     * Saves each relation with saveAndFlush, so every insert reaches the database immediately; an
     * empty collection does nothing.
     */
    @Transactional(rollbackFor = RuntimeException.class)
    public void bindResources(Collection<ResourceApiRel> rels) {
        if (!rels.isEmpty()) {
            rels.forEach(this.resourceApiRelDao::saveAndFlush);
        }
    }
}
