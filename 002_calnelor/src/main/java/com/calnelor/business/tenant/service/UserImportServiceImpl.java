/*
 * Imports users and their links from an Excel workbook, one sheet at a time. importExcel matches
 * each sheet by name, reads its rows into a DTO type and passes them to one of four save paths:
 * user records, user–organization links, user roles, or a named user tag. Each path splits its
 * rows into chunks with asyncBatchOperation, runs the chunks on the excelThreadPoolExecutor pool
 * and blocks until all of them finish. Only after that does it register the sheet's MessageRow on
 * the Context. All chunks of one sheet write into that one MessageRow, recording success or a
 * failure reason against each row index.
 */
package com.calnelor.business.tenant.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.reader.Context;
import com.calnelor.business.excel.reader.MessageRow;
import com.calnelor.business.excel.reader.SimpleDataReadListener;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.service.ExcelReaderService;
import com.calnelor.business.tenant.dto.UserImportDTO;
import com.calnelor.business.tenant.dto.UserOrgImportDTO;
import com.calnelor.business.tenant.dto.UserRoleImportDTO;
import com.calnelor.business.tenant.dto.UserTagImportDTO;
import com.calnelor.business.user.context.PersistenceUserContext;
import com.calnelor.business.user.service.SaveUserService;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.dto.org.OrgCompanyDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.enums.SourceTypeEnum;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.web.utils.SpringContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service that handles the user-import business type and reads the six sheet names mapped
 * in SHEET_HEADER_NUMBER; sheets with any other name are skipped by importExcel.
 */
@Service
public class UserImportServiceImpl implements ExcelReaderService {

    private static final Logger logger = LoggerFactory.getLogger(UserImportServiceImpl.class);

    /**
     * Maps each accepted sheet name to the row number passed to the reader as the header position;
     * getSheetHeaderNumber hands out this same static map.
     */
    public static final HashMap<String, Integer> SHEET_HEADER_NUMBER = new HashMap<>(6);
    /**
     * Every mapped sheet uses this one header row number, so all six sheets must share the same
     * header layout height.
     */
    private static final Integer HEADER_ROW_NUMBER = 2;

    private final UserService userService;
    private final SaveUserService saveUserService;
    private final TenantService tenantService;
    private final OrgService orgService;
    private final RoleService roleService;
    /**
     * Used only when binding a role whose code the tenant itself lacks, to check for and resolve a
     * preset role.
     */
    private final PreRoleService preRoleService;
    private final AccountService accountService;

    static {
        // Sheets for basic employee info, employee–organization, employee–role, tax-control
        // device, tax-control terminal and invoice type; each key must equal the sheet name that
        // importExcel tests for.
        SHEET_HEADER_NUMBER.put("员工基本信息", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和组织关系", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和角色", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和税控设备", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和税控终端", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和发票类型", HEADER_ROW_NUMBER);
    }

    public UserImportServiceImpl(UserService userService, SaveUserService saveUserService, TenantService tenantService, OrgService orgService, RoleService roleService, PreRoleService preRoleService,
                                 AccountService accountService) {
        this.userService = userService;
        this.saveUserService = saveUserService;
        this.tenantService = tenantService;
        this.orgService = orgService;
        this.roleService = roleService;
        this.preRoleService = preRoleService;
        this.accountService = accountService;
    }

    /**
     * 业务类型
     */
    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.USER_IMPORT;
    }

