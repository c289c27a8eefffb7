/*
 * Applies bulk corrections to existing companies from a spreadsheet. importExcel reads rows as
 * CompanyUpdateImportDto through a SimpleDataReadListener whose callback runs saveData. For each
 * validated row, saveData uses the action column to choose between renaming a company and
 * replacing its tax number. In both cases the company is found by the old tax number, taking the
 * first match, and written back with saveAndFlush. Row outcomes collect in a per-sheet MessageRow
 * that is registered on the Context after each batch.
 */
package com.calnelor.business.company.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSON;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.CompanyUpdateImportDto;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.entity.Company;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CompanyUpdateImportService implements ExcelReaderService {


    /**
     * Action values read from the row; saveData compares only against ACTION_COMPANY_NAME, and any
     * other value, including ACTION_TAX_NUM, takes the tax-number branch.
     */
    public static final String ACTION_COMPANY_NAME = "公司名称";
    public static final String ACTION_TAX_NUM = "统一社会信用代码";
    public static final List<String> ACTION_LISTS = Arrays.asList(ACTION_COMPANY_NAME, ACTION_TAX_NUM);

    private static final Logger logger = LoggerFactory.getLogger(CompanyUpdateImportService.class);

    @Resource
    private CompanyService companyService;

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.COMPANY_NAME_TAX_NUM_IMPORT;
    }

    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            // A MessageRow is created per sheet in the loop, and the callback below records into
            // it.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            AnalysisEventListener<CompanyUpdateImportDto> excelDataListener =
                    SimpleDataReadListener.listener(
                            context,
                            rows -> {
                                saveData(messageRows, context, rows);
                            });
            // Rows parsed here are delivered to saveData through the listener, with
            // CompanyUpdateImportDto as the row model.
            context.getSimpleExcelReader()
                    .read(CompanyUpdateImportDto.class, excelDataListener);
        }

        return context;
    }

    public void saveData(MessageRow messageRows, Context context, List<CompanyUpdateImportDto> list) {
        logger.info("list:{}", JSON.toJSONString(list));
        for (CompanyUpdateImportDto e : list) {
            logger.info("e:{}", JSON.toJSONString(e));
            // Rows that failed validation are recorded with their validation message and never
            // reach the update methods.
            if (!e.getValidatedStatus()) {
                messageRows.fail(e.getRowIndex(), e.getValidatedMessage());
                continue;
            }
            // Each helper records its own fail message before returning false, so the false
            // branches only skip the success entry; an exception from a lookup or save becomes a
            // generic failure built from the action name.
            try {
                if (ACTION_COMPANY_NAME.equals(e.getAction())) {
                    boolean result = updateCompanyNameByTaxNum(messageRows, e);
                    if (!result) {
                        continue;
                    }
                } else {
                    boolean result = updateCompanyTaxNumByTaxNum(messageRows, e);
                    if (!result) {
                        continue;
                    }
                }
            } catch (Exception ex) {
                messageRows.fail(e.getRowIndex(), e.getAction() + "失败");
                continue;
            }
            messageRows.success(e.getRowIndex());
        }
        // Registers the sheet's results on the context once the whole batch is done.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    private boolean updateCompanyTaxNumByTaxNum(MessageRow messageRows, CompanyUpdateImportDto dto) {
        // Both values are trimmed to empty strings, so null and whitespace-only cells become "",
        // and " ABC " equals "ABC" at the comparison below.
        final String taxNum = StringUtils.trimToEmpty(dto.getTaxNum());
        final String oldTaxNum = StringUtils.trimToEmpty(dto.getOldTaxNum());
        if (StringUtils.isBlank(taxNum)) {
            messageRows.fail(dto.getRowIndex(), "更新后统一社会信用代码不能为空");
            return false;
        }
        // Rejects a change that would leave the tax number unchanged.
        if (taxNum.equals(oldTaxNum)) {
            messageRows.fail(dto.getRowIndex(), "原统一社会信用代码与更新后统一社会信用代码相等，不能更新");
            return false;
        }
        // The company is located by the old tax number; an empty old value is still passed to the
        // lookup.
        Optional<Company> optional = findByTaxNum(oldTaxNum);
        if (!optional.isPresent()) {
            messageRows.fail(dto.getRowIndex(), "公司统一社会信用代码为：【" + oldTaxNum + "】对应公司不存在");
            return false;
        }
        final String companyName = StringUtils.trimToEmpty(dto.getCompanyName());
        Company company = optional.get();
        // Only the tax number changes; saveAndFlush writes it immediately.
        company.setTaxNum(taxNum);
        companyService.saveAndFlush(company);
        return true;
    }


    private boolean updateCompanyNameByTaxNum(MessageRow messageRows, CompanyUpdateImportDto dto) {
        // Unlike the tax-number path, blank old and new names are both rejected before the values
        // are compared. The comparison uses trimmed values, so " Acme" and "Acme" count as equal.
        if (StringUtils.isBlank(dto.getOldCompanyName())) {
            messageRows.fail(dto.getRowIndex(), "原公司名称不能为空");
            return false;
        }
        if (StringUtils.isBlank(dto.getCompanyName())) {
            messageRows.fail(dto.getRowIndex(), "更新后公司名称不能为空");
            return false;
        }
        if (StringUtils.trimToEmpty(dto.getOldCompanyName()).equals(StringUtils.trimToEmpty(dto.getCompanyName()))) {
            messageRows.fail(dto.getRowIndex(), "原公司名称与更新后公司名称相等，不能更新");
            return false;
        }
        // The rename is keyed by the old tax number, not the old name; the old name serves only
        // the blank and equality checks.
        final String taxNum = StringUtils.trimToEmpty(dto.getOldTaxNum());
        Optional<Company> optional = findByTaxNum(taxNum);
        if (!optional.isPresent()) {
            messageRows.fail(dto.getRowIndex(), "公司统一社会信用代码为：【" + taxNum + "】对应公司不存在");
            return false;
        }
        final String companyName = StringUtils.trimToEmpty(dto.getCompanyName());
        Company company = optional.get();
        // The stored name is the trimmed new value.
        company.setCompanyName(companyName);
        companyService.saveAndFlush(company);
        return true;
    }


    /**
     * When several companies share the tax number, the first one in the returned list is used; a
     * null or empty list gives Optional.empty().
     */
    private Optional<Company> findByTaxNum(String taxNum) {
        List<Company> companies = companyService.findListByTaxNum(taxNum);

        if (CollectionUtils.isEmpty(companies)) {
            return Optional.empty();
        }
        return Optional.of(companies.get(0));
    }
}
