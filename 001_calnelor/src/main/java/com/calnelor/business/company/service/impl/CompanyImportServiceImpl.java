/*
 * Imports company records from each sheet of an Excel workbook and saves them as company-type
 * organisations. importExcel gives each sheet its own MessageRow and a listener whose callback
 * hands parsed rows to saveImport. saveImport checks each row in a fixed order: validation flag,
 * action code, tenant, tax-number existence against the action, then taxpayer type. Rows that pass
 * are persisted through SaveOrgService, and each row's outcome goes into the sheet's MessageRow,
 * which is then stored on the Context. isExistedTenantByTenantCode writes the resolved tenant id
 * into the row DTO, and the save step reads it back, so the tenant check must run first.
 */
package com.calnelor.business.company.service.impl;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.company.CompanyExcelImportDTO;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.enums.ActionTypeEnum;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * 社会公司名称导入
 */

@Service
public class CompanyImportServiceImpl implements ExcelReaderService {

    private static final Logger log = LoggerFactory.getLogger(CompanyImportServiceImpl.class);

    public static final String ACTION_ADD = ActionTypeEnum.ADD.getActionCode();

    public static final String ACTION_UPDATE = ActionTypeEnum.MODIFY.getActionCode();

    /**
     * The two accepted action codes (add and modify), used both for the membership check and as
     * the list printed in the error message.
     */
    public static final List<String> ACTION_LIST = Stream.of(ACTION_ADD, ACTION_UPDATE).collect(Collectors.toList());

    private final TenantDao tenantDao;

    private final SaveOrgService saveOrgService;

    private final CompanyService companyService;

    public CompanyImportServiceImpl(TenantDao tenantDao, SaveOrgService saveOrgService, CompanyService companyService) {
        this.tenantDao = tenantDao;
        this.saveOrgService = saveOrgService;
        this.companyService = companyService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.COMPANY_EXCEL_FILE;
    }

    @Override
    public Context importExcel(Context context) {

        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();

        for (final ExcelSheet sheet : sheets) {

            final MessageRow messageRows = new MessageRow(sheet.getSheetName());

            // The callback closes over this sheet's own MessageRow, so outcomes from different
            // sheets are never mixed.
            final AnalysisEventListener<CompanyExcelImportDTO> excelDataListener = SimpleDataReadListener
                    .listener(context, rows -> saveImport(messageRows, context, rows));

            // Passing the sheet name restricts this read, and so this listener, to the rows of the
            // current sheet.
            context.getSimpleExcelReader().read(CompanyExcelImportDTO.class, excelDataListener, sheet.getSheetName());
        }

        return context;
    }

