/*
 * Imports companies from spreadsheet sheets. importExcel reads each sheet of the context's
 * workbook into CompanyExcelImportDTO rows and hands them to saveImport through a
 * SimpleDataReadListener callback. saveImport checks each row in a fixed order: validation status,
 * action code, tenant lookup, then tax-number existence depending on whether the action adds or
 * updates. Accepted rows are saved through OrgService. Each row's outcome is recorded in a
 * per-sheet MessageRow, which is then registered on the shared Context.
 */
package com.calnelor.business.company.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.business.enums.ActionTypeEnum;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.CompanyExcelImportDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.FileController;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CompanyImportService implements ExcelReaderService {

    /**
     * Action codes accepted in the import's action column; any other value fails the row at the
     * action check in saveImport.
     */
    public static final String ACTION_ADD = ActionTypeEnum.ADD.getActionCode();
    public static final String ACTION_UPDATE = ActionTypeEnum.MODIFY.getActionCode();
    public static final List<String> ACTION_LIST = Arrays.asList(ACTION_ADD, ACTION_UPDATE);
    private final Logger log = LoggerFactory.getLogger(FileController.class);

    private final TenantDao tenantDao;

    private final OrgService orgService;

    private final CompanyService companyService;

    public CompanyImportService(
            TenantDao tenantDao, OrgService orgService, CompanyService companyService) {
        this.tenantDao = tenantDao;
        this.orgService = orgService;
        this.companyService = companyService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.COMPANY_EXCEL_FILE;
    }

    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            // One MessageRow per sheet, captured by the lambda, so every callback for that sheet
            // records into the same object.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            AnalysisEventListener<CompanyExcelImportDTO> excelDataListener =
                    SimpleDataReadListener.listener(
                            context,
                            rows -> {
                                saveImport(messageRows, context, rows);
                            });
            // Reads the named sheet with CompanyExcelImportDTO as the row model; parsed rows reach
            // saveImport only through the listener callback.
            context.getSimpleExcelReader()
                    .read(CompanyExcelImportDTO.class, excelDataListener, sheet.getSheetName());
        }

        return context;
    }

    public void saveImport(
            MessageRow messageRow, Context context, List<CompanyExcelImportDTO> list) {
        // A null or empty batch returns before context.messageRow, so nothing is registered for
        // that call.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        // Each failed check records a message and skips to the next row, so a row gets at most one
        // fail or success entry per batch.
        for (CompanyExcelImportDTO dto : list) {
            if (!dto.getValidatedStatus()) {
                messageRow.fail(dto.getRowIndex(), dto.getValidatedMessage());
                continue;
            }

            if (!ACTION_LIST.contains(dto.getAction())) {
                messageRow.fail(dto.getRowIndex(), "操作类型不正确，操作类型应该为:{" + ACTION_ADD + "," + ACTION_UPDATE + "}");
                continue;
            }

            // Besides checking, this call stores the resolved tenant id on the dto, which
            // saveCompanyAsync reads below, so it must run before the save.
            if (!isExistedTenantByTenantCode(dto)) {
                messageRow.fail(dto.getRowIndex(), "租户code(" + dto.getTenantCode() + ")找不到对应租户");
                log.warn("sheetName:{},rowIndex:{},租户code:{}:找不到对应租户", messageRow.getSheetName(), dto.getRowIndex(),
                        dto.getTenantCode());
                continue;
            }

            // An ADD row whose tax number already matches any company fails here; the && keeps the
            // lookup from running for UPDATE rows at this step.
            if (ACTION_ADD.equals(dto.getAction()) && isExistedCompanyByTaxNum(dto)) {
                messageRow.fail(dto.getRowIndex(), "已存公司税号：(" + dto.getTaxNum() + ")的公司");
                log.warn("sheetName:{},rowIndex:{},已存在个公司名称为:({}),税号({})的公司", messageRow.getSheetName(),
                        dto.getRowIndex(), dto.getCompanyName(), dto.getTaxNum());
                continue;
            }

            // An UPDATE row needs at least one company with its tax number; the lookup runs again
            // here because the earlier one only ran for ADD rows.
            if (ACTION_UPDATE.equals(dto.getAction()) && !isExistedCompanyByTaxNum(dto)) {
                messageRow.fail(dto.getRowIndex(), "未找到更新公司税号(" + dto.getTaxNum() + ")的公司");
                log.warn("sheetName:{},rowIndex:{},未找到更新公司名称为：({}),税号({})的公司", messageRow.getSheetName(),
                        dto.getRowIndex(), dto.getCompanyName(), dto.getTaxNum());
                continue;
            }

            Company company;
            CompanyModel.Request.Save model = new CompanyModel.Request.Save();
            // Copies properties with matching names and types from the row DTO into the save
            // request.
            BeanUtils.copyProperties(dto, model);
            try {
                // The tenant id comes from the tenant lookup above; a RuntimeException is logged
                // with its stack trace and turned into a row failure instead of ending the batch.
                company = orgService.saveCompanyAsync(dto.getTenantId(), null, model);
            } catch (RuntimeException e) {
                log.warn("sheetName:{},保存数据失败:tenantCode:{},companyName:{}", messageRow.getSheetName(),
                        dto.getTenantCode(), dto.getCompanyName());
                log.error(e.getMessage(), e);
                messageRow.fail(dto.getRowIndex(), dto.getAction() + "数据异常");
                continue;
            }
            // A null result counts as a failed save and gets a different message from the
            // exception case.
            if (company == null) {
                messageRow.fail(dto.getRowIndex(), dto.getAction() + "数据失败");
                log.warn("sheetName:{},保存数据失败:tenantCode:{},companyName:{}", messageRow.getSheetName(),
                        dto.getTenantCode(), dto.getCompanyName());
                continue;
            }
            messageRow.success(dto.getRowIndex());
        }
        // Registers the sheet's MessageRow on the context under its sheet name after the whole
        // batch has been processed.
        context.messageRow(messageRow.getSheetName(), messageRow);
    }

    protected Boolean isExistedTenantByTenantCode(CompanyExcelImportDTO dto) {

        // Resolves the tenant code to an id; null means no matching tenant exists.
        Long tenantId = tenantDao.findTenantIdByTenantCode(dto.getTenantCode());
        if (tenantId == null) {
            return false;
        }
        dto.setTenantId(tenantId);
        return true;

    }

    protected Boolean isExistedCompanyByTaxNum(CompanyExcelImportDTO dto) {

        // Any non-empty result counts as existing, whatever the number of matches.
        List<Company> companies = companyService.findListByTaxNum(dto.getTaxNum());

        if (CollectionUtils.isEmpty(companies)) {
            return false;
        }
        return true;
    }
}
