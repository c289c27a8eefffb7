/*
 * Validates one organisation import row for the ValidateOrg constraint against the stored
 * organisations, and fills in row fields along the way. isValid reads the row's action and copies
 * the row into an OrgInfo holder. It then takes a create path (name present, code unused in the
 * tenant) or an edit path (code exists, and the row's tax number belongs to that same
 * organisation). Both paths call checkParentCodeAndTaxNumber to resolve the parent. Rejection
 * texts are handed to Hibernate Validator as the "message" parameter. The row is changed in place:
 * a null status gets a default, a resolved parent code is written back, and on edit the loaded
 * entity is stored on it.
 */
package com.calnelor.business.validator.impl;

import com.calnelor.api.model.OrgModel;
import com.calnelor.business.enums.OrgStatusEnum;
import com.calnelor.business.tenant.excel.OrgExcelImportData;
import com.calnelor.business.validator.ValidateOrg;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.core.utils.reflection.Reflections;
import io.geewit.web.utils.JsonUtils;

import java.text.MessageFormat;
import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OrgValidator implements ConstraintValidator<ValidateOrg, OrgExcelImportData> {

    private static final Logger logger = LoggerFactory.getLogger(OrgValidator.class);

    private final OrgStructDao orgDao;

    /**
     * Action names taken from the annotation; they appear only in the error text, while the switch
     * below matches its own two literals.
     */
    private String[] values;

    public OrgValidator(OrgStructDao orgDao) {
        this.orgDao = orgDao;
    }


    /**
     * Bean Validation calls this before isValid, so values is set by the time a row is checked.
     */
    @Override
    public void initialize(ValidateOrg constraintAnnotation) {
        values = constraintAnnotation.actions();
    }

    @Override
    public boolean isValid(OrgExcelImportData importData, ConstraintValidatorContext constraintValidatorContext) {
        logger.info("org: {}", JsonUtils.toJson(importData));
        boolean valid = true;
        // Records whether the context is Hibernate Validator's, whose addMessageParameter exposes
        // the rejection text to the constraint's message template as {message}.
        boolean isHibernateConstraintValidatorContext = constraintValidatorContext instanceof HibernateConstraintValidatorContext;
        if(StringUtils.isBlank(importData.getAction())){
            if(isHibernateConstraintValidatorContext) {
                final String message = "操作类型不能为空";
                ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
            }
            return false;
        }
        boolean isNew;
        // Only the literal actions 新建 (create) and 修改 (edit) are accepted. Any other text, for
        // example "删除", falls to the default branch, whose message lists the annotation's values
        // joined by commas.
        switch (importData.getAction()) {
            case "新建":
                isNew = true;
                break;
            case "修改":
                isNew = false;
                break;
            default:
                if(isHibernateConstraintValidatorContext) {
                    final String message = "操作类型应该为(" + String.join(",", values) + ")";
                    ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                }
                return false;
        }
        // A missing status defaults to the enabled status's description, written on the row itself
        // rather than on OrgInfo.
        if(importData.getStatus() == null){
            importData.setStatus(OrgStatusEnum.ENABLED.getTypeDesc());
        }
        OrgInfo orgInfo = new OrgInfo();
        // Fills OrgInfo from the row's same-named properties; the checks below read OrgInfo, and
        // their results are written back to importData.
        BeanUtils.copyProperties(importData, orgInfo);
        // A null, zero or negative tenant id rejects the row before any database query.
        if(orgInfo.tenantId == null || orgInfo.tenantId <= 0){
            if(isHibernateConstraintValidatorContext) {
                final String message = "非法操作(未获取用户上下文)";
                ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
            }
            return false;
        }
        if(isNew){
            // 新增
            if(StringUtils.isBlank(orgInfo.orgName) && isHibernateConstraintValidatorContext){
                final String message = "组织名称不能为空";
                ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                return false;
            }
            // Code uniqueness is checked only when a code is given; any organisation in the tenant
            // already using that code (count above zero) rejects a new row.
            if(StringUtils.isNotBlank(orgInfo.orgCode)) {
                OrgModel.Request.Query query = new OrgModel.Request.Query();
                query.setTenantId(orgInfo.tenantId);
                query.setOrgCode(orgInfo.orgCode);
                long count = orgDao.count(OrgQueryHelper.queryOneSpecification(query));
                if (count > 0 && isHibernateConstraintValidatorContext) {
                    final String message = "重复的组织代码(" + orgInfo.orgCode + ")";
                    ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                    return false;
                }
            }
            // Passing true makes a new row that has neither a parent code nor a parent tax number
            // invalid. On success, the parent code resolved into OrgInfo replaces the row's value.
            valid = checkParentCodeAndTaxNumber(orgInfo, true, isHibernateConstraintValidatorContext, constraintValidatorContext);
            if(valid) {
                importData.setParentCode(orgInfo.getParentCode());
            }
        } else {
            // 编辑
            OrgStruct existOrg = null;
            // Edit rows are matched by organisation code within the tenant. A blank code skips
            // this block and the duplicate check below, so the row passes with valid still true.
            if(StringUtils.isNotBlank(orgInfo.orgCode)) {
                OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
                orgQuery.setTenantId(orgInfo.tenantId);
                orgQuery.setOrgCode(orgInfo.orgCode);
                Optional<OrgStruct> orgOptional = orgDao.findOne(OrgQueryHelper.queryOneSpecification(orgQuery));
                // An edit row whose code is not found in the tenant is rejected before any tax
                // number check.
                if (!orgOptional.isPresent()) {
                    if(isHibernateConstraintValidatorContext) {
                        final String message = "不存在的组织编号(" + orgInfo.orgCode + ")";
                        ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                    }
                    return false;
                }
                existOrg = orgOptional.get();
                // 税号必须对应同一个组织
                Optional<OrgStruct> optionalOrgStruct = orgDao.findOrgStructByTaxNumAndTenantId(importData.getTaxNum(), orgInfo.tenantId);
                if (!optionalOrgStruct.isPresent()) {
                    final String message = "税号{0}不存在";
                    ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", MessageFormat.format(message, importData.getTaxNum()));
                    return false;
                }
                OrgStruct orgByTaxNum = optionalOrgStruct.get();
                if (!orgByTaxNum.getOrgCode().equalsIgnoreCase(existOrg.getOrgCode())) {
                    final String message = "税号{0}与组织code【{1}】不一致";
                    ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", MessageFormat.format(message, importData.getTaxNum(),importData.getOrgCode()));
                    return false;
                }
                // Passing false lets an edit row leave both parent fields blank; the helper then
                // keeps the organisation's current parent.
                valid = checkParentCodeAndTaxNumber(orgInfo, isNew, isHibernateConstraintValidatorContext, constraintValidatorContext);
                try{
                    // Stores the loaded entity in the row's field named org by reflection. If this
                    // throws, the exception is only logged, the parent code below is not copied,
                    // and valid keeps its value from the parent check.
                    Reflections.setFieldValue(importData, "org", existOrg);
                    if(valid) {
                        // Only a non-null resolved parent code overwrites the row's value.
                        if(orgInfo.parentCode != null) {
                            importData.setParentCode(orgInfo.getParentCode());
                        }
                    }
                }catch (Exception e){
                    logger.warn(e.getMessage(), e);
                }
            }

            if(existOrg != null && StringUtils.isNotBlank(orgInfo.orgCode) && !orgInfo.orgCode.equals(existOrg.getOrgCode())){
                OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
                orgQuery.setTenantId(orgInfo.tenantId);
                orgQuery.setOrgCode(orgInfo.orgCode);
                long count = orgDao.count(OrgQueryHelper.queryOneSpecification(orgQuery));
                if (count > 0) {
                    if(isHibernateConstraintValidatorContext) {
                        final String message = "重复的组织编号(" + orgInfo.orgCode + ")";
                        ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                    }
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Resolves and checks the parent, writing any resolved code into orgInfo.parentCode, and
     * returns false with a message when the parent reference is rejected. The case is chosen by
     * input. If a parent code is given, it must match an organisation with status 1; if a parent
     * tax number is also given, that parent must be a company with the same tax number. If both
     * are blank, the stored organisation's current parent is reused. If only a tax number is
     * given, the parent is the organisation holding that tax number.
     */
    private boolean checkParentCodeAndTaxNumber(OrgInfo orgInfo, Boolean isNew, boolean isHibernateConstraintValidatorContext, ConstraintValidatorContext constraintValidatorContext){
        String parentCode = orgInfo.getParentCode();
        String parentTaxNumber = orgInfo.getParentTaxNumber();
        Long tenantId = orgInfo.getTenantId();
        if(isNew && StringUtils.isBlank(parentCode) && StringUtils.isBlank(parentTaxNumber) && isHibernateConstraintValidatorContext){
            final String message = "上级组织code和上级公司税号不能同时为空";
            ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
            return false;
        }
        if(StringUtils.isNotBlank(parentCode)) {
            OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
            orgQuery.setTenantId(tenantId);
            orgQuery.setOrgCode(parentCode);
            // Only organisations with status 1 qualify as a parent here; the both-blank branch
            // below applies the same filter to the row's own organisation.
            orgQuery.setStatus(1);
            Optional<OrgStruct> optionalOrgStruct = orgDao.findOne(OrgQueryHelper.queryOneSpecification(orgQuery));
            if(optionalOrgStruct.isPresent()) {
                if (StringUtils.isNotBlank(parentTaxNumber)) {
                    // 如果存在上级公司税号，判断是否与上级组织的税号一致
                    OrgStruct orgStruct = optionalOrgStruct.get();
                    // A parent tax number is accepted only when the found parent is a company
                    // whose stored tax number matches ignoring case. A parent of any other type is
                    // rejected whenever a tax number is given.
                    if (OrgType.COMPANY.equalsType(orgStruct.getOrgType())) {
                        String taxNumer = orgStruct.getTaxNum();
                        if (!parentTaxNumber.equalsIgnoreCase(taxNumer)) {
                            if (isHibernateConstraintValidatorContext) {
                                final String message = "上级组织code和上级公司税号不一致";
                                ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                                return false;
                            }
                        }
                    } else {
                        if (isHibernateConstraintValidatorContext) {
                            final String message = "上级组织类型不是公司，非法的上级公司税号";
                            ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                            return false;
                        }
                    }
                    return true;
                }else {
                    // Without a tax number, the code as stored on the found parent replaces
                    // orgInfo's parent code.
                    orgInfo.setParentCode(optionalOrgStruct.get().getOrgCode());
                    return true;
                }
            }else{
                if(isHibernateConstraintValidatorContext){
                    final String message = "上级组织code不存在";
                    ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                    return false;
                }
            }
        }else if(StringUtils.isBlank(parentTaxNumber)){
            // 上级公司税号为空(从数据库中查找上级组织code并设置)
            OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
            // Queries the row's own organisation by its orgCode rather than a parent code, then
            // maps its parentId to that parent's code in the tenant, so an edit naming no parent
            // keeps its current one. If the organisation, its parentId or the parent's code is
            // missing, parentCode stays unchanged and the result is still true.
            orgQuery.setTenantId(tenantId);
            orgQuery.setOrgCode(orgInfo.getOrgCode());
            orgQuery.setStatus(1);
            Optional<OrgStruct> optionalOrgStruct = orgDao.findOne(OrgQueryHelper.queryOneSpecification(orgQuery));
            if(optionalOrgStruct.isPresent()) {
                Long parentId = optionalOrgStruct.get().getParentId();
                if(parentId != null) {
                    Optional<String> orgCodeOptional = orgDao.findOrgCodeByTenantIdAndOrgId(tenantId, parentId);
                    if(orgCodeOptional.isPresent()){
                        orgInfo.setParentCode(orgCodeOptional.get());
                    }
                }
            }
            return true;
        }else{
            // 判断上级公司税号是否正确
            Optional<OrgStruct> orgStructOptional = orgDao.findOrgStructByTaxNumAndTenantId(parentTaxNumber, tenantId);
            // The organisation holding the parent tax number in this tenant becomes the parent;
            // for example, tax number T1 held by organisation C9 gives parentCode C9.
            if(orgStructOptional.isPresent()){
                orgInfo.setParentCode(orgStructOptional.get().getOrgCode());
                return true;
            }
            if(isHibernateConstraintValidatorContext){
                final String message = "上级公司税号不存在";
                ((HibernateConstraintValidatorContext) constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)).addMessageParameter("message", message);
                return false;
            }
        }
        return true;
    }

    /**
     * Mutable holder that BeanUtils fills from the import row through these setters. isValid reads
     * its fields directly, and the helper updates parentCode in place.
     */
    static class OrgInfo{
        private Long orgId;
        private Long tenantId;
        private String orgName;
        private String orgCode;
        private Long parentId;
        private String parentCode;
        private String parentTaxNumber;

        public void setOrgId(final Long orgId) {
            this.orgId = orgId;
        }

        public void setTenantId(final Long tenantId) {
            this.tenantId = tenantId;
        }

        public void setOrgName(final String orgName) {
            this.orgName = orgName;
        }

        public void setOrgCode(final String orgCode) {
            this.orgCode = orgCode;
        }

        public void setParentId(final Long parentId) {
            this.parentId = parentId;
        }

        public void setParentCode(final String parentCode) {
            this.parentCode = parentCode;
        }

        public void setParentTaxNumber(final String parentTaxNumber) {
            this.parentTaxNumber = parentTaxNumber;
        }

        public Long getOrgId() {
            return orgId;
        }

        public Long getTenantId() {
            return tenantId;
        }

        public String getOrgName() {
            return orgName;
        }

        public String getOrgCode() {
            return orgCode;
        }

        public Long getParentId() {
            return parentId;
        }

        public String getParentCode() {
            return parentCode;
        }

        public String getParentTaxNumber() {
            return parentTaxNumber;
        }
    }
}
