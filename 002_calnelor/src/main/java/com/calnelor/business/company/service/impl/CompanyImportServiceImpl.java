/*
 * Imports companies from spreadsheet rows. Each sheet of the uploaded book is read into
 * CompanyExcelImportDTO rows, and saveImport checks them one at a time before writing each as a
 * company-type organisation through SaveOrgService. The checks run in a fixed order: the row's own
 * validation result, the action code, the tenant code, then whether a company with the row's tax
 * number exists. The tenant check stores the tenant id on the row, and the save step reads it
 * later. Each row's outcome goes into the sheet's MessageRow, which is then stored on the Context.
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
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.enums.ActionTypeEnum;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class CompanyImportServiceImpl implements ExcelReaderService {

    /**
     * ADD and MODIFY are the only accepted action codes. ACTION_LIST serves both the membership
     * check in saveImport and the list shown in its error message.
     */
    public static final String ACTION_ADD = ActionTypeEnum.ADD.getActionCode();
    public static final String ACTION_UPDATE = ActionTypeEnum.MODIFY.getActionCode();
    public static final List<String> ACTION_LIST = Arrays.asList(ACTION_ADD,ACTION_UPDATE);



    private final TenantDao tenantDao;
    private final OrgService orgService;
    private final SaveOrgService saveOrgService;
    private final CompanyService companyService;

    public CompanyImportServiceImpl(TenantDao tenantDao, OrgService orgService, SaveOrgService saveOrgService, CompanyService companyService) {
        this.tenantDao = tenantDao;
        this.orgService = orgService;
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
        for (ExcelSheet sheet : sheets ) {
            // Each sheet gets its own MessageRow, which the listener callback captures. Every
            // batch delivered for this sheet therefore adds to the same object.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            AnalysisEventListener<CompanyExcelImportDTO> excelDataListener = SimpleDataReadListener.listener(context, rows -> saveImport(messageRows,context,rows));
            // The read names the sheet, so each loop pass parses only its own sheet.
            context.getSimpleExcelReader().read(CompanyExcelImportDTO.class, excelDataListener, sheet.getSheetName());
        }
        return context;
    }

    public void saveImport(MessageRow messageRow, Context context, List<CompanyExcelImportDTO> list) {
        // A null or empty batch records nothing and does not store the MessageRow on the context.
        if(CollectionUtils.isEmpty(list)) {
            return;
        }
        for(CompanyExcelImportDTO dto :list ) {

            // Each failing check records the row's failure and moves on, so every row ends with
            // exactly one fail or success entry.
            if(!dto.getValidatedStatus()){
                messageRow.fail(dto.getRowIndex(),dto.getValidatedMessage());
                continue;
            }
            if(!ACTION_LIST.contains(dto.getAction())){
                messageRow.fail(dto.getRowIndex(),"操作类型不正确，操作类型应该为:{" + String.join(",",ACTION_LIST) + "}");
                continue;
            }
            // Besides checking, this call writes the found tenant id onto the DTO. The org model
            // below reads dto.getTenantId(), so this check must run before the save.
            if(!isExistedTenantByTenantCode(dto)){
                messageRow.fail(dto.getRowIndex(),"租户code("+dto.getTenantCode()+")找不到对应租户");
                log.warn("sheetName:{},rowIndex:{},租户code:{}:找不到对应租户",messageRow.getSheetName(),dto.getRowIndex(),dto.getTenantCode());
                continue;
            }
            // An ADD row needs its tax number to be unused, and an UPDATE row needs it to exist.
            // For example, a row whose tax number is already stored fails here as ADD but goes on
            // to save as UPDATE.
            if(ACTION_ADD.equals(dto.getAction()) && isExistedCompanyByTaxNum(dto)){
                messageRow.fail(dto.getRowIndex(),"已存公司税号：("+dto.getTaxNum()+")的公司");
                log.warn("sheetName:{},rowIndex:{},已存在个公司名称为:({}),税号({})的公司",messageRow.getSheetName(),dto.getRowIndex(),dto.getCompanyName(),dto.getTaxNum());
                continue;
            }
            if(ACTION_UPDATE.equals(dto.getAction()) && !isExistedCompanyByTaxNum(dto)){
                messageRow.fail(dto.getRowIndex(),"未找到更新公司税号("+dto.getTaxNum()+")的公司");
                log.warn("sheetName:{},rowIndex:{},未找到更新公司名称为：({}),税号({})的公司",messageRow.getSheetName(),dto.getRowIndex(),dto.getCompanyName(),dto.getTaxNum());
                continue;
            }
            CompanyModel.Request.Save model = new CompanyModel.Request.Save();
            // Matching properties are copied from the row into the company model. That model's
            // company name then serves as both the organisation name and its description.
            BeanUtils.copyProperties(dto,model);
            Company company;
            try {
                final OrgModel.Request.Save orgModel = new OrgModel.Request.Save();
                orgModel.setTenantId(dto.getTenantId());
                orgModel.setOrgName(model.getCompanyName());
                orgModel.setOrgDesc(model.getCompanyName());
                orgModel.setOrgType(OrgType.COMPANY.getValueStr());
                orgModel.setCompany(model);
                orgModel.setIsStrict(Boolean.FALSE);

                // The context asks for the company to be merged and for secondary company data to
                // be overwritten. postLoadOrg runs after persistenceOrg, and the saved company is
                // then read from the same context.
                final PersistenceOrgContext orgContext = PersistenceOrgContext.of().orgRequest(orgModel)
                        .isMergeCompany(Boolean.TRUE)
                        .isOverwriteSecondaryCompany(Boolean.TRUE)
                        .build();
                saveOrgService.persistenceOrg(orgContext);
                saveOrgService.postLoadOrg(orgContext);
                company = orgContext.getCompany();
            } catch (RuntimeException e) {
                log.warn("sheetName:{},保存数据失败:tenantCode:{},companyName:{}",messageRow.getSheetName(),dto.getTenantCode(),dto.getCompanyName());
                log.error(e.getMessage(), e);
                messageRow.fail(dto.getRowIndex(),dto.getAction()+"数据异常");
                continue;
            }
            // A save that throws nothing but leaves no company on the context still counts as a
            // failure.
            if(company == null) {
                messageRow.fail(dto.getRowIndex(),dto.getAction()+"数据失败");
                log.warn("sheetName:{},保存数据失败:tenantCode:{},companyName:{}",messageRow.getSheetName(),dto.getTenantCode(),dto.getCompanyName());
                continue;
            }
            messageRow.success(dto.getRowIndex());
        }
        // The sheet's results are stored under its name once for every non-empty batch.
        context.messageRow(messageRow.getSheetName(), messageRow);
    }

    /**
     * Returns true only when the tenant code resolves to an id, and on that path also sets the id
     * on the DTO.
     */
    protected Boolean isExistedTenantByTenantCode(CompanyExcelImportDTO dto) {
        final Long tenantId = tenantDao.findTenantIdByTenantCode(dto.getTenantCode());
        if(tenantId == null) {
            return Boolean.FALSE;
        }
        dto.setTenantId(tenantId);
        return  Boolean.TRUE;
    }

    /**
     * True when the service returns at least one company for the row's tax number. Only the tax
     * number is passed to the lookup.
     */
    protected Boolean isExistedCompanyByTaxNum(CompanyExcelImportDTO dto) {
        List<Company> companies = companyService.findListByTaxNum(dto.getTaxNum());

        if(CollectionUtils.isEmpty(companies)) {
            return Boolean.FALSE;
        }
        return  Boolean.TRUE;
    }

}
