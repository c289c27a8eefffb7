/*
 * Fills the tenant export workbook from a query read out of the context under the key P_QUERY.
 * When the query names tenant ids, those tenants are loaded in one call, converted to export rows
 * and written to the query's first sheet. Otherwise tenants are read page by page, and each page
 * is converted and written to that same first sheet in the order it was fetched.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.TenantModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.business.tenant.dto.TenantExportDTO;
import com.calnelor.entity.Tenant;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class TenantExcelExportServiceImpl implements ExcelWriteService {

    private static final Logger log = LoggerFactory.getLogger(TenantExcelExportServiceImpl.class);

    private final TenantService tenantService;

    public TenantExcelExportServiceImpl(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    /**
     * 获取业务上的类型
     *
     * @return 业务类型
     */
    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.TENANT_EXCEL_FILE;
    }

    /**
     * 数据填充
     *
     * @param context 上下文
     */
    @Override
    public void write(Context context) {
        TenantModel.Request.Query query = context.getParam("P_QUERY", TenantModel.Request.Query.class);
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        int maxPageSize = context.getMaxPageSize();
        log.info("maxPageSize:{}", maxPageSize);
        // An explicit id list skips paging and the maxPageSize limit entirely; a null or empty
        // array falls through to the paged export.
        if (Objects.nonNull(query.getTenantIds()) && query.getTenantIds().length > 0) {
            log.info("tenant export:{}", query.getTenantIds().length);
            List<Tenant> tenantList = tenantService.findAllById(Arrays.asList(query.getTenantIds()));
            List<TenantExportDTO> exportVOList = tenantService.convert2ExportDto(tenantList);
            simpleExcelWriter.fill(query.getSheets()[0], exportVOList);
            return;
        }
        // 分页查询, 按创建时间倒序
        Pageable pageable = PageRequest.of(0, 1000, Sort.by(Sort.Direction.DESC, "createTime"));

        Page<Tenant> page;
        do {
            // 查询
            page = tenantService.page(query, pageable);
            List<TenantExportDTO> exportVOList = tenantService.convert2ExportDto(page.toList());
            // 填充
            simpleExcelWriter.fill(query.getSheets()[0], exportVOList);

            pageable = pageable.next();
        } while (page.hasNext() && page.getNumber() < maxPageSize);
        log.info("tenant page export, total page:{}", page);
    }
}
