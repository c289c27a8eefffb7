/*
 * Turns uploaded spreadsheets into companies, company-to-service-package bindings, role
 * assignments, users and organisation trees. Each public import reads rows through ExcelUtils with
 * a named JSON template and checks every row. It hands each valid row to a domain service and
 * counts successes and failures, so one bad row does not stop the run. Row errors are gathered as
 * text and passed to FileService.uploadMsgExcel, and the returned id goes into the ResponseEntity
 * result. The organisation import also orders rows so that parents are saved before children, and
 * it tracks processed codes in a map shared across all rows of one call.
 */
package com.calnelor.business.excel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.company.service.CompanyServicePackageService;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.device.InvoiceType;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.RegExUtil;
import com.calnelor.utils.excel.ExcelUtils;
import com.calnelor.utils.excel.exception.ImportException;

import io.geewit.core.exception.ProcessedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.validation.Validator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 批量导入操作
 */
@Service
public class ExcelService {

    private static final Logger log = LoggerFactory.getLogger(ExcelService.class);

    private final OrgService orgService;

    private final SaveOrgService saveOrgService;

    private final TenantDao tenantDao;

    private final CompanyServicePackageService companyServicePackageService;

    private final RoleService roleService;

    private final AccountService accountService;

    private final UserService userService;

    private final FileService fileService;

    private final Validator validator;

    /**
     * All collaborators come through this constructor and the class keeps no mutable fields, so
     * counters and message lists live only in each method's locals.
     */
    public ExcelService(
            final OrgService orgService,
            final SaveOrgService saveOrgService,
            final TenantDao tenantDao,
            final CompanyServicePackageService companyServicePackageService,
            final RoleService roleService,
            final AccountService accountService,
            final UserService userService,
            final FileService fileService,
            final Validator validator) {
        this.orgService = orgService;
        this.saveOrgService = saveOrgService;
        this.tenantDao = tenantDao;
        this.companyServicePackageService = companyServicePackageService;
        this.roleService = roleService;
        this.accountService = accountService;
        this.userService = userService;
        this.fileService = fileService;
        this.validator = validator;
    }

    /**
     * 批量导入公司
     * @param file excel文件
     */
    public ResponseEntity batchImportCompanies(final MultipartFile file) {
        String template = "companyExcelCovertJson.json";
        // A failure while mapping rows here leaves the method, because the per-row try starts
        // inside the loop.
        List<CompanyModel.Request.Import> companies = ExcelUtils.list(file, template, CompanyModel.Request.Import.class);
        List<String> errMsg = new ArrayList<>();
        int success = 0;
        int fail = 0;
        // index is incremented before each row is used, so the first data row is reported as row
        // 2, the second as row 3, and so on.
        int index = 1;
        for (CompanyModel.Request.Import anImport : companies) {
            List<String> innerError = new ArrayList<>();
            try {
                index++;
                // checkField returns messages instead of throwing; each one gets the row prefix,
                // and innerError.toString() joins them into one bracketed entry for this row.
                List<String> errorMessages = ExcelUtils.checkField(anImport, validator);
                if (!errorMessages.isEmpty()) {
                    for (String errorMessage : errorMessages) {
                        innerError.add("第" + index + "行，" + errorMessage);
                    }
                    fail++;
                } else {
                    Long tenantId = tenantDao.findTenantIdByTenantCode(anImport.getTenantCode());
                    // For an unknown tenant code the entry is added here, and continue skips the
                    // shared add at the bottom, so it is recorded once.
                    if (tenantId == null) {
                        innerError.add("第" + index + "行，租户code(" + anImport.getTenantCode() + ")找不到对应租户");
                        fail++;
                        errMsg.add(innerError.toString());
                        continue;
                    }
                    anImport.setTenantId(tenantId);
                    // The company is wrapped as a save request with merge and secondary-company
                    // overwrite both on, under the tenant id resolved just above.
                    PersistenceOrgContext context = PersistenceOrgContext.of()
                            .orgRequest(OrgModel.Request.Save.builder().company(anImport).build())
                            .tenantId(anImport.getTenantId())
                            .isMergeCompany(Boolean.TRUE)
                            .isOverwriteSecondaryCompany(Boolean.TRUE)
                            .build();
                    saveOrgService.persistenceOrg(context);
                    success++;
                }
            } catch (Exception e) {
                // Any exception from the lookup or the save fails only this row, and its message
                // joins this row's error list.
                log.warn(e.getMessage(), e);
                fail++;
                innerError.add(e.getMessage());
            }
            if (innerError.size() > 0) {
                errMsg.add(innerError.toString());
            }
        }
        ResponseEntity restResponse = new ResponseEntity();
        // Code is "1" when at least one row succeeded, even if others failed; for example, 3
        // successes and 2 failures give code "1", an error-file id as result and a message with
        // both counts.
        if (success > 0) {
            restResponse.setCode("1");
            restResponse.setMessage("导入成功 " + success + " 条");
        } else {
            restResponse.setCode("0");
        }
        // The error file is uploaded only when something failed, and the combined message then
        // replaces the success-only one.
        if (fail > 0) {
            Long fileId = fileService.uploadMsgExcel(errMsg);
            restResponse.setResult(fileId);
            restResponse.setMessage("导入成功 " + success + " 条, 导入失败 " + fail + " 条");
        }
        return restResponse;
    }