    /**
     * Dispatches every sheet in the book to a typed reader; the returned Context is the same
     * object passed in, now carrying one MessageRow per processed sheet.
     */
    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            // A fresh MessageRow per sheet, so results from one sheet never mix with another's;
            // the lambdas below capture it.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            // Looked up by exact name, so a sheet that passes the case-insensitive tests below but
            // differs in case would get a null header number.
            Integer headerNumber = SHEET_HEADER_NUMBER.get(sheet.getSheetName());
            if ("员工基本信息".equalsIgnoreCase(sheet.getSheetName())) {
                // The listener feeds the parsed rows to saveUserData, which does the threading and
                // result registration.
                AnalysisEventListener<UserImportDTO> excelDataListener = SimpleDataReadListener.listener(context, dataList -> this.saveUserData(messageRows, context, dataList));
                context.getSimpleExcelReader().read(UserImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            } else if ("员工和组织关系".equalsIgnoreCase(sheet.getSheetName())) {
                AnalysisEventListener<UserOrgImportDTO> excelDataListener = SimpleDataReadListener.listener(context, dataList -> this.saveUserOrgData(messageRows, context, dataList));
                context.getSimpleExcelReader().read(UserOrgImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            } else if ("员工和角色".equalsIgnoreCase(sheet.getSheetName())) {
                AnalysisEventListener<UserRoleImportDTO> excelDataListener = SimpleDataReadListener.listener(context, dataList -> this.saveUserRoleData(messageRows, context, dataList));
                context.getSimpleExcelReader().read(UserRoleImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            } else if ("员工和发票类型".equalsIgnoreCase(sheet.getSheetName())) {
                // The three tag sheets share UserTagImportDTO and saveUserTagData; only this tag
                // name decides which DTO field and which stored tag are used.
                AnalysisEventListener<UserTagImportDTO> excelDataListener = SimpleDataReadListener.listener(context, dataList -> this.saveUserTagData(messageRows, context, dataList, "invoiceType"));
                context.getSimpleExcelReader().read(UserTagImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            } else if ("员工和税控设备".equalsIgnoreCase(sheet.getSheetName())) {
                AnalysisEventListener<UserTagImportDTO> excelDataListener = SimpleDataReadListener.listener(context, dataList -> this.saveUserTagData(messageRows, context, dataList, "printingEquipment"));
                context.getSimpleExcelReader().read(UserTagImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            } else if ("员工和税控终端".equalsIgnoreCase(sheet.getSheetName())) {
                AnalysisEventListener<UserTagImportDTO> excelDataListener = SimpleDataReadListener.listener(context, dataList -> this.saveUserTagData(messageRows, context, dataList, "ticketOpeningTerminal"));
                context.getSimpleExcelReader().read(UserTagImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            }
        }
        // Results live in the Context's MessageRow entries; no exception is raised for failed
        // rows.
        return context;
    }

    /**
     * Fans the user rows out over the pool, waits for every chunk, then records the sheet's
     * results on the context.
     */
    public void saveUserData(MessageRow messageRows, Context context, List<UserImportDTO> list) {
        // The tenant comes from the uploaded file's metadata and is fetched once here, then shared
        // read-only by all chunks.
        Long tenantId = context.getFileDTO().getTenantId();
        Tenant tenant = tenantService.findById(tenantId);
        logger.info("user-data-size:{}", list.size());
        try {
            // get() blocks until every chunk has finished, so messageRows is complete before it is
            // registered below.
            // saveUser puts the importing user on the pool thread; it is cleared after the chunk so
            // that the reused thread does not run later tasks as that user.
            asyncBatchOperation(dataRowList -> {
                try {
                    saveUser(dataRowList, messageRows, tenant, tenantId, context);
                } finally {
                    UserInfoHolder.clearContext();
                }
            }, list).get();
        } catch (InterruptedException | ExecutionException e) {
            // Only the message is logged; the cause is replaced by an IllegalArgumentException, so
            // the sheet's MessageRow is not registered when a chunk fails this way.
            logger.error("save user error:{}", e.getMessage());
            throw new IllegalArgumentException("导入用户失败，当前服务器繁忙，请稍后重试");
        }
        // Reached only after every chunk completed, so all rows have their result entries.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Creates or updates one user per row, depending on its action column; each outcome is
     * recorded on messageRows by row index.
     */
    private void saveUser(List<UserImportDTO> list, MessageRow messageRows, Tenant tenant, Long tenantId, Context context) {
        logger.info("batch-user-data-size:{}", list.size());
        // This runs on a pool thread, so the authorized user from the context is put into
        // UserInfoHolder here rather than in the calling thread; saveUserData clears it after.
        if (context.getAuthorizedUser() != null) {
            UserInfoHolder.put(context.getAuthorizedUser());
        }
        // Rows are handled one by one; a continue skips to the next row after recording a failure,
        // and rows whose action is neither create nor modify get no entry at all.
        for (UserImportDTO userImportDTO : list) {
            logger.info("user excel row:{}", userImportDTO.getRowIndex());
            // Rows that failed the reader's validation keep that validation message and are not
            // touched further.
            if (!userImportDTO.getValidatedStatus()) {
                messageRows.fail(userImportDTO.getRowIndex(), userImportDTO.getValidatedMessage());
                continue;
            }
            // At least one of email, phone or username is needed, because these are the only keys
            // used to find an existing account.
            if (StringUtils.isEmpty(userImportDTO.getEmail()) && StringUtils.isEmpty(userImportDTO.getTelPhone()) && StringUtils.isEmpty(userImportDTO.getUsername())) {
                messageRows.fail(userImportDTO.getRowIndex(), "账号不能为空");
                continue;
            }
            String username = getAccountName(userImportDTO);
            username = userService.getDomainAccountName(username, tenant.getTenantCode());
            User user = null;
            // The login query carries only the non-blank identifiers; the username is qualified
            // with the tenant code, the same way usernames are stored when created below.
            AccountModel.Request.Login query = new AccountModel.Request.Login();
            if (StringUtils.isNotBlank(userImportDTO.getTelPhone())) {
                query.setTelPhone(userImportDTO.getTelPhone());
            }
            if (StringUtils.isNotBlank(userImportDTO.getEmail())) {
                query.setEmail(userImportDTO.getEmail());
            }
            if (StringUtils.isNotBlank(userImportDTO.getUsername())) {
                query.setUsername(userService.getDomainAccountName(userImportDTO.getUsername(), tenant.getTenantCode()));
            }
            Account account = null;
            // Zero matches means a brand-new account, one match is reused, and more than one is
            // reported as a conflict.
            List<Account> accountList = accountService.findAllByQuery(query);
            if (!CollectionUtils.isEmpty(accountList)) {
                // Two or more accounts matching these identifiers cannot be resolved to one
                // person, so the row fails and the sheet's results are registered on the context
                // right away as well.
                if (accountList.size() != 1) {
                    messageRows.fail(userImportDTO.getRowIndex(), "平台已存在多个对应账号，导入冲突");
                    context.messageRow(messageRows.getSheetName(), messageRows);
                    continue;
                }
                account = accountList.get(0);
                // Fills only blank email, phone or username on the matched account; existing
                // values are never replaced here.
                handleUserAccountUpdate(account, userImportDTO, tenant.getTenantCode());
            }
            if (account != null) {
                // A user exists only where an account was matched; without an account, user stays
                // null and create is the only workable action.
                user = userService.findUserByTenantIdAndAccountIdWithoutStatus(tenantId, account.getAccountId());
            }
            // Create action: the row must not already have a user in this tenant and must carry a
            // password.
            if ("新建".equalsIgnoreCase(userImportDTO.getAction())) {
                // An account may already exist for another tenant; only a user in this tenant
                // counts as a duplicate.
                if (user != null) {
                    messageRows.fail(userImportDTO.getRowIndex(), "用户已经存在");
                    continue;
                }
                // Create rows need a password, so the random-password path is never taken from an
                // import.
                if (StringUtils.isEmpty(userImportDTO.getPassword())) {
                    messageRows.fail(userImportDTO.getRowIndex(), "密码不能为空");
                    continue;
                }
                // A blank source type defaults to the internal description, which the mapping
                // below then turns into the internal code.
                if (Objects.isNull(userImportDTO.getSourceType())) {
                    userImportDTO.setSourceType(SourceTypeEnum.INTERNAL.getSourceTypeDesc());
                }
                UserModel.Request.Save userModel = new UserModel.Request.Save();
                // Starts as OTHER and is raised to PHONE_EMAIL below when an email or phone is
                // present.
                userModel.setType(AccountType.OTHER);
                // Copies matching properties first; the explicit setters that follow overwrite the
                // copied sex, source type, tenant and address.
                BeanUtils.copyProperties(userImportDTO, userModel);
                AccountModel.Request.Save accountModel = new AccountModel.Request.Save();
                accountModel.setTelPhone(userImportDTO.getTelPhone());
                accountModel.setEmail(userImportDTO.getEmail());
                accountModel.setUsername(userImportDTO.getUsername());
                // The raw username from the sheet is replaced by its tenant-qualified form so it
                // matches the form used in the lookup query.
                if (StringUtils.isNotBlank(userImportDTO.getUsername())) {
                    String tenantUserName = userService.getDomainAccountName(userImportDTO.getUsername(), tenant.getTenantCode());
                    accountModel.setUsername(tenantUserName);
                }
                // Any positive flag means the user must change the password; zero or negative
                // means no change required, and null leaves the model's default.
                if (userImportDTO.getChangePasswordFlag() != null) {
                    accountModel.setChangePasswordFlag(userImportDTO.getChangePasswordFlag() > 0);
                }
                accountModel.setType(AccountType.OTHER);
                if (!StringUtils.isEmpty(userImportDTO.getPassword())) {
                    accountModel.setPassword(userImportDTO.getPassword());
                    accountModel.setRandomPassword(false);
                }
                // Example: a row with only a username stays OTHER; a row with an email, a phone or
                // both becomes PHONE_EMAIL on both the user and the account model.
                if (!StringUtils.isEmpty(accountModel.getEmail()) || !StringUtils.isEmpty(accountModel.getTelPhone())) {
                    userModel.setType(AccountType.PHONE_EMAIL);
                    accountModel.setType(AccountType.PHONE_EMAIL);
                }
                // Any text containing the character for male maps to 0; any other non-blank text
                // maps to 1.
                if (StringUtils.isNotBlank(userImportDTO.getUserSex())) {
                    if (userImportDTO.getUserSex().contains("男")) {
                        userModel.setUserSex(0);
                    } else {
                        userModel.setUserSex(1);
                    }
                }
                // A value containing the internal description maps to the internal code; every
                // other non-blank value is treated as external.
                if (StringUtils.isNotBlank(userImportDTO.getSourceType())) {
                    if (userImportDTO.getSourceType().contains(SourceTypeEnum.INTERNAL.getSourceTypeDesc())) {
                        userModel.setSourceType(SourceTypeEnum.INTERNAL.getSourceType());
                    } else {
                        userModel.setSourceType(SourceTypeEnum.EXTERNAL.getSourceType());
                    }
                }
                userModel.setTenantId(tenantId);
                userModel.setContactAddr(userImportDTO.getContactAddr());
                userModel.setAccount(accountModel);
                try {
                    // The matched account, or null, is passed along so an existing platform
                    // account can be linked to the new tenant user; failures stay on this row.
                    userService.saveUserPure(tenant, userModel, accountModel, account);
                    messageRows.success(userImportDTO.getRowIndex());
                } catch (Exception e) {
                    logger.error("修改异常", e);
                    messageRows.fail(userImportDTO.getRowIndex(), e.getMessage());
                }
            } else if ("修改".equalsIgnoreCase(userImportDTO.getAction())) {
                if (user != null) {
                    // Each profile field is overwritten only when the sheet cell is non-empty, so
                    // blank cells keep the stored value.
                    if (!StringUtils.isEmpty(userImportDTO.getEmail())) {
                        user.setEmail(userImportDTO.getEmail());
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getUserPhone())) {
                        user.setUserPhone(userImportDTO.getUserPhone());
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getUserName())) {
                        user.setUserName(userImportDTO.getUserName());
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getUserIdCard())) {
                        user.setUserIdCard(userImportDTO.getUserIdCard());
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getContactAddr())) {
                        user.setContactAddr(userImportDTO.getContactAddr());
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getUserWorkTel())) {
                        user.setUserWorkTel(userImportDTO.getUserWorkTel());
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getUserSex())) {
                        if (userImportDTO.getUserSex().contains("男")) {
                            user.setUserSex(0);
                        } else {
                            user.setUserSex(1);
                        }
                    }
                    // Status, unlike the other fields, is always written: a positive value
                    // activates both status flags, and a null, zero or negative value sets both to
                    // 0.
                    if (userImportDTO.getStatus() != null && userImportDTO.getStatus() > 0) {
                        user.setStatus(1);
                        user.setActiveStatus(1);
                    } else {
                        user.setStatus(0);
                        user.setActiveStatus(0);
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getUserNumber())) {
                        user.setUserNumber(userImportDTO.getUserNumber());
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getUserCode())) {
                        user.setUserCode(userImportDTO.getUserCode());
                    }
                    if (!StringUtils.isEmpty(userImportDTO.getContactAddr())) {
                        user.setContactAddr(userImportDTO.getContactAddr());
                    }
                    // Also always written: a missing or non-positive flag clears the
                    // change-password requirement on the account.
                    if (userImportDTO.getChangePasswordFlag() != null && userImportDTO.getChangePasswordFlag() > 0) {
                        account.setChangePasswordFlag(true);
                    } else {
                        account.setChangePasswordFlag(false);
                    }
                    if (userImportDTO.getExpiredDate() != null) {
                        user.setExpiredDate(userImportDTO.getExpiredDate());
                    }
                    try {
                        // Saves the user together with the account changes, including those made
                        // by handleUserAccountUpdate earlier.
                        userService.updateUserPure(user, account);
                        messageRows.success(userImportDTO.getRowIndex());
                    } catch (Exception e) {
                        logger.error("修改异常", e);
                        messageRows.fail(userImportDTO.getRowIndex(), e.getMessage());
                    }
                } else {
                    // Modify rows for unknown users fail instead of falling back to create.
                    messageRows.fail(userImportDTO.getRowIndex(), "该用户不存在");
                }
            }
        }
    }

    /**
     * Same fan-out, wait and register flow as saveUserData, for organization bind and unbind rows.
     */
    public void saveUserOrgData(MessageRow messageRows, Context context, List<UserOrgImportDTO> list) {
        Long tenantId = context.getFileDTO().getTenantId();
        Tenant tenant = tenantService.findById(tenantId);
        try {
            asyncBatchOperation(dataList -> saveUserOrg(dataList, messageRows, tenant, tenantId, context), list).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("save user-org error:{}", e.getMessage());
            throw new IllegalArgumentException("导入用户关联组织失败，当前服务器繁忙，请稍后重试");
        }
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Binds or unbinds one organization per row, found by organization code, tax number or both.
     */
    @SuppressWarnings("all")
    private void saveUserOrg(List<UserOrgImportDTO> list, MessageRow messageRows, Tenant tenant, Long tenantId, Context context) {
        for (UserOrgImportDTO orgImportDTO : list) {
            logger.info("user org:{}", orgImportDTO);
            if (!orgImportDTO.getValidatedStatus()) {
                messageRows.fail(orgImportDTO.getRowIndex(), orgImportDTO.getValidatedMessage());
                continue;
            }
            String username = orgImportDTO.getUsername();
            // The user is first searched under the tenant-qualified username, then under the raw
            // username as written in the sheet.
            String tenantUsername = userService.getDomainAccountName(username, tenant.getTenantCode());
            Optional<User> userOptional = userService.findByTenantIdAndUsername(tenantId, tenantUsername);
            if (!userOptional.isPresent()) {
                userOptional = userService.findByTenantIdAndUsername(tenantId, username);
                if (!userOptional.isPresent()) {
                    messageRows.fail(orgImportDTO.getRowIndex(), "该用户不存在");
                    continue;
                }
            }
            // Reloads the user with the current-organization extra info flag so the current org
            // list is loaded for the unbind check below.
            User user = userService.findById(userOptional.get().getId(), BinaryUtils.toBinary(ExtraInfo.currentOrgs));
            String orgCode = orgImportDTO.getOrgCode();
            String taxNum = orgImportDTO.getTaxNum();
            // Bind action: fails if the user already has an organization with this code, compared
            // case-insensitively.
            if ("绑定".equalsIgnoreCase(orgImportDTO.getAction())) {
                boolean hasBound = false;
                // The duplicate check looks only at the organization code; a row carrying just a
                // tax number never matches here.
                if (!CollectionUtils.isEmpty(user.getOrgs())) {
                    for (OrgStruct org : user.getOrgs()) {
                        if (org.getOrgCode().equalsIgnoreCase(orgImportDTO.getOrgCode())) {
                            messageRows.fail(orgImportDTO.getRowIndex(), "该组织已经绑定");
                            hasBound = true;
                            break;
                        }
                    }
                }
                if (!hasBound) {
                    try {
                        // With neither code nor tax number there is nothing to look up, so the row
                        // fails and results are registered early.
                        if (StringUtils.isBlank(orgCode) && StringUtils.isBlank(taxNum)) {
                            messageRows.fail(orgImportDTO.getRowIndex(), "组织代码和公司税号不能同时为空");
                            context.messageRow(messageRows.getSheetName(), messageRows);
                            continue;
                        }
                        // A code lookup can return several organizations sharing that code; the
                        // tax number, when given, picks among them.
                        if (StringUtils.isNotBlank(orgCode)) {
                            List<OrgStruct> orgStructList = orgService.findByTenantIdAndOrgCode(tenantId, orgImportDTO.getOrgCode());
                            if (!CollectionUtils.isEmpty(orgStructList)) {
                                Optional<OrgStruct> optionalOrgStruct;
                                // Tax numbers match exactly here; without one, the first
                                // organization returned for the code is used.
                                if (StringUtils.isNotBlank(taxNum)) {
                                    optionalOrgStruct = orgStructList.stream().filter(item -> taxNum.equals(item.getTaxNum())).findFirst();
                                } else {
                                    optionalOrgStruct = orgStructList.stream().findFirst();
                                }
                                if (optionalOrgStruct.isPresent()) {
                                    OrgStruct orgStruct = optionalOrgStruct.get();
                                    // Organizations of the group type are refused as binding
                                    // targets.
                                    if (OrgType.GROUP.getValueStr().equals(orgStruct.getOrgType())) {
                                        messageRows.fail(orgImportDTO.getRowIndex(), "不能绑定母公司");
                                        continue;
                                    }
                                    // Binds the single chosen organization with org overwrite off,
                                    // so the user's existing bindings are intended to stay.
                                    PersistenceUserContext userContext = PersistenceUserContext.of()
                                            .user(user)
                                            .tenant(tenant)
                                            .isOrgOverwrite(Boolean.FALSE)
                                            .bindingOrgIds(Stream.of(optionalOrgStruct.get().getOrgId()).collect(Collectors.toSet()))
                                            .build();
                                    saveUserService.bindOrgs(userContext);
                                    messageRows.success(orgImportDTO.getRowIndex());
                                } else {
                                    messageRows.fail(orgImportDTO.getRowIndex(), "组织代码和公司税号不一致或不存在");
                                }
                            } else {
                                messageRows.fail(orgImportDTO.getRowIndex(), "组织code未找到！");
                            }
                        } else {
                            // Only a tax number was given: every organization returned for that
                            // number in the tenant is bound in one call.
                            OrgCompanyNoModel.Request.Query query = new OrgCompanyNoModel.Request.Query();
                            query.setTaxNum(taxNum);
                            query.setTenantId(tenantId);
                            List<OrgCompanyDTO> orgCompanyDTOList = orgService.findOrgCompanyByTaxNum(query);
                            if (!CollectionUtils.isEmpty(orgCompanyDTOList)) {
                                // Collecting into a set removes repeated organization ids returned
                                // for the same tax number.
                                Set<Long> bindingOrgIds = orgCompanyDTOList.stream().map(OrgCompanyDTO::getOrgId).collect(Collectors.toSet());
                                if (bindingOrgIds.isEmpty()) {
                                    messageRows.fail(orgImportDTO.getRowIndex(), "公司税号未找到！");
                                    continue;
                                }
                                PersistenceUserContext userContext = PersistenceUserContext.of()
                                        .user(user)
                                        .tenant(tenant)
                                        .bindingOrgIds(bindingOrgIds)
                                        .build();
                                saveUserService.bindOrgs(userContext);
                                messageRows.success(orgImportDTO.getRowIndex());
                            } else {
                                messageRows.fail(orgImportDTO.getRowIndex(), "公司税号未找到！");
                            }
                        }
                    } catch (Exception e) {
                        logger.error("绑定组织异常", e);
                        messageRows.fail(orgImportDTO.getRowIndex(), e.getMessage());
                    }
                }
            } else if ("解绑".equalsIgnoreCase(orgImportDTO.getAction())) {
                // Unbind action: searches the user's current organizations for the first match and
                // unbinds just that one.
                boolean hasUnbound = false;
                // The same both-blank rule as binding applies before any search.
                if (StringUtils.isBlank(orgCode) && StringUtils.isBlank(taxNum)) {
                    messageRows.fail(orgImportDTO.getRowIndex(), "组织代码和公司税号不能同时为空");
                    context.messageRow(messageRows.getSheetName(), messageRows);
                    continue;
                }
                // A user with no current organizations falls through to the not-bound failure
                // below.
                if (!CollectionUtils.isEmpty(user.getCurrentOrgs())) {
                    for (OrgStruct org : user.getCurrentOrgs()) {
                        if (StringUtils.isNotBlank(orgCode)) {
                            // Both code and tax number given: both must match the same current
                            // organization, compared case-insensitively.
                            if (StringUtils.isNotBlank(taxNum)) {
                                if (orgCode.equalsIgnoreCase(org.getOrgCode()) && taxNum.equalsIgnoreCase(org.getTaxNum())) {
                                    Set<Long> unbindingOrgIds = Stream.of(org.getOrgId()).collect(Collectors.toSet());
                                    PersistenceUserContext userContext = PersistenceUserContext.of()
                                            .user(user)
                                            .tenant(tenant)
                                            .unbindingOrgIds(unbindingOrgIds)
                                            .isOverwrite(Boolean.FALSE)
                                            .strict(Boolean.FALSE)
                                            .build();
                                    saveUserService.bindOrgs(userContext);
                                    hasUnbound = true;
                                    messageRows.success(orgImportDTO.getRowIndex());
                                    break;
                                }
                            } else {
                                // Code only: the first current organization with that code is
                                // unbound, whatever its tax number.
                                if (orgCode.equalsIgnoreCase(org.getOrgCode())) {
                                    Set<Long> unbindingOrgIds = Stream.of(org.getOrgId()).collect(Collectors.toSet());
                                    PersistenceUserContext userContext = PersistenceUserContext.of()
                                            .user(user)
                                            .tenant(tenant)
                                            .unbindingOrgIds(unbindingOrgIds)
                                            .isOverwrite(Boolean.FALSE)
                                            .strict(Boolean.FALSE)
                                            .build();
                                    saveUserService.bindOrgs(userContext);
                                    hasUnbound = true;
                                    messageRows.success(orgImportDTO.getRowIndex());
                                    break;
                                }
                            }
                        } else {
                            // Tax number only: here orgCode is blank, so taxNum is the non-blank
                            // one by the check above.
                            if (taxNum.equalsIgnoreCase(org.getTaxNum())) {
                                Set<Long> unbindingOrgIds = Stream.of(org.getOrgId()).collect(Collectors.toSet());
                                PersistenceUserContext userContext = PersistenceUserContext.of()
                                        .user(user)
                                        .tenant(tenant)
                                        .unbindingOrgIds(unbindingOrgIds)
                                        .isOverwrite(Boolean.FALSE)
                                        .strict(Boolean.FALSE)
                                        .build();
                                saveUserService.bindOrgs(userContext);
                                hasUnbound = true;
                                messageRows.success(orgImportDTO.getRowIndex());
                                break;
                            }
                        }
                    }
                }
                // No current organization matched, so nothing was unbound and the row fails.
                if (!hasUnbound) {
                    messageRows.fail(orgImportDTO.getRowIndex(), "该组织未绑定");
                }
            }
        }
    }

    /**
     * Applies bind and unbind rows of one tag sheet; tagName selects which DTO field supplies the
     * value and which stored tag is changed.
     */
    public void saveUserTagData(MessageRow messageRows, Context context, List<UserTagImportDTO> list, String tagName) {
        Long tenantId = context.getFileDTO().getTenantId();
        Tenant tenant = tenantService.findById(tenantId);
        logger.info("import-tag-data:{},{}", tenant.getTenantCode(), tagName);
        // Invalid rows are marked failed here on the calling thread and excluded from the grouping
        // below.
        for (UserTagImportDTO tag : list) {
            if (!tag.getValidatedStatus()) {
                messageRows.fail(tag.getRowIndex(), tag.getValidatedMessage());
            }
        }
        logger.info("user-tag-size:{}", list.size());
        // Rows with an empty username are dropped without a success or fail entry; the rest are
        // grouped so each user's rows stay together.
        final Map<String, List<UserTagImportDTO>> tagMap = list
                .stream()
                .filter(tag -> tag.getValidatedStatus())
                .filter(tag -> StringUtils.isNotEmpty(tag.getUsername()))
                .collect(Collectors.groupingBy(UserTagImportDTO::getUsername));
        // Grouping before chunking puts every row of one user in the same chunk, so a single task
        // computes that user's tag from all its rows.
        List<Map.Entry<String, List<UserTagImportDTO>>> dataList = new ArrayList<>(tagMap.entrySet());
        try {
            // Chunks hold map entries, one per username, rather than single rows.
            asyncBatchOperation(data -> this.saveUserTag(data, messageRows, tenant, tenantId, tagName), dataList).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("save user-tag error:{}", e.getMessage());
            throw new IllegalArgumentException("导入用户标签失败，当前服务器繁忙，请稍后重试");
        }
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * For each user, merges the current tag value with the sheet's bind and unbind values and
     * writes the result back.
     */
    private void saveUserTag(List<Map.Entry<String, List<UserTagImportDTO>>> list, MessageRow messageRows, Tenant tenant, Long tenantId, String tagName) {
        final Set<Map.Entry<String, List<UserTagImportDTO>>> set = new HashSet<>(list);
        for (Map.Entry<String, List<UserTagImportDTO>> tagList : set) {
            String username = tagList.getKey();
            // Same two-step username lookup as the other sheets: tenant-qualified name first, then
            // the raw name.
            String tenantUsername = userService.getDomainAccountName(username, tenant.getTenantCode());
            Optional<User> userOptional = userService.findByTenantIdAndUsername(tenantId, tenantUsername);
            if (!userOptional.isPresent()) {
                userOptional = userService.findByTenantIdAndUsername(tenantId, username);
                if (!userOptional.isPresent()) {
                    // An unknown user fails every row grouped under that username.
                    tagList.getValue().forEach(tag -> messageRows.fail(tag.getRowIndex(), "该用户不存在"));
                    continue;
                }
            }
            User user = userOptional.get();
            String currentTagVal = "";
            UserTag currentUserTag = null;
            // Finds this user's stored tag by name, case-insensitively; with several matches the
            // last one in the list is used.
            List<UserTag> userTagsList = user.getUserTags();
            if (!CollectionUtils.isEmpty(userTagsList)) {
                for (UserTag userTag : userTagsList) {
                    if (tagName.equalsIgnoreCase(userTag.getTagName())) {
                        currentTagVal = userTag.getTagValue();
                        currentUserTag = userTag;
                    }
                }
            }
            // Rows are split by action, a null action becoming the empty key; rows with any other
            // action change nothing and get no entry.
            final Map<String, List<UserTagImportDTO>> tagMapByAction = tagList.getValue().stream().collect(Collectors.groupingBy(tag -> Objects.toString(tag.getAction(), "")));
            final List<UserTagImportDTO> bindList = tagMapByAction.get("绑定");
            final List<UserTagImportDTO> unbindList = tagMapByAction.get("解绑");
            // The stored value is a comma-separated list; an empty one splits into a single empty
            // string, which is filtered out when joining.
            Set<String> tagSet = Arrays.stream(currentTagVal.split(",")).collect(Collectors.toSet());
            // Binds add trimmed non-empty values and unbinds remove trimmed values; binds are
            // applied first, so a value both bound and unbound in one sheet ends up removed.
            if ("invoiceType".equalsIgnoreCase(tagName)) {
                if (!CollectionUtils.isEmpty(bindList)) {
                    tagSet.addAll(bindList.stream().filter(tag -> StringUtils.isNotEmpty(tag.getInvoiceType())).map(tag -> tag.getInvoiceType().trim()).distinct().collect(Collectors.toList()));
                }
                if (!CollectionUtils.isEmpty(unbindList)) {
                    for (UserTagImportDTO userTagImportDTO : unbindList) {
                        if (userTagImportDTO.getInvoiceType() != null) {
                            tagSet.remove(userTagImportDTO.getInvoiceType().trim());
                        }
                    }
                }
            } else if ("printingEquipment".equalsIgnoreCase(tagName)) {
                if (!CollectionUtils.isEmpty(bindList)) {
                    tagSet.addAll(bindList.stream().filter(tag -> StringUtils.isNotEmpty(tag.getPrintingEquipment())).map(tag -> tag.getPrintingEquipment().trim()).distinct().collect(Collectors.toList()));
                }
                if (!CollectionUtils.isEmpty(unbindList)) {
                    for (UserTagImportDTO userTagImportDTO : unbindList) {
                        if (userTagImportDTO.getPrintingEquipment() != null) {
                            tagSet.remove(userTagImportDTO.getPrintingEquipment().trim());
                        }
                    }
                }
            } else if ("ticketOpeningTerminal".equalsIgnoreCase(tagName)) {
                if (!CollectionUtils.isEmpty(bindList)) {
                    tagSet.addAll(bindList.stream().filter(tag -> StringUtils.isNotEmpty(tag.getTicketOpeningTerminal())).map(tag -> tag.getTicketOpeningTerminal().trim()).distinct().collect(Collectors.toList()));
                }
                if (!CollectionUtils.isEmpty(unbindList)) {
                    for (UserTagImportDTO userTagImportDTO : unbindList) {
                        if (userTagImportDTO.getTicketOpeningTerminal() != null) {
                            tagSet.remove(userTagImportDTO.getTicketOpeningTerminal().trim());
                        }
                    }
                }
            }
            // The user has no tag of this name yet, so a new one is prepared for saving.
            if (currentUserTag == null) {
                currentUserTag = new UserTag();
                currentUserTag.setTagName(tagName);
                currentUserTag.setUserId(user.getId());
            }
            // Blank entries are dropped before joining; example: stored "A,B", bind C, unbind B
            // gives "A,C" in some order, since the set is unordered.
            currentUserTag.setTagValue(tagSet.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining(",")));
            try {
                // An existing tag left empty is deleted; otherwise the tag is saved, including a
                // new tag whose value may be empty.
                if (StringUtils.isBlank(currentUserTag.getTagValue()) && currentUserTag.getId() != null) {
                    userService.deleteUserTagById(currentUserTag.getId());
                } else {
                    if (currentUserTag.getTagValue().startsWith(",")) {
                        currentUserTag.setTagValue(currentUserTag.getTagValue().replaceFirst(",", ""));
                    }
                    userService.saveUserTag(currentUserTag);
                }
                // All bind and unbind rows of the user succeed together, since one tag save covers
                // them all.
                if (!CollectionUtils.isEmpty(bindList)) {
                    for (UserTagImportDTO tag : bindList) {
                        logger.info("sheetName{},bindListSize:{}", tagName, bindList.size());
                        messageRows.success(tag.getRowIndex());
                    }
                }
                if (!CollectionUtils.isEmpty(unbindList)) {
                    for (UserTagImportDTO tag : unbindList) {
                        messageRows.success(tag.getRowIndex());
                    }
                }
            } catch (Exception e) {
                // A save or delete failure fails every bind and unbind row of this user with the
                // exception message.
                logger.error("更新usertag失败", e);
                if (!CollectionUtils.isEmpty(bindList)) {
                    for (UserTagImportDTO tag : bindList) {
                        messageRows.fail(tag.getRowIndex(), "更新失败：" + e.getMessage());
                    }
                }
                if (!CollectionUtils.isEmpty(unbindList)) {
                    for (UserTagImportDTO tag : unbindList) {
                        messageRows.fail(tag.getRowIndex(), "更新失败：" + e.getMessage());
                    }
                }
            }

        }
    }

    /**
     * Same fan-out, wait and register flow as saveUserData, for role bind and unbind rows.
     */
    public void saveUserRoleData(MessageRow messageRows, Context context, List<UserRoleImportDTO> list) {
        Long tenantId = context.getFileDTO().getTenantId();
        Tenant tenant = tenantService.findById(tenantId);
        try {
            asyncBatchOperation(data -> saveUserRole(data, messageRows, tenant, tenantId), list).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("save user-role error:{}", e.getMessage());
            throw new IllegalArgumentException("导入用户角色失败，当前服务器繁忙，请稍后重试");
        }
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Binds or unbinds one role per row, matched by role code.
     */
    private void saveUserRole(List<UserRoleImportDTO> list, MessageRow messageRows, Tenant tenant, Long tenantId) {
        for (UserRoleImportDTO roleImportDTO : list) {
            logger.info("user role:{}", roleImportDTO);
            if (!roleImportDTO.getValidatedStatus()) {
                messageRows.fail(roleImportDTO.getRowIndex(), roleImportDTO.getValidatedMessage());
                continue;
            }
            // The user is looked up under the tenant-qualified username first, then the raw
            // username.
            String username = roleImportDTO.getUsername();
            String tenantUsername = userService.getDomainAccountName(username, tenant.getTenantCode());
            Optional<User> userOptional = userService.findByTenantIdAndUsername(tenantId, tenantUsername);
            if (!userOptional.isPresent()) {
                userOptional = userService.findByTenantIdAndUsername(tenantId, username);
                if (!userOptional.isPresent()) {
                    messageRows.fail(roleImportDTO.getRowIndex(), "该用户不存在");
                    continue;
                }
            }
            User user = userOptional.get();
            // Bind action: fails if the user already holds a role with this code, compared
            // case-insensitively.
            if ("绑定".equalsIgnoreCase(roleImportDTO.getAction())) {

                boolean hasBound = false;
                List<Role> userRoles = roleService.listByUserId(user.getId());
                if (!CollectionUtils.isEmpty(userRoles)) {
                    for (Role userRole : userRoles) {
                        if (userRole.getCode().equalsIgnoreCase(roleImportDTO.getRoleCode())) {
                            messageRows.fail(roleImportDTO.getRowIndex(), "该角色已经绑定");
                            hasBound = true;
                            break;
                        }
                    }
                }
                if (!hasBound) {
                    try {
                        // The tenant's own role with this code is tried first.
                        Long roleId = roleService.findIdByTenantIdAndCode(tenantId, roleImportDTO.getRoleCode());
                        // When the tenant has no role with this code but the preset-role check
                        // passes, the id is looked up under PreRoleService.PRE_TENANT_ID instead.
                        if (roleId == null && preRoleService.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tenantId, roleImportDTO.getRoleCode())) {
                            roleId = roleService.findIdByTenantIdAndCode(PreRoleService.PRE_TENANT_ID, roleImportDTO.getRoleCode());
                        }
                        // With no id from either place the code is unknown to this tenant and the
                        // row fails.
                        if (roleId != null) {
                            Set<Long> bindingRoleIds = Stream.of(roleId).collect(Collectors.toSet());
                            // Adds only this role, with overwrite and strict off, so the user's
                            // other roles are meant to be kept.
                            PersistenceUserContext userContext = PersistenceUserContext.of()
                                    .user(user)
                                    .tenant(tenant)
                                    .bindingRoleIds(bindingRoleIds)
                                    .isOverwrite(Boolean.FALSE)
                                    .strict(Boolean.FALSE)
                                    .build();
                            saveUserService.bindRoles(userContext);
                            messageRows.success(roleImportDTO.getRowIndex());
                        } else {
                            messageRows.fail(roleImportDTO.getRowIndex(), "角色code不存在");
                        }
                    } catch (Exception e) {
                        logger.error("role bind error", e);
                        messageRows.fail(roleImportDTO.getRowIndex(), e.getMessage());
                    }
                }
            } else if ("解绑".equalsIgnoreCase(roleImportDTO.getAction())) {
                // Unbind action: only a role the user currently holds can be removed; the first
                // role whose code matches is unbound.
                boolean isUnBind = false;
                List<Role> userRoles = roleService.listByUserId(user.getId());
                if (!CollectionUtils.isEmpty(userRoles)) {
                    for (Role userRole : userRoles) {
                        if (userRole.getCode().equalsIgnoreCase(roleImportDTO.getRoleCode())) {
                            Set<Long> unbindingRoleIds = Stream.of(userRole.getId()).collect(Collectors.toSet());
                            PersistenceUserContext userContext = PersistenceUserContext.of()
                                    .user(user)
                                    .tenant(tenant)
                                    .unbindingRoleIds(unbindingRoleIds)
                                    .isOverwrite(Boolean.FALSE)
                                    .strict(Boolean.FALSE)
                                    .build();
                            saveUserService.bindRoles(userContext);
                            isUnBind = true;
                            messageRows.success(roleImportDTO.getRowIndex());
                            break;
                        }
                    }
                }
                // No held role matched the code, so the row fails.
                if (!isUnBind) {
                    messageRows.fail(roleImportDTO.getRowIndex(), "该角色code未绑定");
                }
            }
        }
    }

    /**
     * Picks the first non-empty of email, phone and username, in that order; null if all three are
     * empty.
     */
    private String getAccountName(UserImportDTO userImportDTO) {
        String accountName = userImportDTO.getEmail();
        if (StringUtils.isEmpty(accountName)) {
            accountName = userImportDTO.getTelPhone();
        }
        if (StringUtils.isEmpty(accountName)) {
            accountName = userImportDTO.getUsername();
        }
        return accountName;
    }

    /**
     * Hands out the shared static map itself, not a copy.
     */
    @Override
    public HashMap<String, Integer> getSheetHeaderNumber() {
        return SHEET_HEADER_NUMBER;
    }

    /**
     * Splits dataList into chunks sized from the pool's core size and runs each chunk on the pool;
     * the returned future completes when every chunk has finished.
     */
    private <T> CompletableFuture<Void> asyncBatchOperation(Consumer<List<T>> consumer, List<T> dataList) {
        // The executor is fetched from the Spring context by bean name on each call rather than
        // injected.
        final ThreadPoolExecutor threadPoolExecutor = SpringContextUtil.getBean("excelThreadPoolExecutor", ThreadPoolExecutor.class);
        // Example with core size 4: 10 rows give size 10/4 = 2, so 5 chunks; 9 rows give size 2,
        // so 5 chunks (2,2,2,2,1); 3 rows give size 1, so 3 chunks. An empty list gives size 1 and
        // no chunks.
        final int partitionSize = dataList.size() > threadPoolExecutor.getCorePoolSize() ? dataList.size() / threadPoolExecutor.getCorePoolSize() : 1;
        final List<List<T>> partitionList = ListUtils.partition(dataList, partitionSize);
        final List<CompletableFuture<Void>> futureList = new ArrayList<>();
        // One task per chunk; all tasks run against the same consumer and shared state, such as
        // the caller's MessageRow.
        partitionList.forEach(item -> futureList.add(CompletableFuture.runAsync(() -> consumer.accept(item), threadPoolExecutor)));
        // allOf with no futures completes at once, so an empty sheet returns without waiting; an
        // exception in any chunk makes get() throw ExecutionException.
        return CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0]));
    }

    /**
     * Copies email, phone or tenant-qualified username from the row onto the account only where
     * the account's own field is blank; the account is changed in memory and saved later by
     * updateUserPure.
     */
    private void handleUserAccountUpdate(Account account, UserImportDTO importDTO, String tenantCode) {
        if (StringUtils.isNotBlank(importDTO.getEmail()) && StringUtils.isBlank(account.getEmail())) {
            account.setEmail(importDTO.getEmail());
        }
        if (StringUtils.isNotBlank(importDTO.getTelPhone()) && StringUtils.isBlank(account.getTelPhone())) {
            account.setTelPhone(importDTO.getTelPhone());
        }
        if (StringUtils.isNotBlank(importDTO.getUsername()) && StringUtils.isBlank(account.getUsername())) {
            String tenantUsername = userService.getDomainAccountName(importDTO.getUsername(), tenantCode);
            account.setUsername(tenantUsername);
        }
    }
}
