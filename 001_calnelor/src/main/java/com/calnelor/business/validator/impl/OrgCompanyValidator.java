package com.calnelor.business.validator.impl;

import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.tenant.excel.ExcelImportData;
import com.calnelor.business.tenant.excel.OrgCompanyExcelImportData;
import com.calnelor.business.validator.ValidateOrgCompany;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.text.MessageFormat;
import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.springframework.stereotype.Component;

/**
 * Class-level check for one imported company row. On update it stores the company found by the
 * row's tax number in the row's "company" field or, with no such company, the current tenant's
 * company application in its "companyApply" field; with neither the row fails.
 */
@Component
public class OrgCompanyValidator implements ConstraintValidator<ValidateOrgCompany, OrgCompanyExcelImportData> {

    private final CompanyService companyService;

    private final CompanyApplyService companyApplyService;

    public OrgCompanyValidator(CompanyService companyService, CompanyApplyService companyApplyService) {
        this.companyService = companyService;
        this.companyApplyService = companyApplyService;
    }

    @Override
    public boolean isValid(OrgCompanyExcelImportData companyImportData, ConstraintValidatorContext constraintValidatorContext) {
        // New rows need no lookup; a blank tax number is already rejected by its field check.
        if (!ExcelImportData.ACTION_UPDATE.equals(companyImportData.getAction()) || StringUtils.isBlank(companyImportData.getTaxNum())) {
            return true;
        }
        Optional<Company> company = companyService.findOneByTaxNum(companyImportData.getTaxNum());
        if (company.isPresent()) {
            companyImportData.setCompany(company.get());
            return true;
        }
        IAuthorizedUser user = UserInfoHolder.get();
        Optional<CompanyApply> companyApply = user == null ? Optional.empty()
                : companyApplyService.findByTenantIdAndTaxNum(user.getTenantId(), companyImportData.getTaxNum());
        if (companyApply.isPresent()) {
            companyImportData.setCompanyApply(companyApply.get());
            return true;
        }
        if (constraintValidatorContext instanceof HibernateConstraintValidatorContext) {
            String message = "税号{0}不存在";
            constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                    .addMessageParameter("message", MessageFormat.format(message, companyImportData.getTaxNum()));
        }
        return false;
    }
}