    /**
     * 批量导入公司服务包关联
     * @param file 导入excel
     */
    public ResponseEntity batchImportCompanyPackages(final MultipartFile file) {
        String template = "companyServicePackageExcelCovertJson.json";
        List<CompanyModel.Request.CompanyServicePackageExcel> companyServicePackages = ExcelUtils.list(file, template, CompanyModel.Request.CompanyServicePackageExcel.class);
        int success = 0;
        int fail = 0;
        // Here index is incremented after each row, so the first row is reported as row 1, unlike
        // the company import.
        int index = 1;
        List<String> errorMsg = new ArrayList<>();
        for (CompanyModel.Request.CompanyServicePackageExcel companyServicePackageExcel : companyServicePackages) {
            try {
                List<String> errors = ExcelUtils.checkField(companyServicePackageExcel, validator);
                if (CollectionUtils.isEmpty(errors)) {
                    // The binding is addressed by tenant code plus tax number, and the trailing
                    // false is passed unchanged for every row.
                    companyServicePackageService.bindCompanyAndPackage(companyServicePackageExcel.getTenantCode(), companyServicePackageExcel.getTaxNum(), companyServicePackageExcel.getServicePackageCode(), companyServicePackageExcel.getStatus(), false);
                    success++;
                } else {
                    // The lambda below needs an effectively final copy of the changing index, and
                    // each validation message becomes its own entry.
                    int finalIndex = index;
                    errors = errors.stream().map(p -> "第" + finalIndex + "行数据" + p).collect(Collectors.toList());
                    errorMsg.addAll(errors);
                    fail++;
                }
            } catch (Exception e) {
                fail++;
                String message = "导入第 " + index + " 行失败," + e.getMessage();
                log.warn(message, e);
                errorMsg.add(message);
            }
            index++;
        }
        ResponseEntity restResponse = new ResponseEntity();
        if (success > 0) {
            restResponse.setCode("1");
            restResponse.setMessage("导入成功 " + success + " 条");
        } else {
            restResponse.setCode("0");
        }
        if (fail > 0) {
            Long fileId = fileService.uploadMsgExcel(errorMsg);
            restResponse.setResult(fileId);
            restResponse.setMessage("导入成功 " + success + " 条, 导入失败 " + fail + " 条");
        }
        return restResponse;
    }

