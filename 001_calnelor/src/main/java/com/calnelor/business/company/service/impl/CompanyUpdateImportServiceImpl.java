/*
 * Imports spreadsheet rows that change either a company's name or its tax number, finding the
 * company by the row's old tax number. importExcel sets up a listener for each sheet in the
 * Context's book, and the listener passes batches of parsed rows to saveData. saveData sends each
 * row to one of two update helpers and records a success or a failure for its row index in that
 * sheet's MessageRow. When a row is refused, the helpers write the fail message themselves and
 * return false, so saveData records success only when a helper returns true.
 */
package com.calnelor.business.company.service.impl;

import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSON;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.CompanyUpdateImportDto;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.entity.Company;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CompanyUpdateImportServiceImpl implements ExcelReaderService {
    private static final Logger logger = LoggerFactory.getLogger(CompanyUpdateImportServiceImpl.class);
    public static final String ACTION_COMPANY_NAME = "公司名称";

    private final CompanyDao companyDao;

    public CompanyUpdateImportServiceImpl(CompanyDao companyDao) {
        this.companyDao = companyDao;
    }

    @Override
    public BusinessType getBusinessType() {
        // The one business type reported by this reader; it covers both the name update and the
        // tax-number update below.
        return ExcelConfigBusinessType.COMPANY_NAME_TAX_NUM_IMPORT;
    }

    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            // One MessageRow per sheet, closed over by the listener's callback, so every batch
            // from the same sheet adds its results to the same object.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            AnalysisEventListener<CompanyUpdateImportDto> excelDataListener = SimpleDataReadListener.listener(
                    context,
                    rows -> this.saveData(messageRows, context, rows)
            );
            context.getSimpleExcelReader().read(CompanyUpdateImportDto.class, excelDataListener);
        }
        return context;
    }

    public void saveData(MessageRow messageRows, Context context, List<CompanyUpdateImportDto> list) {
        logger.info("list:{}", JSON.toJSONString(list));
        for (CompanyUpdateImportDto e : list) {
            logger.info("e:{}", JSON.toJSONString(e));
            // Rows that failed validation during parsing are recorded with their validation
            // message and never reach the database.
            if (!e.getValidatedStatus()) {
                messageRows.fail(e.getRowIndex(), e.getValidatedMessage());
                continue;
            }
            try {
                boolean result;
                // Any action other than ACTION_COMPANY_NAME, including a null or blank one, is
                // handled as a tax-number update.
                if (ACTION_COMPANY_NAME.equals(e.getAction())) {
                    result = this.updateCompanyNameByTaxNum(messageRows, e);
                } else {
                    result = this.updateCompanyTaxNumByTaxNum(messageRows, e);
                }
                // A false result means the helper has already recorded the failure, and skipping
                // keeps the row from also being marked successful.
                if (! result) {
                    continue;
                }
            } catch (Exception ex) {
                messageRows.fail(e.getRowIndex(), e.getAction() + "失败");
                continue;
            }
            messageRows.success(e.getRowIndex());
        }
        // Runs at the end of every saveData call and stores this sheet's MessageRow under its
        // sheet name; when a sheet arrives in several batches, it is stored again each time with
        // all rows so far.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * 根据原统一社会信用代码更新统一社会信用代码
     */
    private boolean updateCompanyTaxNumByTaxNum(MessageRow messageRows, CompanyUpdateImportDto dto) {
        // Both codes are trimmed, with null becoming empty, so for example " 91A " and "91A" count
        // as equal and the row is refused.
        String taxNum = StringUtils.trimToEmpty(dto.getTaxNum());
        String oldTaxNum = StringUtils.trimToEmpty(dto.getOldTaxNum());
        if (StringUtils.isBlank(taxNum)) {
            messageRows.fail(dto.getRowIndex(), "更新后统一社会信用代码不能为空");
            return false;
        }
        if (taxNum.equals(oldTaxNum)) {
            messageRows.fail(dto.getRowIndex(), "原统一社会信用代码与更新后统一社会信用代码相等，不能更新");
            return false;
        }
        Optional<Company> optional = this.findByTaxNum(oldTaxNum);
        if (! optional.isPresent()) {
            messageRows.fail(dto.getRowIndex(), "公司统一社会信用代码为：【" + oldTaxNum + "】对应公司不存在");
            return false;
        }
        Company company = optional.get();
        company.setTaxNum(taxNum);
        // saveAndFlush writes at once, so a database error is raised here and caught by saveData
        // as a failure of this row.
        companyDao.saveAndFlush(company);
        return true;
    }

    /**
     * 根据纳税人税号更新纳税人名称
     */
    private boolean updateCompanyNameByTaxNum(MessageRow messageRows, CompanyUpdateImportDto dto) {
        // The blank checks use the raw values, and both names must be present even though only the
        // new one is stored.
        if (StringUtils.isBlank(dto.getOldCompanyName())) {
            messageRows.fail(dto.getRowIndex(), "原公司名称不能为空");
            return false;
        }
        if (StringUtils.isBlank(dto.getCompanyName())) {
            messageRows.fail(dto.getRowIndex(), "更新后公司名称不能为空");
            return false;
        }
        // The names are compared trimmed, as the stored name is trimmed.
        if (StringUtils.trimToEmpty(dto.getOldCompanyName()).equals(StringUtils.trimToEmpty(dto.getCompanyName()))) {
            messageRows.fail(dto.getRowIndex(), "原公司名称与更新后公司名称相等，不能更新");
            return false;
        }
        // The company is found by the row's old tax number, not by the old name; the old name only
        // takes part in the equality check above.
        String taxNum = StringUtils.trimToEmpty(dto.getOldTaxNum());
        Optional<Company> optional = this.findByTaxNum(taxNum);
        if (! optional.isPresent()) {
            messageRows.fail(dto.getRowIndex(), "公司统一社会信用代码为：【" + taxNum + "】对应公司不存在");
            return false;
        }
        String companyName = StringUtils.trimToEmpty(dto.getCompanyName());
        Company company = optional.get();
        company.setCompanyName(companyName);
        companyDao.saveAndFlush(company);
        return true;
    }

    /**
     * Queries with only the taxNum filter and the attribute set {"root"}, unsorted. If several
     * companies match, the first non-null one is returned, and a null or empty result gives an
     * empty Optional.
     */
    private Optional<Company> findByTaxNum(String taxNum) {
        List<Company> companies = companyDao.listAttributes(
                CompanyModel.Request.Query.builder().taxNum(taxNum).attributes(Stream.of("root").collect(Collectors.toSet())).build(),
                Sort.unsorted()
        );
        if (CollectionUtils.isEmpty(companies)) {
            return Optional.empty();
        }
        return companies.stream().filter(Objects::nonNull).findFirst();
    }
}
