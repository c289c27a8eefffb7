/*
 * Exports company records page by page into the company sheet of an Excel workbook. write reads
 * the query and sort from the context and returns early when no sheet is requested. It calls
 * writeCompanySheet for each requested name equal to CompanyExcel.SN_COMPANY. writeCompanySheet
 * loads the tenant-company map once, then fetches pages of companies. It maps each company to a
 * CompanyExcelDTO with tenant name and code added and fills the rows into the writer. It stops
 * when pages run out, the page limit is reached or an error occurs.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.business.company.dto.TenantCompany;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.company.CompanyExcelDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.entity.Company;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * @desc 公司信息导出实现类
 */
@Service
public class CompanyExcelExportServiceImpl implements ExcelWriteService {

    private final CompanyService companyService;

    public CompanyExcelExportServiceImpl(CompanyService companyService) {
        this.companyService = companyService;
    }

    @Override
    public BusinessType getBusinessType() {
        // Returned so that this writer can be matched to the COMPANY_EXCEL_FILE business type.
        return ExcelConfigBusinessType.COMPANY_EXCEL_FILE;
    }

    @Override
    public void write(Context context) {
        CompanyModel.Request.Query query = context.getParam("P_QUERY", CompanyModel.Request.Query.class);
        Sort sort = context.getParam("P_SORT", Sort.class);
        String[] sheetNames = query.getSheets();
        // A null or empty sheet list means nothing is written, not even the SUCCESS_SIZE param.
        if (ArrayUtils.isEmpty(sheetNames)) {
            return;
        }
        // 文件导出处理
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();

        Integer maxPageSize = context.getMaxPageSize();
        for (String sheetName: sheetNames) {
            // A sheet name listed twice runs the whole export twice into the same sheet.
            if (CompanyExcel.SN_COMPANY.equals(sheetName)) {
                // 导出数据
                writeCompanySheet(query, sort, simpleExcelWriter, sheetName, maxPageSize);
            }
        }
    }

    private void writeCompanySheet(CompanyModel.Request.Query query, Sort sort, SimpleExcelWriter simpleExcelWriter, String sheetName, Integer maxPageSize) {
        // Pages hold 1000 rows, and createTime descending is appended after the caller's sort as
        // the last ordering key.
        Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));


        // 构建并填充数据到流中
        Page<Company> page;
        // Loaded once before paging, so every page looks up tenants by company id in the same map.
        Map<Long, TenantCompany> tenantCompanyMap = companyService.findTenantCompanyAll();
        do {
            page = companyService.page(query, pageable);
            try {
                Page<CompanyExcelDTO> companyExcelPage = page.map(companyExcel -> {
                    CompanyExcelDTO dto = new CompanyExcelDTO();
                    // taxNum is named in the copy call and then set on its own, trimmed, so a null
                    // tax number comes out as an empty string.
                    BeanUtils.copyProperties(companyExcel, dto, "taxNum");
                    dto.setTaxNum(StringUtils.trimToEmpty(companyExcel.getTaxNum()));
                    // Companies with no entry in the map keep tenant name and code unset.
                    if(tenantCompanyMap.containsKey(companyExcel.getCompanyId())){
                        TenantCompany tenantCompany = tenantCompanyMap.get(companyExcel.getCompanyId());
                        dto.setTenantName(tenantCompany.getTenantName());
                        dto.setTenantCode(tenantCompany.getTenantCode());
                    }
                    return dto;
                });
                simpleExcelWriter.fill(sheetName, companyExcelPage.getContent());
            } catch (Exception e) {
                simpleExcelWriter.setException(e);
                break;
            }
            pageable = pageable.next();
        } while (page.hasNext() && page.getNumber() < maxPageSize);
        // Reached whether the loop ended normally or through the break.
        simpleExcelWriter
                .param("SUCCESS_SIZE", calcSuccessSize(page));
    }
}
