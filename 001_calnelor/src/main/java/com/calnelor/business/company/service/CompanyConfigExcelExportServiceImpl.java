/*
 * Exports each company's service switches to the company config Excel file, the same business type
 * that CompanyConfigImportServiceImpl reads. It pages through CompanyService with the caller's
 * query and sort, maps each company to a CompanyConfigDTO row and fills the config sheet one page
 * at a time, then reports a success size to the writer.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.excel.company.CompanyConfigDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelWriteService;
import com.calnelor.entity.Company;

import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * @desc 公司服务配置导出实现类
 */
@Service
public class CompanyConfigExcelExportServiceImpl implements ExcelWriteService {

    private final CompanyService companyService;

    public CompanyConfigExcelExportServiceImpl(CompanyService companyService) {
        this.companyService = companyService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.COMPANY_CONFIG_EXCEL_FILE;
    }

    /**
     * Reads P_QUERY and P_SORT from the context, as the company export does; only the
     * SN_COMPANY_CONFIG sheet is filled.
     */
    @Override
    public void write(Context context) {
        CompanyModel.Request.Query query = context.getParam("P_QUERY", CompanyModel.Request.Query.class);
        Sort sort = context.getParam("P_SORT", Sort.class);
        // A null sheets array also returns here, since ArrayUtils.contains gives false for a null
        // array.
        if (!ArrayUtils.contains(query.getSheets(), CompanyConfigExcel.SN_COMPANY_CONFIG)) {
            return;
        }
        SimpleExcelWriter simpleExcelWriter = context.getSimpleExcelWriter();
        // Pages of 1000 rows; createTime descending is appended after the caller's sort as a
        // tie-break.
        Pageable pageable = PageRequest.of(0, 1000, sort.and(Sort.by(Sort.Direction.DESC, "createTime")));
        Page<Company> page;
        do {
            page = companyService.page(query, pageable);
            try {
                simpleExcelWriter.fill(CompanyConfigExcel.SN_COMPANY_CONFIG, page.map(company -> {
                    CompanyConfigDTO dto = new CompanyConfigDTO();
                    dto.setCompanyName(company.getCompanyName());
                    dto.setCompanyTax(company.getTaxNum());
                    // Objects.toString with a null default keeps a missing flag as an empty cell
                    // rather than the text "null".
                    dto.setTraditionAuthenFlag(Objects.toString(company.getTraditionAuthenFlag(), null));
                    dto.setInspectionServiceFlag(Objects.toString(company.getInspectionServiceFlag(), null));
                    dto.setSpeedInspectionChannelFlag(Objects.toString(company.getSpeedInspectionChannelFlag(), null));
                    return dto;
                }).getContent());
            } catch (Exception e) {
                // A fill failure is kept on the writer and ends the loop; SUCCESS_SIZE is still
                // set from the last page read.
                simpleExcelWriter.setException(e);
                break;
            }
            pageable = pageable.next();
        } while (page.hasNext() && page.getNumber() < context.getMaxPageSize());
        simpleExcelWriter.param("SUCCESS_SIZE", calcSuccessSize(page));
    }
}