    /**
     * 批量导入一级角色信息
     * @param tenantId 一级tenantId
     * @param file 导入excel
     */
    public ResponseEntity<Long> batchImportRoles(final Long tenantId, final MultipartFile file) {
        String template = "roleExcelCovertJson.json";
        List<RoleModel.Request.RoleImportExcel> roleImportExcelList = ExcelUtils.list(file, template, RoleModel.Request.RoleImportExcel.class);
        int success = 0;
        int fail = 0;
        int index = 1;
        List<String> errorMsg = new ArrayList<>();
        for (RoleModel.Request.RoleImportExcel roleImport : roleImportExcelList) {
            try {
                // validField throws on invalid fields instead of returning messages, so bad rows
                // reach the catch below with the exception text.
                ExcelUtils.validField(roleImport, validator);

                RoleModel.Request.Query query = new RoleModel.Request.Query();
                // Several roles in one cell are separated by "/" and rewritten with ";" for the
                // query, so "r1/r2" becomes "r1;r2"; only type 0 roles of this tenant are matched.
                query.setRoleCode(roleImport.getRoles().replaceAll("/", ";"));
                query.setTenantId(tenantId);
                query.setType(0);
                List<Role> roleList = roleService.list(query, Sort.unsorted());
                if (CollectionUtils.isEmpty(roleList)) {
                    fail++;
                    errorMsg.add("导入第 " + index + " 行失败,当前角色不存在");
                    // The early exits advance index themselves, because continue skips the
                    // increment at the end of the loop.
                    index++;
                    continue;
                }
                Set<Role> roles = new HashSet<>(roleList);

                String accountName = roleImport.getAccount();
                AccountModel.Request.Query accQuery = new AccountModel.Request.Query();
                // The account cell is sorted by shape: anything with "@" is looked up as an email,
                // a string passing RegExUtil.checkMobile as a phone, and everything else as a
                // username.
                if (accountName.contains("@")) {
                    accQuery.setEmail(accountName);
                } else {
                    if (RegExUtil.checkMobile(accountName)) {
                        accQuery.setTelPhone(accountName);
                    } else {
                        accQuery.setUsername(accountName);
                    }
                }
                List<Account> accounts = accountService.list(accQuery, Sort.unsorted());

                if (CollectionUtils.isEmpty(accounts)) {
                    fail++;
                    errorMsg.add("导入第 " + index + " 行失败,当前账号不存在");
                    index++;
                    continue;
                }
                UserModel.Request.Query userQuery = new UserModel.Request.Query();
                // Only the first matching account is used, and its users are then looked up inside
                // the given tenant.
                userQuery.setAccountId(accounts.get(0).getAccountId());
                userQuery.setTenantId(tenantId);
                List<com.calnelor.entity.User> userList = userService.list(userQuery, Sort.unsorted());
                if (CollectionUtils.isEmpty(userList)) {
                    fail++;
                    errorMsg.add("导入第 " + index + " 行失败,当前用户不存在");
                    index++;
                    continue;
                }
                Set<com.calnelor.entity.User> users = new HashSet<>(userList);
                RoleModel.Request.BindUsers bindUsers = new RoleModel.Request.BindUsers();
                bindUsers.setOverwrite(true);
                bindUsers.setUserIds(users.stream().map(User::getId).collect(Collectors.toList()));
                // Every user of that account in the tenant gets the full set of found role ids,
                // with TRUE and FALSE passed as-is to bindRoles.
                for (com.calnelor.entity.User user : users) {
                    userService.bindRoles(user, roles.stream().map(Role::getId).collect(Collectors.toSet()), Boolean.TRUE, Boolean.FALSE);
                }
                success++;
            } catch (Exception e) {
                fail++;
                String message = "导入第 " + index + " 行失败," + e.getMessage();
                log.warn(message, e);
                errorMsg.add(message);
            }
            index++;
        }
        // Unlike the company imports, uploadMsgExcel is called even with an empty list; the code
        // is "1" only when it returns no id, and the message always carries both counts.
        Long fileId = fileService.uploadMsgExcel(errorMsg);
        ResponseEntity restResponse = new ResponseEntity();
        restResponse.setCode(null == fileId ? "1" : "0");
        restResponse.setResult(fileId);
        restResponse.setMessage("导入成功 " + success + " 条, 导入失败 " + fail + " 条");
        return restResponse;
    }


