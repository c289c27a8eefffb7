/*
 * Bean Validation check for one organization import row, run before the row is saved. It accepts
 * only a create or modify action, defaults a missing status to enabled, and copies the row into an
 * OrgInfo holder. It then requires a positive tenant id and checks code uniqueness or existence,
 * company tax numbers and the parent org against OrgStructDao. Failures return false and, when the
 * context is Hibernate's, set a "message" parameter explaining why. Passing rows are also
 * modified: status, parent code and, on modify, an "org" field holding the stored entity.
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
import java.util.Objects;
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
    private static final Logger log = LoggerFactory.getLogger(OrgValidator.class);

    /**
     * Repository used for every lookup: counts and single finds by tenant and code, tax-number
     * lookups and parent-code lookups.
     */
    private final OrgStructDao orgDao;
    /**
     * Set from the annotation in initialize, which Bean Validation calls before isValid; used only
     * to list allowed actions in the error text, while the switch below checks two fixed values.
     */
    private String[] actions;

    public OrgValidator(OrgStructDao orgDao) {
        this.orgDao = orgDao;
    }

    @Override
    public void initialize(ValidateOrg constraintAnnotation) {
        this.actions = constraintAnnotation.actions();
    }

    @Override
    public boolean isValid(OrgExcelImportData orgImportData, ConstraintValidatorContext constraintValidatorContext) {
        // The guard keeps the row from being serialized to JSON when INFO logging is off.
        if (log.isInfoEnabled()) {
            log.info("org: {}", JsonUtils.toJson(orgImportData));
        }
        var valid = true;

        // Message parameters can only be attached through Hibernate's context; with any other
        // context most failures return false carrying only the constraint's default message.
        var isHibernateConstraintValidatorContext = constraintValidatorContext instanceof HibernateConstraintValidatorContext;

        if (StringUtils.isBlank(orgImportData.getAction())) {
            if (isHibernateConstraintValidatorContext) {
                String message = "操作类型不能为空";
                constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                        .addMessageParameter("message", message);
            }
            return false;
        }

        boolean isNew;
        // Only the exact strings "新建" (create) and "修改" (modify) pass. With actions {"新建","修改"},
        // any other value fails with "操作类型应该为(新建,修改)".
        switch (orgImportData.getAction()) {
            case "新建":
                isNew = true;
                break;
            case "修改":
                isNew = false;
                break;
            default:
                if (isHibernateConstraintValidatorContext) {
                    String message = "操作类型应该为(" + String.join(",", this.actions) + ")";
                    constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                            .addMessageParameter("message", message);
                }
                return false;
        }

        // 导入组织新增未填写状态，默认有效
        if (Objects.isNull(orgImportData.getStatus())) {
            orgImportData.setStatus(OrgStatusEnum.ENABLED.getTypeDesc());
        }

        var orgInfo = new OrgInfo();
        // Copies the row's properties into OrgInfo by name; the later checks read this copy and
        // write results back to the row explicitly.
        BeanUtils.copyProperties(orgImportData, orgInfo);
        // A null or non-positive tenant id skips every other check and fails with the "no user
        // context" message in the else branch.
        if (orgInfo.tenantId != null && orgInfo.tenantId > 0) {

            if (isNew) {
                if (StringUtils.isBlank(orgInfo.orgName) && isHibernateConstraintValidatorContext) {
                    String message = "组织名称不能为空";
                    constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                            .addMessageParameter("message", message);
                    return false;
                }
                // On create, the code is optional; if given, any org in the same tenant already
                // using it rejects the row.
                if (StringUtils.isNotBlank(orgInfo.orgCode)) {
                    final var query = new OrgModel.Request.Query();
                    query.setTenantId(orgInfo.tenantId);
                    query.setOrgCode(orgInfo.orgCode);
                    long count = orgDao.count(OrgQueryHelper.queryOneSpecification(query));
                    if (count > 0 && isHibernateConstraintValidatorContext) {
                        String message = "重复的组织代码(" + orgInfo.orgCode + ")";
                        constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                                .addMessageParameter("message", message);
                        return false;
                    }
                }

                // isNew=true makes a parent code or parent tax number mandatory; the resolved
                // parent code is written back to the row only when the check passes.
                valid = checkParentCodeAndTaxNumber(orgInfo,  true, isHibernateConstraintValidatorContext, constraintValidatorContext);
                // 已经赋值了parentCode，需要赋值在导入数据中
                if (valid) {
                    orgImportData.setParentCode(orgInfo.getParentCode());
                }
            } else {
                // Modify path: the row's code must name an existing org in the tenant, and that
                // stored org becomes existOrg.
                OrgStruct existOrg = null;
                if (StringUtils.isNotBlank(orgInfo.orgCode)) {
                    final var orgQuery = new OrgModel.Request.Query();
                    orgQuery.setTenantId(orgInfo.tenantId);
                    orgQuery.setOrgCode(orgInfo.orgCode);
                    Optional<OrgStruct> orgOptional = orgDao.findOne(OrgQueryHelper.queryOneSpecification(orgQuery));
                    if (!orgOptional.isPresent()) {
                        if (isHibernateConstraintValidatorContext) {
                            String message = "不存在的组织编号(" + orgInfo.orgCode + ")";
                            constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                                    .addMessageParameter("message", message);
                        }
                        return false;
                    }
                    // 对于公司组织，增加税号作为判断依据，非公司组织仍然按照组织code判断
                    existOrg = orgOptional.get();

                    // For company rows the tax number is required and must belong to the same org.
                    // Example: row code "A1" with tax "T9", where T9 is held by org "B2", fails
                    // because B2 ≠ A1 (case-insensitive).
                    if (OrgType.COMPANY.equalsType(orgImportData.getOrgType())) {
                        if (StringUtils.isBlank(orgImportData.getTaxNum())) {
                            String message = "公司组织的税号不能为空";
                            constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                                    .addMessageParameter("message", message);
                            return false;
                        }

                        Optional<OrgStruct> optionalOrgStruct = orgDao.findOrgStructByTaxNumAndTenantId(orgImportData.getTaxNum(), orgInfo.tenantId);
                        if (!optionalOrgStruct.isPresent()) {
                            String message = "税号{0}不存在";
                            constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                                    .addMessageParameter("message", MessageFormat.format(message, orgImportData.getTaxNum()));

                            return false;
                        } else {
                            OrgStruct orgByTaxNum = optionalOrgStruct.get();
                            // 如果税号确定的那个公司和原有公司code不一样，报错
                            if (!orgByTaxNum.getOrgCode().equalsIgnoreCase(existOrg.getOrgCode())) {
                                String message = "税号{0}与组织code【{1}】不一致";
                                constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                                        .addMessageParameter("message", MessageFormat.format(message, orgImportData.getTaxNum(), orgImportData.getOrgCode()));
                                return false;
                            }
                        }

                    }
                    // isNew=false allows both parent fields to be blank; the parent is then taken
                    // from the stored org's current parent.
                    valid = checkParentCodeAndTaxNumber(orgInfo, false, isHibernateConstraintValidatorContext, constraintValidatorContext);
                    try {
                        // Stores the found entity in the row's "org" field by reflection; a
                        // reflection failure is only logged and does not change the result.
                        Reflections.setFieldValue(orgImportData, "org", existOrg);
                        if (valid && orgInfo.parentCode != null) {
                            orgImportData.setParentCode(orgInfo.getParentCode());
                        }
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                }

                // 修改时可能涉及到编号变化的情况，编号和之前的相同，无需做修改操作
                if (existOrg != null && StringUtils.isNotBlank(orgInfo.orgCode) && !orgInfo.orgCode.equals(existOrg.getOrgCode())) {
                    //如果要重命名orgCode，需要保证重命名之后的唯一，即原orgCode的重复无所谓，新orgCode不能有重复
                    final var orgQuery = new OrgModel.Request.Query();
                    orgQuery.setTenantId(orgInfo.tenantId);
                    orgQuery.setOrgCode(orgInfo.orgCode);
                    long count = orgDao.count(OrgQueryHelper.queryOneSpecification(orgQuery));
                    if (count > 0L) {
                        if (isHibernateConstraintValidatorContext) {
                            String message = "重复的组织编号(" + orgInfo.orgCode + ")";
                            constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                                    .addMessageParameter("message", message);
                        }
                        valid = false;
                    }
                }
            }
        } else {
            // Reached when tenantId is null or ≤ 0.
            if (isHibernateConstraintValidatorContext) {
                String message = "非法操作(未获取用户上下文)";
                constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                        .addMessageParameter("message", message);
            }
            return false;
        }

        return valid;
    }

    /**
     * Resolves the parent from parentCode or parentTaxNumber and writes the resolved code into
     * orgInfo.parentCode for the caller to copy. Given a code, it looks the parent up by tenant
     * and code with status 1; if a tax number is also given, that parent must be a company whose
     * tax number matches case-insensitively. Given only a tax number, the parent is the org
     * holding that tax number. Given neither, the org's own stored parent is used.
     */
    private boolean checkParentCodeAndTaxNumber(OrgInfo orgInfo, Boolean isNew, boolean isHibernateConstraintValidatorContext, ConstraintValidatorContext constraintValidatorContext) {
        String parentCode = orgInfo.getParentCode();
        String parentTaxNumber = orgInfo.getParentTaxNumber();
        Long tenantId = orgInfo.getTenantId();
        if (isNew){
            if (StringUtils.isBlank(parentCode) && StringUtils.isBlank(parentTaxNumber)) {
                if (isHibernateConstraintValidatorContext) {
                    String message = "上级组织code和上级公司税号不能同时为空";
                    constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                            .addMessageParameter("message", message);
                    return false;
                }
            }
        }

        //如果parentCode不为空，查找org，并查看parentCode的type是否为公司,校验税号一致性
        if (StringUtils.isNotBlank(parentCode)) {
            final var orgQuery = new OrgModel.Request.Query();
            orgQuery.setTenantId(tenantId);
            orgQuery.setOrgCode(parentCode);
            // Only orgs with status 1 are accepted as the named parent.
            orgQuery.setStatus(1);
            Optional<OrgStruct> optionalOrgStruct = orgDao.findOne(OrgQueryHelper.queryOneSpecification(orgQuery));

            if(optionalOrgStruct.isPresent()) {
                if (StringUtils.isBlank(parentTaxNumber)){
                    // No tax number to cross-check, so the stored org's code becomes the resolved
                    // parent code.
                    orgInfo.setParentCode(optionalOrgStruct.get().getOrgCode());
                    return true;
                }
                else {
                    OrgStruct orgStruct = optionalOrgStruct.get();
                    if (OrgType.COMPANY.equalsType(orgStruct.getOrgType())) {
                        String taxNumer = orgStruct.getTaxNum();
                        if (!parentTaxNumber.equalsIgnoreCase(taxNumer) && isHibernateConstraintValidatorContext) {
                            String message = "上级组织code和上级公司税号不一致";
                            constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                                    .addMessageParameter("message", message);
                            return false;
                        }
                    } else if (isHibernateConstraintValidatorContext){
                        String message = "上级组织类型不是公司，非法的上级公司税号";
                        constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                                .addMessageParameter("message", message);
                        return false;
                    }
                    return true;
                }

            }
            else if (isHibernateConstraintValidatorContext) {
                String message = "上级组织code不存在";
                constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                        .addMessageParameter("message", message);
                return false;
            }
        }
        else {
            //税号不为空，
            if (StringUtils.isNotBlank(parentTaxNumber)){
                // Only a tax number was given: the org holding it in the tenant becomes the
                // parent, and its code becomes parentCode.
                Optional<OrgStruct> orgStructOptional = orgDao.findOrgStructByTaxNumAndTenantId(parentTaxNumber, tenantId);
                if (orgStructOptional.isPresent()){
                    orgInfo.setParentCode(orgStructOptional.get().getOrgCode());
                    return true;
                }

                else if (isHibernateConstraintValidatorContext) {
                    String message = "上级公司税号不存在";
                    constraintValidatorContext.unwrap(HibernateConstraintValidatorContext.class)
                            .addMessageParameter("message", message);
                    return false;
                }
            }
            else {
                // Neither field is given (only possible on modify): the org is looked up by its
                // own code, and its current parentId is turned into a code. Example: stored "A1"
                // with parentId 7, whose code is "P0", resolves parentCode to "P0".
                final var orgQuery = new OrgModel.Request.Query();
                orgQuery.setTenantId(tenantId);
                orgQuery.setOrgCode(orgInfo.getOrgCode());
                orgQuery.setStatus(1);
                Optional<OrgStruct> optionalOrgStruct = orgDao.findOne(OrgQueryHelper.queryOneSpecification(orgQuery));
                if(optionalOrgStruct.isPresent()) {
                    Long parentId = optionalOrgStruct.get().getParentId();
                    // A null parentId means a top-level org, so parentCode stays null and the
                    // caller leaves the row's parent code untouched.
                    if (Objects.isNull(parentId)){
                        // 组织为顶级组织
                    }
                    else {
                        Optional<String> orgCodeOptional = orgDao.findOrgCodeByTenantIdAndOrgId(tenantId, parentId);
                        orgCodeOptional.ifPresent(orgInfo::setParentCode);
                    }
                }
                // This fallback always passes, even when the org or its parent's code is not
                // found.
                return true;
            }
        }
        return true;
    }

    /**
     * Holder filled by BeanUtils.copyProperties through its setters; the enclosing validator reads
     * tenantId, orgName and orgCode directly as fields, which private access allows from the outer
     * class.
     */
    static class OrgInfo {
        private Long orgId;
        private Long tenantId;
        private String orgName;
        private String orgCode;
        private Long parentId;
        private String parentCode;

        private String parentTaxNumber;

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public void setTenantId(Long tenantId) {
            this.tenantId = tenantId;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public void setOrgCode(String orgCode) {
            this.orgCode = orgCode;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public void setParentCode(String parentCode) {
            this.parentCode = parentCode;
        }

        public void setParentTaxNumber(String parentTaxNumber) {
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