    /**
     * Every row that enters the loop ends with exactly one fail or success call, since each
     * failing branch calls continue right after fail. After the loop, the MessageRow is registered
     * on the context under its sheet name.
     */
    public void saveImport(MessageRow messageRow, Context context, List<CompanyExcelImportDTO> list) {

        // For a null or empty batch, this returns before context.messageRow is called, so nothing
        // is recorded for that call.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        for (CompanyExcelImportDTO dto : list) {

            if (!dto.getValidatedStatus()) {
                messageRow.fail(dto.getRowIndex(), dto.getValidatedMessage());
                continue;
            }

            // The action code is checked before any database lookup, so rows with an unknown
            // action cost no queries.
            if (!ACTION_LIST.contains(dto.getAction())) {
                messageRow.fail(dto.getRowIndex(), "操作类型不正确，操作类型应该为:{" + String.join(",", ACTION_LIST) + "}");
                continue;
            }

            // Besides answering yes or no, this stores the tenant id on the DTO, and
            // orgModel.setTenantId below depends on it.
            final Boolean isExistTenant = isExistedTenantByTenantCode(dto);

            if (!isExistTenant) {
                messageRow.fail(dto.getRowIndex(), "租户code(" + dto.getTenantCode() + ")找不到对应租户");
                log.warn("sheetName:{},rowIndex:{},租户code:{}:找不到对应租户", messageRow.getSheetName(), dto.getRowIndex(), dto.getTenantCode());
                continue;
            }

            // A company counts as existing if companyService returns at least one company for the
            // row's tax number.
            final Boolean isExistCompany = isExistedCompanyByTaxNum(dto);

            // ADD requires that no company has this tax number yet; the UPDATE branch below
            // requires the opposite.
            if (ACTION_ADD.equals(dto.getAction()) && isExistCompany) {
                messageRow.fail(dto.getRowIndex(), "已存公司税号：(" + dto.getTaxNum() + ")的公司");
                log.warn("sheetName:{},rowIndex:{},已存在个公司名称为:({}),税号({})的公司",
                        messageRow.getSheetName(), dto.getRowIndex(), dto.getCompanyName(), dto.getTaxNum());
                continue;
            }

            if (ACTION_UPDATE.equals(dto.getAction()) && !isExistCompany) {
                messageRow.fail(dto.getRowIndex(), "未找到更新公司税号(" + dto.getTaxNum() + ")的公司");
                log.warn("sheetName:{},rowIndex:{},未找到更新公司名称为：({}),税号({})的公司",
                        messageRow.getSheetName(), dto.getRowIndex(), dto.getCompanyName(), dto.getTaxNum());
                continue;
            }

            final CompanyModel.Request.Save model = new CompanyModel.Request.Save();

            // taxpayerQualificationType is excluded from the copy because the DTO holds it as
            // text, while the model is set with an Integer mapped below.
            BeanUtils.copyProperties(dto, model, Stream.of("taxpayerQualificationType").toArray(String[]::new));

            // 设置纳税人类型
            final Integer taxpayerQualificationType;
            // A blank value is rejected for ADD but allowed for UPDATE, where it becomes null.
            // Otherwise either of the two Chinese labels or the codes "1"/"2" map to 1 or 2. For
            // example, "2" gives 2, and "3" fails the row.
            if (StringUtils.isBlank(dto.getTaxpayerQualificationType())) {

                if (ACTION_ADD.equals(dto.getAction())) {
                    messageRow.fail(dto.getRowIndex(), "纳税人资质类型不能为空");
                    log.warn("sheetName:{},rowIndex:{},纳税人资质类型不能为空", messageRow.getSheetName(), dto.getRowIndex());
                    continue;
                }

                taxpayerQualificationType = null;
            } else if (Objects.equals("一般增值税纳税人", dto.getTaxpayerQualificationType())) {
                taxpayerQualificationType = 1;
            } else if (Objects.equals("小规模纳税人", dto.getTaxpayerQualificationType())) {
                taxpayerQualificationType = 2;
            } else if (Objects.equals("1", dto.getTaxpayerQualificationType())) {
                taxpayerQualificationType = 1;
            } else if (Objects.equals("2", dto.getTaxpayerQualificationType())) {
                taxpayerQualificationType = 2;
            } else {
                messageRow.fail(dto.getRowIndex(), "纳税人资质类型不是合法的值");
                log.warn("sheetName:{},rowIndex:{},纳税人资质类型不是合法的值:({})", messageRow.getSheetName(), dto.getRowIndex(), dto.getTaxpayerQualificationType());
                continue;
            }

            model.setTaxpayerQualificationType(taxpayerQualificationType);

            final Company company;
            try {
                // The organisation request wraps the company model and uses the company name as
                // both name and description, with org type COMPANY and isStrict false.
                final OrgModel.Request.Save orgModel = new OrgModel.Request.Save();
                orgModel.setTenantId(dto.getTenantId());
                orgModel.setOrgName(model.getCompanyName());
                orgModel.setOrgDesc(model.getCompanyName());
                orgModel.setOrgType(OrgType.COMPANY.getValueStr());
                orgModel.setCompany(model);
                orgModel.setIsStrict(FALSE);

                // Merge-company and overwrite-secondary-company are both switched on; what they do
                // is decided inside SaveOrgService.
                final PersistenceOrgContext orgContext = PersistenceOrgContext.of()
                        .orgRequest(orgModel).isMergeCompany(TRUE).isOverwriteSecondaryCompany(TRUE).build();

                // persistenceOrg runs before postLoadOrg, and the saved Company is read from the
                // shared context only after both.
                saveOrgService.persistenceOrg(orgContext);
                saveOrgService.postLoadOrg(orgContext);

                company = orgContext.getCompany();
            } catch (RuntimeException e) {
                log.warn("sheetName:{},保存数据失败:tenantCode:{},companyName:{}",
                        messageRow.getSheetName(), dto.getTenantCode(), dto.getCompanyName());
                log.error(e.getMessage(), e);
                messageRow.fail(dto.getRowIndex(), dto.getAction() + "数据异常");
                continue;
            }

            // Getting no exception but also no Company from the context still counts as a failed
            // save for this row.
            if (company == null) {
                messageRow.fail(dto.getRowIndex(), dto.getAction() + "数据失败");

                log.warn("sheetName:{},保存数据失败:tenantCode:{},companyName:{}",
                        messageRow.getSheetName(), dto.getTenantCode(), dto.getCompanyName());
                continue;
            }

            messageRow.success(dto.getRowIndex());
        }

        context.messageRow(messageRow.getSheetName(), messageRow);
    }

    /**
     * If the tenant code resolves to no id, FALSE is returned and the DTO is left unchanged.
     */
    protected Boolean isExistedTenantByTenantCode(CompanyExcelImportDTO dto) {

        final Long tenantId = tenantDao.findTenantIdByTenantCode(dto.getTenantCode());

        if (tenantId == null) {
            return FALSE;
        }

        dto.setTenantId(tenantId);

        return TRUE;
    }

    /**
     * Only emptiness matters here; the number of matching companies does not.
     */
    protected Boolean isExistedCompanyByTaxNum(CompanyExcelImportDTO dto) {

        final List<Company> companies = companyService.findListByTaxNum(dto.getTaxNum());

        if (CollectionUtils.isEmpty(companies)) {
            return FALSE;
        }

        return TRUE;
    }
}