    /**
     * 批量导入一级用户信息
     * @param tenantId 一级tenantId
     * @param file 导入excel
     */
    public ResponseEntity batchImportUsers(final Long tenantId, final MultipartFile file) {
        String template = "user_batch_import.json";
        List<UserModel.Request.UserImportExcel> userImportExcelList = ExcelUtils.list(file, template, UserModel.Request.UserImportExcel.class);
        int success = 0;
        int fail = 0;
        int index = 1;
        List<String> errorMsg = new ArrayList<>();
        for (UserModel.Request.UserImportExcel userImport : userImportExcelList) {
            try {
                // Validation and saving share one try, so an ImportException from
                // saveUserFromExcel and any other failure each become one logged message for the
                // row.
                ExcelUtils.validField(userImport, validator);
                saveUserFromExcel(userImport, tenantId);
                success++;
            } catch (Exception e){
                fail++;
                String message = "导入第 " + index + " 行失败," + e.getMessage();
                log.error(message, e);
                errorMsg.add(message);
            }
            index++;
        }
        Long fileId = fileService.uploadMsgExcel(errorMsg);
        ResponseEntity restResponse = new ResponseEntity();
        restResponse.setCode(null == fileId ? "1" : "0");
        restResponse.setResult(fileId);
        restResponse.setMessage("导入成功 " + success + " 条, 导入失败 " + fail + " 条");
        return restResponse;
    }

    /**
     * Checks one row in a fixed order (invoice types, status, organisation codes, tenant) and
     * throws ImportException with a single message at the first failure. Only after all checks
     * pass does it build the user and account save models and call userService.save.
     */
    private void saveUserFromExcel(UserModel.Request.UserImportExcel userImport, Long tenantId) throws ImportException {
        List<String> errorMsg = new ArrayList<>();
        // validInvoiceType returns true for a bad value, so true means reject; it runs before the
        // "/" to "," rewrite below because it splits on "/".
        if (validInvoiceType(userImport.getInvoiceType())) {
            errorMsg.add("发票类型不正确");
            throw new ImportException(errorMsg);
        }
        // Both multi-value cells are rewritten from "/" to ",", so "a/b" becomes "a,b"; a missing
        // ticket-terminal value throws here and the caller counts the row as failed.
        userImport.setTicketOpeningTerminal(userImport.getTicketOpeningTerminal().replaceAll("/", ","));
        userImport.setInvoiceType(userImport.getInvoiceType().replaceAll("/", ","));
        // A blank status is allowed and stored as null later; a non-blank one must be an accepted
        // code, which also keeps parseInt below from failing.
        if (!StringUtils.isBlank(userImport.getStatus())) {
            if (!checkUserStatus(userImport.getStatus())) {
                errorMsg.add("用户状态不正确");
                throw new ImportException(errorMsg);
            }
        }
        List<OrgStruct> orgStructList = Lists.newArrayList();
        if (!StringUtils.isBlank(userImport.getUserOrgs())) {
            orgStructList = validOrgsExist(tenantId, userImport.getUserOrgs());
            // An empty lookup result rejects the row; a blank org cell skips the lookup and leaves
            // the user with no org codes.
            if (CollectionUtils.isEmpty(orgStructList)) {
                errorMsg.add("不存在的组织code");
                throw new ImportException(errorMsg);
            }
        }
        Optional<Tenant> tenant = tenantDao.findById(tenantId);
        if (!tenant.isPresent()) {
            errorMsg.add("不存在的租户");
            throw new ImportException(errorMsg);
        }
        UserModel.Request.Save userModel = new UserModel.Request.Save();
        AccountModel.Request.Save accountModel = new AccountModel.Request.Save();
        // PHONE_EMAIL is the default type, and only the plain-username branch below switches it to
        // OTHER.
        accountModel.setType(AccountType.PHONE_EMAIL);
        //copy
        BeanUtils.copyProperties(userImport, userModel);
        BeanUtils.copyProperties(userImport, accountModel);

        accountModel.setTelPhone(userImport.getUserPhone());
        userModel.setStatus(StringUtils.isBlank(userImport.getStatus()) ? null : Integer.parseInt(userImport.getStatus()));

        accountModel.setUsername(userImport.getAccountNum());
        accountModel.setChangePasswordFlag(StringUtils.isBlank(userImport.getChangePasswordFlag()) ? false : Boolean.parseBoolean(userImport.getChangePasswordFlag()));

        if (userImport.getAccountNum().contains("@")) {
            accountModel.setEmail(userImport.getAccountNum());
            userModel.setUserEmailAddr(userImport.getAccountNum());
            accountModel.setTelPhone(null);
        } else {
            if (RegExUtil.checkMobile(userImport.getAccountNum())) {
                accountModel.setTelPhone(userImport.getAccountNum());
                accountModel.setEmail(null);
            } else {
                accountModel.setUsername(userImport.getAccountNum());
                accountModel.setEmail(null);
                accountModel.setTelPhone(null);
                accountModel.setType(AccountType.OTHER);
            }
        }

        // Any value containing 男 maps to 0 and every other value, including an empty string, maps
        // to 1; a null cell throws.
        userModel.setUserSex(userImport.getUserSex().contains("男") ? 0 : 1);
        Set<String> orgCodes = orgStructList.stream().map(OrgStruct::getOrgCode).collect(Collectors.toSet());
        userModel.setOrgCodes(orgCodes);
        userModel.setAccount(accountModel);
        userModel.setTenantId(tenantId);
        // The six flags are passed unchanged to UserService.save.
        userService.save(userModel, true, true, true, true,  true, false);
    }

