/*
 * Corrects existing companies from spreadsheet rows: each row either renames a company or changes
 * its tax number, and the company is always found by the row's old tax number. importExcel reads
 * each sheet with a listener that hands batches to saveData. saveData routes every valid row by
 * its action text to one of two update helpers. A helper records its own failure and returns
 * false, and saveData records success only on true, turning any exception into a generic failure.
 * Results collect in one MessageRow per sheet, which is then stored on the Context.
 */
package com.calnelor.business.company.service.impl;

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
import com.calnelor.dao.CompanyDao;
import com.calnelor.entity.Company;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class CompanyUpdateImportServiceImpl implements ExcelReaderService {

    /**
     * This action text selects a name change, and any other action value selects a tax number
     * change.
     */
    public static final String ACTION_COMPANY_NAME = "公司名称";
    private final CompanyDao companyDao;

    public CompanyUpdateImportServiceImpl(CompanyDao companyDao) {
        this.companyDao = companyDao;
    }


    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.COMPANY_NAME_TAX_NUM_IMPORT;
    }

    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            AnalysisEventListener<CompanyUpdateImportDto> excelDataListener = SimpleDataReadListener.listener(context, rows -> saveData(messageRows, context, rows));
            context.getSimpleExcelReader().read(CompanyUpdateImportDto.class, excelDataListener);
        }
        return context;
    }

    public void saveData(MessageRow messageRows, Context context, List<CompanyUpdateImportDto> list) {
        // The whole batch is logged as JSON first, and then each row again before it is processed.
        log.info("list:{}", JSON.toJSONString(list));
        for (CompanyUpdateImportDto e : list) {
            log.info("e:{}", JSON.toJSONString(e));
            if (!e.getValidatedStatus()) {
                messageRows.fail(e.getRowIndex(), e.getValidatedMessage());
                continue;
            }

            try {
                boolean result;
                // The constant is on the left of equals, so a null action simply falls through to
                // the tax number update.
                if (ACTION_COMPANY_NAME.equals(e.getAction())) {
                    result = updateCompanyNameByTaxNum(messageRows, e);
                } else {
                    result = updateCompanyTaxNumByTaxNum(messageRows, e);
                }
                // False means the helper has already recorded the failure, so skipping here keeps
                // the row from also being marked a success.
                if (!result) {
                    continue;
                }

            } catch (Exception ex) {
                messageRows.fail(e.getRowIndex(), e.getAction() + "失败");
                continue;

            }

            messageRows.success(e.getRowIndex());

        }
        context.messageRow(messageRows.getSheetName(), messageRows);

    }


    private boolean updateCompanyTaxNumByTaxNum(MessageRow messageRows, CompanyUpdateImportDto dto) {

        // Both codes are trimmed before comparison. An old value " 91A " and a new value "91A"
        // therefore count as equal, and the row is rejected.
        final String taxNum = StringUtils.trimToEmpty(dto.getTaxNum());
        final String oldTaxNum = StringUtils.trimToEmpty(dto.getOldTaxNum());
        if (StringUtils.isBlank(taxNum)) {
            messageRows.fail(dto.getRowIndex(), "更新后统一社会信用代码不能为空");
            return false;
        }
        if (taxNum.equals(oldTaxNum)) {
            messageRows.fail(dto.getRowIndex(), "原统一社会信用代码与更新后统一社会信用代码相等，不能更新");
            return false;
        } else {
            // The company changed is the first non-null match for the old tax number. The new code
            // is written and flushed immediately.
            final Optional<Company> optional = findByTaxNum(oldTaxNum);
            if (!optional.isPresent()) {
                messageRows.fail(dto.getRowIndex(), "公司统一社会信用代码为：【" + oldTaxNum + "】对应公司不存在");
                return false;
            } else {
                final Company company = optional.get();
                company.setTaxNum(taxNum);
                companyDao.saveAndFlush(company);
                return true;
            }

        }

    }

    private boolean updateCompanyNameByTaxNum(MessageRow messageRows, CompanyUpdateImportDto dto) {
        // Both names must be non-blank and must differ after trimming. The old name is only
        // compared with the new one, never with the stored company name.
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

        // The company is located by the row's trimmed old tax number, and the trimmed new name is
        // saved and flushed.
        final String taxNum = StringUtils.trimToEmpty(dto.getOldTaxNum());
        final Optional<Company> optional = findByTaxNum(taxNum);
        if (!optional.isPresent()) {
            messageRows.fail(dto.getRowIndex(), "公司统一社会信用代码为：【" + taxNum + "】对应公司不存在");
            return false;
        }
        final String companyName = StringUtils.trimToEmpty(dto.getCompanyName());
        final Company company = optional.get();
        company.setCompanyName(companyName);
        companyDao.saveAndFlush(company);
        return true;

    }


   /**
    * Returns empty when the DAO finds no company for the tax number. When several match, the first
    * non-null one in the DAO's list order is used.
    */
   private Optional<Company> findByTaxNum(String taxNum) {

       final List<Company> companies = companyDao.findByTaxNum(taxNum);

       if(CollectionUtils.isEmpty(companies)) {
           return Optional.empty();
       }
       return companies.stream().filter(Objects::nonNull)
               .findFirst();

   }
}