    /**
     * Turns "/"-separated codes into the ";"-separated form the org lookup takes, so "A/B" becomes
     * "A;B", limited to the given tenant.
     */
    private List<OrgStruct> validOrgsExist(long tenantId, String orgsStr) {
        return orgService.findByTenantIdAndOrgCode(tenantId, orgsStr.replaceAll("/", ";"));
    }

    /**
     * Returns true, meaning invalid, when the value is blank or when any "/"-separated part is
     * missing from InvoiceType.toList(); for example "X/Y" with Y unlisted gives true.
     */
    private boolean validInvoiceType(String invoiceType) {
        if (StringUtils.isBlank(invoiceType)) {
            return true;
        }
        List<String> invoiceTypeList = InvoiceType.toList();
        String[] invoiceTypes = invoiceType.split("/");
        return Arrays.stream(invoiceTypes).anyMatch(item -> !invoiceTypeList.contains(item));
    }


    /**
     * Matches the exact strings "0" to "3", so padded values such as " 1" are rejected.
     */
    private boolean checkUserStatus(String userStatus) {
        Set<String> statusSet = Sets.newHashSet("0", "1", "2", "3");
        return statusSet.contains(userStatus);
    }

    /**
     * 批量导入组织信息
     */

    public ResponseEntity processExcel(final Long tenantId, final MultipartFile file) {
        //实际保存的全部组织
        Map<String, OrgStruct> currentSaveOrgs = new HashMap<String, OrgStruct>();
        // currentSaveOrgs is shared with every processOrgs and saveSingle call of this upload, and
        // rows whose code is already a key are skipped as successes.
        String template = "orgExcelCovertJson.json";

        int success = 0;
        int fail = 0;
        int i = 0;
        List<String> errorMsg = new ArrayList<>();
        List<OrgModel.Request.ExcelModel> excelModels;
        try {
            // ProcessedException is rethrown unchanged, while any other parse failure becomes a
            // generic IllegalArgumentException that rejects the whole upload.
            excelModels = ExcelUtils.list(file, template, OrgModel.Request.ExcelModel.class);
        } catch (ProcessedException e){
            throw e;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            throw new IllegalArgumentException("导入参数解析异常");
        }
        // An empty sheet or one with more than 1000 rows rejects the whole upload before anything
        // is saved; exactly 1000 rows are accepted.
        int size = excelModels.size();
        //1000条限制
        if (CollectionUtils.isEmpty(excelModels) || size > 1000) {
            throw new IllegalArgumentException("导入数据为空或者大于1000条");
        }
        OrgModel.Request.ExcelModel currentOrg;
        // The loop also stops at the first null row, and i is advanced before processing, so the
        // first row is reported as row 1.
        while (i < size && null != (currentOrg = excelModels.get(i))) {
            i++;
            // A row whose code is already in currentSaveOrgs counts as a success without being
            // processed again.
            if (currentSaveOrgs.containsKey(currentOrg.getOrgCode())) {
                success++;
                continue;
            }
            try {
                processOrgs(tenantId, currentSaveOrgs, currentOrg, excelModels);
                success++;
            } catch (ImportException e) {
                fail++;
                for (String msg : e.getMsgError()) {
                    errorMsg.add("导入第 " + i + " 行失败," + msg);
                }
            } catch (Exception e) {
                fail++;
                log.error("导入第 " + i + " 行失败," + e.getMessage(), e);
                log.error("-----------------------------&&**-----------------------------");
                errorMsg.add("导入第 " + i + " 行失败," + e.getMessage());
            }
        }

        ResponseEntity restResponse = new ResponseEntity();
        // Here any failure sets code "0", unlike the company imports; with no failures the code is
        // "1", and a message is set only if something was saved.
        if (fail > 0) {
            log.warn(StringUtils.join(errorMsg, ","));
            Long fileId = fileService.uploadMsgExcel(errorMsg);
            restResponse.setResult(fileId);
            restResponse.setCode("0");
            restResponse.setMessage("导入成功 " + success + " 条, 导入失败 " + fail + " 条");
        } else {
            if (success > 0) {
                restResponse.setMessage("导入成功 " + success + " 条");
            }
            restResponse.setCode("1");
        }
        return restResponse;
    }

    /**
     * Saves one row together with any of its ancestors that exist only in the sheet, parents
     * first.
     */
    private void processOrgs(final Long tenantId, final Map<String, OrgStruct> currentSaveOrgs, final OrgModel.Request.ExcelModel org1, final List<OrgModel.Request.ExcelModel> excelModels) throws ImportException {
        if (currentSaveOrgs.containsKey(org1.getOrgCode())) {
            return;
        }
        OrgModel.Request.ExcelModel curOrg = org1;
        Stack<OrgModel.Request.ExcelModel> models = new Stack<>();
        OrgStruct parentOrg = null;
        // Climbs from the row toward the root, pushing each model, until findParentOrgType returns
        // a parent; when it returns none, the parent is sought among the sheet rows and the climb
        // continues from there.
        while (null == parentOrg) {
            // Both codes are required at every step, so a row without a parent code is rejected.
            if (StringUtils.isBlank(curOrg.getParentOrgCode()) || StringUtils.isBlank(curOrg.getOrgCode())) {
                throw new ImportException(Lists.newArrayList("当前组织的代码和父组织代码为空!"));
            }
            // GROUP type is rewritten to NORMAL on the model itself before it is pushed and saved.
            if (OrgType.GROUP.equalsType(curOrg.getOrgType())) {
                curOrg.setOrgType(OrgType.NORMAL.getValueStr());
            }
            models.add(curOrg);
            parentOrg = orgService.findParentOrgType(tenantId, curOrg);
            if (null == parentOrg) {
                curOrg = orgService.findParentOrgInModels(curOrg, excelModels);
                if (null == curOrg) {
                    throw new ImportException(Lists.newArrayList("当前组织的父组织不存在!"));
                }
            }

        }
        // Pops in reverse push order: for sheet rows C (parent B) and B (parent found by
        // findParentOrgType), B is saved before C, and each model's parent is looked up again
        // right before its save.
        do {
            OrgModel.Request.ExcelModel excelOrg = models.pop();
            OrgStruct innerParentOrg = orgService.findParentOrgType(tenantId, excelOrg);
            orgService.saveSingle(tenantId, currentSaveOrgs, excelOrg, innerParentOrg);
        } while (!models.isEmpty());
    }

}
