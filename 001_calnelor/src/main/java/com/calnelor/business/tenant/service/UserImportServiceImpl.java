/*
 * Imports a workbook of user data for one tenant. importExcel chooses a row class and a save
 * routine for each sheet by its name, and a read listener passes lists of parsed rows to that
 * routine. Each save routine loads the tenant from the context's file and splits its rows into
 * chunks with asyncBatchOperation. It runs the chunks on the excelThreadPoolExecutor pool, blocks
 * until they end, then stores the sheet's MessageRow back into the context. The basic-information
 * sheet creates or modifies users, while the organization, role and tag sheets look up existing
 * users by username and bind or unbind organizations, roles or comma-joined tag values.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Registered for the USER_IMPORT business type; getSheetHeaderNumber exposes the same sheet table
 * that importExcel uses to pick the header row count passed to the reader.
 */
@Service
public class UserImportServiceImpl implements ExcelReaderService {

    private static final Logger log = LoggerFactory.getLogger(UserImportServiceImpl.class);

    /**
     * Maps each sheet name this service reads to the header row count given to the reader; it is
     * public, static and mutable, so it is shared by every instance and every import.
     */
    public static final HashMap<String, Integer> SHEET_HEADER_NUMBER = new HashMap<>(6);
    /**
     * Filled by Spring from the xforce.invoice.type property split on commas with no trimming, so
     * "a,b" becomes {"a","b"} while "a, b" keeps " b" with its space; saveUserTag accepts an
     * invoice type only if it is exactly in this set.
     */
    @Value("#{'${xforce.invoice.type}'.split(',')}")
    private Set<String> invoiceTypes;

    /**
     * The one header row count, 2, used for all six sheets.
     */
    private static final Integer HEADER_ROW_NUMBER = 2;

    static{
        // The keys must be the same strings importExcel tests, because the header count is fetched
        // with an exact get on the sheet name.
        SHEET_HEADER_NUMBER.put("员工基本信息", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和组织关系", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和角色", HEADER_ROW_NUMBER);

        SHEET_HEADER_NUMBER.put("员工和税控设备", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和税控终端", HEADER_ROW_NUMBER);
        SHEET_HEADER_NUMBER.put("员工和发票类型", HEADER_ROW_NUMBER);
    }

    /**
     * Besides these constructor-injected services, parallel chunks share only what is passed to
     * them: the tenant, the context and the sheet's MessageRow.
     */
    private final UserService userService;

    private final SaveUserService saveUserService;

    private final TenantService tenantService;

    private final OrgService orgService;

    private final RoleService roleService;

    private final PreRoleService preRoleService;

    private final AccountService accountService;


    public UserImportServiceImpl(
            UserService userService, SaveUserService saveUserService,
            TenantService tenantService,
            OrgService orgService,
            RoleService roleService, PreRoleService preRoleService, AccountService accountService) {
        this.userService = userService;
        this.saveUserService = saveUserService;
        this.tenantService = tenantService;
        this.orgService = orgService;
        this.roleService = roleService;
        this.preRoleService = preRoleService;
        this.accountService = accountService;
    }

    @Override
    public BusinessType getBusinessType() {
        return ExcelConfigBusinessType.USER_IMPORT;
    }

    /**
     * Walks the workbook's sheets in their stored order and, for each known name, reads the sheet
     * into DTOs of the matching class with a listener whose callback runs the matching save
     * routine; a sheet with any other name is passed over and gets no MessageRow. The three tag
     * sheets share UserTagImportDTO and saveUserTagData and differ only in the tag name string
     * passed, which decides both the column read from each row and the name of the UserTag
     * written. Returns the same context, whose message rows the save routines fill.
     */
    @Override
    public Context importExcel(Context context) {
        List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
        for (ExcelSheet sheet : sheets) {
            // A fresh MessageRow per sheet collects row results under the sheet name; the callback
            // lambdas capture it, so every list the listener delivers for this sheet adds to the
            // same object.
            MessageRow messageRows = new MessageRow(sheet.getSheetName());
            Integer headerNumber = SHEET_HEADER_NUMBER.get(sheet.getSheetName());

            if ("员工基本信息".equalsIgnoreCase(sheet.getSheetName())) {
                // 员工基本信息
                final AnalysisEventListener<UserImportDTO> excelDataListener = SimpleDataReadListener.<UserImportDTO>listener(context, userImportDTOS -> saveUserData(messageRows, context, userImportDTOS));
                context.getSimpleExcelReader().read(UserImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            }else if ("员工和组织关系".equalsIgnoreCase(sheet.getSheetName())) {
                // 员工和组织关系
                final AnalysisEventListener<UserOrgImportDTO> excelDataListener = SimpleDataReadListener.<UserOrgImportDTO>listener(context, userOrgImportDTOList -> saveUserOrgData(messageRows, context, userOrgImportDTOList));
                context.getSimpleExcelReader().read(UserOrgImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            }else if ("员工和角色".equalsIgnoreCase(sheet.getSheetName())) {
                // 员工和角色
                final AnalysisEventListener<UserRoleImportDTO> excelDataListener = SimpleDataReadListener.<UserRoleImportDTO>listener(context, userRoleImportDTOList -> saveUserRoleData(messageRows, context, userRoleImportDTOList));
                context.getSimpleExcelReader().read(UserRoleImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            } else if ("员工和发票类型".equalsIgnoreCase(sheet.getSheetName())) {
                // Tag name "invoiceType" makes saveUserTag read the invoice type column and check
                // each value against invoiceTypes.
                final AnalysisEventListener<UserTagImportDTO> excelDataListener = SimpleDataReadListener.<UserTagImportDTO>listener(context, userTagImportDTOList -> saveUserTagData(messageRows, context, userTagImportDTOList,"invoiceType"));
                context.getSimpleExcelReader().read(UserTagImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            } else if ("员工和税控设备".equalsIgnoreCase(sheet.getSheetName())) {
                // 员工和税控设备
                final AnalysisEventListener<UserTagImportDTO> excelDataListener = SimpleDataReadListener.<UserTagImportDTO>listener(context, userTagImportDTOList -> saveUserTagData(messageRows, context, userTagImportDTOList,"printingEquipment"));
                context.getSimpleExcelReader().read(UserTagImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);

            } else if ("员工和税控终端".equalsIgnoreCase(sheet.getSheetName())) {
                // 员工和税控终端
                final AnalysisEventListener<UserTagImportDTO> excelDataListener = SimpleDataReadListener.<UserTagImportDTO>listener(context, userTagImportDTOList -> saveUserTagData(messageRows, context, userTagImportDTOList,"ticketOpeningTerminal"));
                context.getSimpleExcelReader().read(UserTagImportDTO.class, excelDataListener, sheet.getSheetName(), headerNumber);
            }
        }
        return context;
    }


    /**
     * Handles one list of parsed basic-information rows: the tenant is loaded once and handed to
     * every chunk, each chunk runs saveUser on a pool thread, and get() waits for all of them. An
     * exception escaping a chunk, such as one from the account lookup, arrives as
     * ExecutionException and is rethrown as IllegalArgumentException with a fixed busy-server
     * message, the detail going only to the log. Exceptions from the save and update calls are
     * instead caught per row inside saveUser.
     */
    public void saveUserData(MessageRow messageRows, Context context, final List<UserImportDTO> list) {
        final Long tenantId = context.getFileDTO().getTenantId();
        final Tenant tenant = tenantService.findById(tenantId);
        log.info("user-data-size:{}", list.size());
        try{
            // saveUser puts the importing user on the pool thread; it is cleared after the chunk so
            // that the reused thread does not run later tasks as that user.
            asyncBatchOperation(dataRowList -> {
                try {
                    saveUser(dataRowList,messageRows, tenant,context);
                } finally {
                    UserInfoHolder.clearContext();
                }
            }, list).get();
        }catch(InterruptedException | ExecutionException e){
            log.error("save user error:{}",e.getMessage());
            throw new IllegalArgumentException("导入用户失败，当前服务器繁忙，请稍后重试");
        }

        // Stores the sheet's results only after every chunk has written to messageRows; a thrown
        // exception above skips this.
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Processes the rows of one chunk in order. Rows that failed parsing validation, or that give
     * no email, phone or username, fail at once; otherwise the platform account is found from the
     * given identifiers, then the tenant's user for that account, and the action column chooses
     * between create ("新建") and modify ("修改"). A row with any other action gets no result in
     * messageRows.
     */
    private void saveUser(List<UserImportDTO> list, MessageRow messageRows, Tenant tenant, Context context) {
        log.info("batch-user-data-size:{}", list.size());
        // Chunks run on excelThreadPoolExecutor threads, not the caller's thread, so the context's
        // authorized user is put into UserInfoHolder before this chunk's service calls, and
        // saveUserData clears it after the chunk. When the context has none, nothing is put.
        if(context.getAuthorizedUser()!=null){
            UserInfoHolder.put(context.getAuthorizedUser());
        }

        for (UserImportDTO userImportDTO : list) {
            log.info("user excel info:{}", userImportDTO);
            if (!userImportDTO.getValidatedStatus()) {
                messageRows.fail(userImportDTO.getRowIndex(), userImportDTO.getValidatedMessage());
                continue;
            }
            // At least one of email, phone and login username is needed, since these are the only
            // keys for finding or creating the account.
            if (StringUtils.isEmpty(userImportDTO.getEmail()) && StringUtils.isEmpty(userImportDTO.getTelPhone()) && StringUtils.isEmpty(userImportDTO.getUsername())) {
                messageRows.fail(userImportDTO.getRowIndex(), "账号不能为空");
                continue;
            }

            User user = null;

            // The login query carries only the identifiers that are not blank, and the username is
            // turned into the tenant-scoped domain name first, the same form stored when a new
            // account is created below.
            AccountModel.Request.Login query = new AccountModel.Request.Login();
            if(StringUtils.isNotBlank(userImportDTO.getTelPhone())){
                query.setTelPhone(userImportDTO.getTelPhone());
            }
            if(StringUtils.isNotBlank(userImportDTO.getEmail())){
                query.setEmail(userImportDTO.getEmail());
            }
            if(StringUtils.isNotBlank(userImportDTO.getUsername())){
                query.setUsername(userService.getDomainAccountName(userImportDTO.getUsername(),tenant.getTenantCode()));
            }

            Account account = null;
            // No match leaves account and user null, so only a create row can succeed; one match
            // becomes this row's account; more than one cannot be resolved to a single account, so
            // the row fails.
            List<Account> accountList= accountService.findAllByQuery(query);
            if(CollectionUtils.isNotEmpty(accountList)){
                if(accountList.size()!=1){
                    messageRows.fail(userImportDTO.getRowIndex(), "平台已存在多个对应账号，导入冲突");
                    context.messageRow(messageRows.getSheetName(), messageRows);
                    // Only this row fails; later rows in the same chunk are still processed.
                    continue;
                }else{
                    account = accountList.get(0);
                    // Fills account fields that are still blank from the row before the user is
                    // looked up; the changed entity is later handed to saveUserPure or
                    // updateUserPure.
                    this.handleUserAccountUpdate(account,userImportDTO,tenant.getTenantCode());
                }

            }

            // The user is searched within this tenant regardless of status; user is non-null only
            // when an account was found, which the modify branch relies on when it writes to
            // account.
            if(account != null){
                user = userService.findUserByTenantAndAccountWithoutStatus(tenant,account);
            }

            // Create requires that the account has no user in this tenant and that a password is
            // given; the matched account, which may be null, is passed to saveUserPure together
            // with the new account model.
            if ("新建".equalsIgnoreCase(userImportDTO.getAction())) {
                if (user != null) {
                    messageRows.fail(userImportDTO.getRowIndex(), "用户已经存在");
                } else {
                    if (StringUtils.isEmpty(userImportDTO.getPassword())) {
                        messageRows.fail(userImportDTO.getRowIndex(), "密码不能为空");
                    } else {
                        // A missing source type defaults to the internal description, so the
                        // mapping further down yields the internal code.
                        if(Objects.isNull(userImportDTO.getSourceType())){
                            userImportDTO.setSourceType(SourceTypeEnum.INTERNAL.getSourceTypeDesc());
                        }
                        // Type starts as OTHER on both models and becomes PHONE_EMAIL below when
                        // email or phone is present; BeanUtils copies the row's matching
                        // properties first, so the sex and source type set afterwards replace
                        // whatever was copied.
                        UserModel.Request.Save userModel = new UserModel.Request.Save();
                        userModel.setType(AccountType.OTHER);
                        BeanUtils.copyProperties(userImportDTO, userModel);
                        AccountModel.Request.Save accountModel = new AccountModel.Request.Save();
                        accountModel.setTelPhone(userImportDTO.getTelPhone());
                        accountModel.setEmail(userImportDTO.getEmail());
                        accountModel.setUsername(userImportDTO.getUsername());


                        // When present, the stored username is the tenant-scoped domain name,
                        // matching the form used in the lookup above.
                        if(StringUtils.isNotBlank(userImportDTO.getUsername())){
                            String tenantUserName =  userService.getDomainAccountName(userImportDTO.getUsername(),tenant.getTenantCode());
                            accountModel.setUsername(tenantUserName);
                        }


                        // Any positive flag means true and zero or a negative number means false;
                        // a null flag leaves the model's value unset.
                        if(userImportDTO.getChangePasswordFlag()!=null){
                            accountModel.setChangePasswordFlag(userImportDTO.getChangePasswordFlag()>0);
                        }
                        accountModel.setType(AccountType.OTHER);
                        if (!StringUtils.isEmpty(userImportDTO.getPassword())) {
                            accountModel.setPassword(userImportDTO.getPassword());
                            accountModel.setRandomPassword(false);
                        }

                        // A row with email or phone switches both user and account type to
                        // PHONE_EMAIL; a username-only row stays OTHER.
                        if (!StringUtils.isEmpty(accountModel.getEmail()) || !StringUtils.isEmpty(accountModel.getTelPhone())) {
                            userModel.setType(AccountType.PHONE_EMAIL);
                            accountModel.setType(AccountType.PHONE_EMAIL);
                        }
                        // Sex text containing "男" maps to 0 and any other non-blank text maps to
                        // 1; blank text sets nothing here.
                        if(StringUtils.isNotBlank(userImportDTO.getUserSex())){
                            if(userImportDTO.getUserSex().contains("男")){
                                userModel.setUserSex(0);
                            }
                            else{
                                userModel.setUserSex(1);
                            }
                        }

                        // Text containing the internal description maps to the internal code, and
                        // any other non-blank text maps to the external code.
                        if(StringUtils.isNotBlank(userImportDTO.getSourceType())){
                            if(userImportDTO.getSourceType().contains(SourceTypeEnum.INTERNAL.getSourceTypeDesc())){
                                userModel.setSourceType(SourceTypeEnum.INTERNAL.getSourceType());
                            }else{
                                userModel.setSourceType(SourceTypeEnum.EXTERNAL.getSourceType());
                            }
                        }

                        userModel.setTenantId(tenant.getTenantId());
                        userModel.setContactAddr(userImportDTO.getContactAddr());
                        userModel.setAccount(accountModel);
                        // A save failure fails only this row with the exception message, and the
                        // loop continues with the next row.
                        try {
                            userService.saveUserPure(tenant,userModel, accountModel,account);
                            messageRows.success(userImportDTO.getRowIndex());
                        } catch (Exception e) {
                            log.error("修改异常", e);
                            messageRows.fail(userImportDTO.getRowIndex(), e.getMessage());
                        }
                    }
                }
            } else if ("修改".equalsIgnoreCase(userImportDTO.getAction())) {
                // Modify overwrites user fields only from non-empty row values, so blank cells
                // keep the stored data; status, activeStatus and the account's change-password
                // flag are the exceptions and are set on every modify row.
                if (user != null) {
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
                    // Example: status 1 sets both fields to 1, while status 0 or an empty cell
                    // sets both to 0.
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

                    // account cannot be null here, because user is only looked up when an account
                    // was found; a missing or non-positive flag clears the flag.
                    if(userImportDTO.getChangePasswordFlag()!=null &&  userImportDTO.getChangePasswordFlag()>0){
                        account.setChangePasswordFlag(true);
                    }else{
                        account.setChangePasswordFlag(false);
                    }

                    if (userImportDTO.getExpiredDate() != null) {
                        user.setExpiredDate(userImportDTO.getExpiredDate());
                    }
                    // updateUserPure receives the account as well, which carries any blanks filled
                    // earlier by handleUserAccountUpdate.
                    try {
                        userService.updateUserPure(user, account);
                        messageRows.success(userImportDTO.getRowIndex());
                    } catch (Exception e) {
                        log.error("修改异常", e);
                        messageRows.fail(userImportDTO.getRowIndex(), e.getMessage());
                    }
                } else {
                    messageRows.fail(userImportDTO.getRowIndex(), "该用户不存在");
                }
            }
        }
    }

    /**
     * Same chunked, blocking flow as saveUserData, running saveUserOrg on each chunk; unlike that
     * path, nothing is put into or cleared from UserInfoHolder here.
     */
    public void saveUserOrgData(MessageRow messageRows, Context context, final List<UserOrgImportDTO> list) {
        final Long tenantId = context.getFileDTO().getTenantId();
        final Tenant tenant = tenantService.findById(tenantId);
        try{
            asyncBatchOperation(dataList -> saveUserOrg(dataList, messageRows, tenant, tenantId, context), list).get();
        }catch(InterruptedException | ExecutionException e){
            log.error("save user-org error:{}",e.getMessage());
            throw new IllegalArgumentException("导入用户关联组织失败，当前服务器繁忙，请稍后重试");
        }

        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * For each valid row, resolves the user, reloads it with its current organizations, then binds
     * ("绑定") or unbinds ("解绑") organizations chosen by organization code, tax number or both; rows
     * with another action get no result. Each row makes its own bindOrgs call, so the row order
     * within a chunk decides the order of the changes.
     */
    private void saveUserOrg(final List<UserOrgImportDTO> list, MessageRow messageRows, Tenant tenant, Long tenantId, Context context) {
        for (UserOrgImportDTO userOrgImportDTO : list) {
            log.info("user org:{}", userOrgImportDTO);
            if (!userOrgImportDTO.getValidatedStatus()) {
                messageRows.fail(userOrgImportDTO.getRowIndex(), userOrgImportDTO.getValidatedMessage());
                continue;
            }
            // The user is looked up first under the tenant-scoped domain name and then under the
            // raw username, so both stored forms are matched.
            String username = userOrgImportDTO.getUsername();
            final String tenantUsername = userService.getDomainAccountName(username,tenant.getTenantCode());
            Optional<User> userOptional = userService.findByTenantIdAndUsername(tenantId, tenantUsername);
            if(!userOptional.isPresent()){
                userOptional = userService.findByTenantIdAndUsername(tenantId, username);
                if(!userOptional.isPresent()){
                    messageRows.fail(userOrgImportDTO.getRowIndex(), "该用户不存在");
                    continue;

                }
            }
            // Reloads the user, asking for the currentOrgs extra info through the flag value built
            // by BinaryUtils.toBinary; the unbind branch reads getCurrentOrgs from this copy.
            final User user = userService.findById(userOptional.get().getId(), BinaryUtils.toBinary(ExtraInfo.currentOrgs));
            String orgCode = userOrgImportDTO.getOrgCode();
            String taxNum = userOrgImportDTO.getTaxNum();
            if ("绑定".equalsIgnoreCase(userOrgImportDTO.getAction())) {
                // The already-bound check compares organization codes only, ignoring case, against
                // getOrgs; a row with only a tax number never matches here, because
                // equalsIgnoreCase(null) is false.
                boolean hasBound = false;
                if(CollectionUtils.isNotEmpty(user.getOrgs())){
                    for (OrgStruct orgStruct : user.getOrgs()) {
                        if (orgStruct.getOrgCode().equalsIgnoreCase(userOrgImportDTO.getOrgCode())) {
                            messageRows.fail(userOrgImportDTO.getRowIndex(), "该组织已经绑定");
                            hasBound = true;
                            break;
                        }
                    }
                }
                if (!hasBound) {
                    try {
                        // With neither code nor tax number there is nothing to look up, so the row
                        // fails and the loop moves to the next row.
                        if(StringUtils.isBlank(orgCode)&&StringUtils.isBlank(taxNum)){
                            messageRows.fail(userOrgImportDTO.getRowIndex(), "组织代码和公司税号不能同时为空");
                            context.messageRow(messageRows.getSheetName(), messageRows);
                            continue;
                        }

                        if(StringUtils.isNotBlank(orgCode)){
                            // A code can match several organizations of the tenant; a given tax
                            // number picks the first with an exactly equal tax number, otherwise
                            // the first in the returned list is used. Example: code C01 matching
                            // two organizations with tax numbers X and Y, on a row with tax number
                            // Y, binds the second; without a tax number the first is bound.
                            final List<OrgStruct> orgStructList = orgService.findByTenantIdAndOrgCode(tenantId, userOrgImportDTO.getOrgCode());
                            if(CollectionUtils.isNotEmpty(orgStructList)){
                                Optional<OrgStruct> optionalOrgStruct;
                                if(StringUtils.isNotBlank(taxNum)){
                                    optionalOrgStruct = orgStructList.stream().filter(item -> taxNum.equals(item.getTaxNum())).findFirst();
                                }else{
                                    optionalOrgStruct = orgStructList.stream().findFirst();
                                }
                                if (optionalOrgStruct.isPresent()) {
                                    OrgStruct orgStruct = optionalOrgStruct.get();
                                    // An organization of type GROUP cannot be bound, so the row
                                    // fails and nothing is bound.
                                    if(OrgType.GROUP.getValueStr().equals(orgStruct.getOrgType())){
                                        messageRows.fail(userOrgImportDTO.getRowIndex(), "不能绑定母公司");
                                        continue;
                                    }
                                    // Only the single organization id to add and isOrgOverwrite
                                    // FALSE are given to the context here.
                                    PersistenceUserContext userContext = PersistenceUserContext.of()
                                            .user(user)
                                            .tenant(tenant)
                                            .isOrgOverwrite(Boolean.FALSE)
                                            .bindingOrgIds(Stream.of(optionalOrgStruct.get().getOrgId()).collect(Collectors.toSet())).build();
                                    saveUserService.bindOrgs(userContext);
                                    messageRows.success(userOrgImportDTO.getRowIndex());
                                }else{
                                    messageRows.fail(userOrgImportDTO.getRowIndex(), "组织代码和公司税号不一致或不存在");
                                }
                            }else{
                                messageRows.fail(userOrgImportDTO.getRowIndex(), "组织code未找到！");
                            }
                        }else{
                            // With a tax number alone, every organization company returned for
                            // that tax number and tenant is bound in a single bindOrgs call; for
                            // example, two companies under one tax number bind both their
                            // organizations to the user.
                            OrgCompanyNoModel.Request.Query query = new OrgCompanyNoModel.Request.Query();
                            query.setTaxNum(taxNum);
                            query.setTenantId(tenantId);
                            List<OrgCompanyDTO> orgCompanyDTOList = orgService.findOrgCompanyByTaxNum(query);
                            if(CollectionUtils.isNotEmpty(orgCompanyDTOList)){
                                Set<Long> bindingOrgIds = orgCompanyDTOList.stream().map(OrgCompanyDTO::getOrgId).collect(Collectors.toSet());
                                if(bindingOrgIds.isEmpty()){
                                    messageRows.fail(userOrgImportDTO.getRowIndex(), "公司税号未找到！");
                                }else{
                                    PersistenceUserContext userContext = PersistenceUserContext.of()
                                            .user(user)
                                            .tenant(tenant)
                                            .bindingOrgIds(bindingOrgIds)
                                            .isOrgOverwrite(Boolean.FALSE)
                                            .build();
                                    saveUserService.bindOrgs(userContext);
                                    messageRows.success(userOrgImportDTO.getRowIndex());
                                }
                            }else{
                                messageRows.fail(userOrgImportDTO.getRowIndex(), "公司税号未找到！");
                            }
                        }
                    }catch(Exception e){
                        log.error("绑定组织异常",e);
                        messageRows.fail(userOrgImportDTO.getRowIndex(), e.getMessage());
                    }

                }
            } else if ("解绑".equalsIgnoreCase(userOrgImportDTO.getAction())) {
                boolean hasUnbound = false;
                // Same check as for binding; only this row fails.
                if(StringUtils.isBlank(orgCode)&&StringUtils.isBlank(taxNum)){
                    messageRows.fail(userOrgImportDTO.getRowIndex(), "组织代码和公司税号不能同时为空");
                    context.messageRow(messageRows.getSheetName(), messageRows);
                    continue;
                }
                // Scans the user's current organizations and unbinds only the first match: when
                // both code and tax number are given, both must match ignoring case; when only one
                // is given, only that one is compared. The id is passed as unbindingOrgIds with
                // isOrgOverwrite TRUE and strict FALSE, unlike the binding calls above. With no
                // current organizations or no match, the row fails as not bound.
                if(CollectionUtils.isNotEmpty(user.getCurrentOrgs())){
                    for (OrgStruct orgStruct : user.getCurrentOrgs()) {
                        if(StringUtils.isNotBlank(orgCode)){
                            if(StringUtils.isNotBlank(taxNum)){
                                if (orgCode.equalsIgnoreCase(orgStruct.getOrgCode())&&taxNum.equalsIgnoreCase(orgStruct.getTaxNum())) {
                                    Set<Long> unbindingOrgIds =  Stream.of(orgStruct.getOrgId()).collect(Collectors.toSet());
                                    PersistenceUserContext userContext = PersistenceUserContext.of()
                                            .user(user)
                                            .tenant(tenant)
                                            .unbindingOrgIds(unbindingOrgIds)
                                            .isOrgOverwrite(Boolean.TRUE)
                                            .strict(Boolean.FALSE)
                                            .build();
                                    saveUserService.bindOrgs(userContext);
                                    hasUnbound = true;
                                    messageRows.success(userOrgImportDTO.getRowIndex());
                                    break;
                                }
                            }else{
                                if (orgCode.equalsIgnoreCase(orgStruct.getOrgCode())) {
                                    Set<Long> unbindingOrgIds =  Stream.of(orgStruct.getOrgId()).collect(Collectors.toSet());
                                    PersistenceUserContext userContext = PersistenceUserContext.of()
                                            .user(user)
                                            .tenant(tenant)
                                            .unbindingOrgIds(unbindingOrgIds)
                                            .isOrgOverwrite(Boolean.TRUE)
                                            .strict(Boolean.FALSE)
                                            .build();
                                    saveUserService.bindOrgs(userContext);
                                    hasUnbound = true;
                                    messageRows.success(userOrgImportDTO.getRowIndex());
                                    break;
                                }
                            }
                        }else{
                            // Here orgCode is blank, so taxNum cannot be blank because of the
                            // check above.
                            if (taxNum.equalsIgnoreCase(orgStruct.getTaxNum())) {
                                Set<Long> unbindingOrgIds =  Stream.of(orgStruct.getOrgId()).collect(Collectors.toSet());
                                PersistenceUserContext userContext = PersistenceUserContext.of()
                                        .user(user)
                                        .tenant(tenant)
                                        .unbindingOrgIds(unbindingOrgIds)
                                        .isOrgOverwrite(Boolean.TRUE)
                                        .strict(Boolean.FALSE)
                                        .build();
                                saveUserService.bindOrgs(userContext);
                                hasUnbound = true;
                                messageRows.success(userOrgImportDTO.getRowIndex());
                                break;
                            }
                        }
                    }
                }
                if (!hasUnbound) {
                    messageRows.fail(userOrgImportDTO.getRowIndex(), "该组织未绑定");
                }
            }
        }
    }


    /**
     * Unlike the other routines, rows are grouped by username before chunking, so all rows for one
     * user land in the same chunk and that user's tag is read, changed and written once. The
     * chunks therefore hold map entries rather than rows, and tagName travels with the call to
     * select the column read in saveUserTag.
     */
    public void saveUserTagData(MessageRow messageRows, Context context, final List<UserTagImportDTO> list,String tagName) {
        final Long tenantId = context.getFileDTO().getTenantId();
        final Tenant tenant = tenantService.findById(tenantId);
        log.info("import-tag-data:{},{}",tenant.getTenantCode(),tagName);
        for(UserTagImportDTO tag : list){
            // Rows that failed validation are reported here and are left out of the grouping
            // below.
            if (!tag.getValidatedStatus()) {
                messageRows.fail(tag.getRowIndex(), tag.getValidatedMessage());
            }
        }
        log.info("user-tag-size:{}", list.size());
        // Valid rows with an empty username are left out of the grouping and get no result in
        // messageRows. Example: rows 3 and 5 for user a and row 4 for user b give two entries,
        // a→[3,5] and b→[4].
        final Map<String, List<UserTagImportDTO>> tagMap = list.stream().filter(e -> e.getValidatedStatus() && StringUtils.isNotEmpty(e.getUsername())).collect(Collectors.groupingBy(UserTagImportDTO::getUsername));
        final List<Map.Entry<String, List<UserTagImportDTO>>> dataList =  new ArrayList<>(tagMap.entrySet());
        try {
            // Chunking counts users, not rows: with 8 users and a core pool of 4, each chunk holds
            // 2 users.
            asyncBatchOperation(data -> saveUserTag(data, messageRows, tenant, tenantId,tagName), dataList).get();
        } catch (InterruptedException | ExecutionException e){
            log.error("save user-tag error:{}",e.getMessage());
            throw new IllegalArgumentException("导入用户标签失败，当前服务器繁忙，请稍后重试");
        }
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * For each user entry, finds the user and starts from the stored value of the UserTag with
     * this tag name, split on commas. It adds the values of bind rows ("绑定"), then removes those
     * of unbind rows ("解绑"), and writes the result back as one comma-joined string, or deletes the
     * tag when nothing is left. All of the user's bind and unbind rows share one outcome: success
     * when the write succeeds, failure with the exception message otherwise.
     */
    private void saveUserTag(List<Map.Entry<String, List<UserTagImportDTO>>> list, MessageRow messageRows, Tenant tenant, Long tenantId,String tagName) {
        // The entries come from one map, so no user appears twice, and the HashSet gives no fixed
        // processing order.
        final Set<Map.Entry<String, List<UserTagImportDTO>>> set =  new HashSet<>(list);
        for (Map.Entry<String, List<UserTagImportDTO>> tagList : set) {
            final String username = tagList.getKey();
            // Same two-step username lookup as the other sheets; when the user is missing, every
            // row of that user fails.
            final String tenantUsername = userService.getDomainAccountName(username,tenant.getTenantCode());
            Optional<User> userOptional = userService.findByTenantIdAndUsername(tenantId, tenantUsername);
            if(!userOptional.isPresent()){
                userOptional = userService.findByTenantIdAndUsername(tenantId, username);
                if(!userOptional.isPresent()){
                    log.warn("用户不存在tenantId:{},username:{}", tenantId, username);
                    tagList.getValue().forEach(e -> messageRows.fail(e.getRowIndex(), "该用户不存在"));
                    continue;

                }
            }
            final User user = userOptional.get();
            // If several of the user's tags carry this name, the last one in the list is used,
            // because the loop keeps overwriting without a break; with none, the starting set is
            // empty and a new UserTag is built below.
            String currentTagVal = "";
            UserTag currentUserTag = null;
            final List<UserTag> userTagsList = user.getUserTags();
            if(CollectionUtils.isNotEmpty(userTagsList)){
                for(UserTag userTag : userTagsList){
                    if(tagName.equalsIgnoreCase(userTag.getTagName())){
                        currentTagVal = userTag.getTagValue();
                        currentUserTag = userTag;
                    }
                }
            }
            // Rows with a null action are dropped, and only the two bind and unbind actions are
            // read, so rows with any other action get no result. A user without bind rows has a
            // null bindList, which the CollectionUtils checks below treat as empty.
            final Map<String, List<UserTagImportDTO>> tagMapByAction = tagList.getValue().stream().filter(e -> e.getAction() != null).collect(Collectors.groupingBy(UserTagImportDTO::getAction));
            final List<UserTagImportDTO> bindList = tagMapByAction.get("绑定");
            final List<UserTagImportDTO> unbindList = tagMapByAction.get("解绑");

            // Example: a stored value "A,B" gives {A, B}; binding C and then unbinding A yields
            // {B, C}. Binds are applied before unbinds, so a value both bound and unbound for the
            // same user in one import ends up removed.
            final Set<String> tagSet = Arrays.stream(currentTagVal.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            if("invoiceType".equalsIgnoreCase(tagName)){
                if(CollectionUtils.isNotEmpty(bindList)){
                    // Each bind cell is trimmed as a whole and split on commas, and each piece
                    // must appear in invoiceTypes exactly, spaces included; known pieces are added
                    // to tagSet even when a sibling piece is unknown. An unknown piece fails its
                    // row with the list of unknown values, and through tagSuccess the continue
                    // below skips the unbind step and the write for this user, so the user's other
                    // rows get no result.
                    boolean tagSuccess = true;
                    for(UserTagImportDTO tag : bindList){
                        final List<String> errorInvoiceTypes = new ArrayList<>();
                        if(StringUtils.isNotEmpty(tag.getInvoiceType())){
                            final Set<String> invoiceTags = Arrays.stream(tag.getInvoiceType().trim().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                            for(String invoiceTag : invoiceTags){
                                if(!invoiceTypes.contains(invoiceTag)){
                                    errorInvoiceTypes.add(invoiceTag);
                                    tagSuccess = false;
                                }else{
                                    tagSet.add(invoiceTag);
                                }
                            }
                        }
                        if(CollectionUtils.isNotEmpty(errorInvoiceTypes)){
                            messageRows.fail(tag.getRowIndex(), " 不存在的发票类型："+ String.join(",",errorInvoiceTypes));
                        }
                    }
                    if(!tagSuccess){
                        continue;
                    }
                }
                // Unbinding repeats the same check; an unknown value fails its row and skips the
                // write for this user, although known values were already removed from tagSet.
                if(CollectionUtils.isNotEmpty(unbindList)){
                    boolean tagSuccess = true;
                    for(UserTagImportDTO tag : unbindList) {
                        final List<String> errorInvoiceTypes = new ArrayList<>();
                        if(StringUtils.isNotEmpty(tag.getInvoiceType())){
                            final Set<String> invoiceTags = Arrays.stream(tag.getInvoiceType().trim().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                            for(String invoiceTag : invoiceTags){
                                if(!invoiceTypes.contains(invoiceTag)){
                                    errorInvoiceTypes.add(invoiceTag);
                                    tagSuccess = false;
                                }else{
                                    tagSet.remove(invoiceTag);
                                }
                            }
                        }
                        if(CollectionUtils.isNotEmpty(errorInvoiceTypes)){
                            messageRows.fail(tag.getRowIndex(), " 不存在的发票类型："+ String.join(",",errorInvoiceTypes));
                        }
                    }
                    if(!tagSuccess){
                        continue;
                    }
                }
            }else if("printingEquipment".equalsIgnoreCase(tagName)){
                // Printing equipment values are trimmed and de-duplicated before being added;
                // empty cells are skipped.
                if(CollectionUtils.isNotEmpty(bindList)){
                    tagSet.addAll(bindList.stream().filter(e -> StringUtils.isNotEmpty(e.getPrintingEquipment())).map(e -> e.getPrintingEquipment().trim()).distinct().collect(Collectors.toList()));
                }
                if(CollectionUtils.isNotEmpty(unbindList)){
                    for(UserTagImportDTO userTagImportDTO : unbindList){
                        // Only null is skipped on unbind; the trimmed value is removed if present,
                        // and removing a value that is not in the set changes nothing, yet the row
                        // is still reported as a success.
                        if(userTagImportDTO.getPrintingEquipment()!=null){
                            tagSet.remove(userTagImportDTO.getPrintingEquipment().trim());
                        }
                    }
                }
            }else if("ticketOpeningTerminal".equalsIgnoreCase(tagName)){
                // Same handling as printing equipment, reading the terminal column instead.
                if(CollectionUtils.isNotEmpty(bindList)){
                    tagSet.addAll(bindList.stream().filter(e -> StringUtils.isNotEmpty(e.getTicketOpeningTerminal())).map(e -> e.getTicketOpeningTerminal().trim()).distinct().collect(Collectors.toList()));
                }
                if(CollectionUtils.isNotEmpty(unbindList)){
                    for(UserTagImportDTO userTagImportDTO : unbindList){
                        if(userTagImportDTO.getTicketOpeningTerminal()!=null){
                            tagSet.remove(userTagImportDTO.getTicketOpeningTerminal().trim());
                        }
                    }
                }
            }

            // A new tag is built only in memory, with name and user id; having no id, it goes to
            // saveUserTag even when the joined value is blank.
            if(currentUserTag==null){
                currentUserTag = new UserTag();
                currentUserTag.setTagName(tagName);
                currentUserTag.setUserId(user.getId());
            }
            // tagSet is a HashSet, so the order of the joined values is not fixed between imports.
            currentUserTag.setTagValue(tagSet.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining(",")));
            try {
                // A blank result deletes an existing tag by id instead of saving an empty value.
                if(StringUtils.isBlank(currentUserTag.getTagValue()) && currentUserTag.getId()!=null) {
                    userService.deleteUserTagById(currentUserTag.getId());
                } else {
                    // One leading comma is stripped before saving; values split from stored or
                    // invoice text never contain commas, but a trimmed equipment or terminal cell
                    // can begin with one.
                    if(currentUserTag.getTagValue().startsWith(",")){
                        currentUserTag.setTagValue(currentUserTag.getTagValue().replaceFirst(",",""));
                    }
                    userService.saveUserTag(currentUserTag);
                }
                // Every bind and unbind row of the user is marked as a success once the save or
                // delete returns.
                if(CollectionUtils.isNotEmpty(bindList)) {
                    for(UserTagImportDTO tag : bindList) {
                        log.info("sheetName{},bindListSize:{}",tagName,bindList.size());
                        messageRows.success(tag.getRowIndex());
                    }
                }
                if(CollectionUtils.isNotEmpty(unbindList)) {
                    for(UserTagImportDTO tag : unbindList)
                        messageRows.success(tag.getRowIndex());
                }
            } catch(Exception e) {
                // A failed write or delete fails every bind and unbind row of this user with the
                // same message; the other users in the chunk still go on.
                log.error("更新usertag失败", e);
                if(CollectionUtils.isNotEmpty(bindList)) {
                    for(UserTagImportDTO tag : bindList)
                        messageRows.fail(tag.getRowIndex(), "更新失败：" + e.getMessage());
                }
                if(CollectionUtils.isNotEmpty(unbindList)) {
                    for(UserTagImportDTO tag : unbindList)
                        messageRows.fail(tag.getRowIndex(), "更新失败：" + e.getMessage());
                }
            }
        }
    }



    /**
     * Same chunked, blocking flow as saveUserData, running saveUserRole on each chunk and
     * rethrowing with a role-specific message.
     */
    public void saveUserRoleData(MessageRow messageRows, Context context, final List<UserRoleImportDTO> list) {
        final Long tenantId = context.getFileDTO().getTenantId();
        final Tenant tenant = tenantService.findById(tenantId);
        try{
            asyncBatchOperation(data -> saveUserRole(data, messageRows, tenant, tenantId), list).get();
        }catch(InterruptedException | ExecutionException e){
            log.error("save user-role error:{}",e.getMessage());
            throw new IllegalArgumentException("导入用户角色失败，当前服务器繁忙，请稍后重试");
        }
        context.messageRow(messageRows.getSheetName(), messageRows);
    }

    /**
     * Resolves the user with the same two-step lookup as the organization sheet, then binds or
     * unbinds one role per row by role code, comparing codes ignoring case; rows with another
     * action get no result.
     */
    private void saveUserRole(final List<UserRoleImportDTO> list, MessageRow messageRows, Tenant tenant, Long tenantId) {
        for (UserRoleImportDTO userRoleImportDTO : list) {
            log.info("user role:{}", userRoleImportDTO);
            if (!userRoleImportDTO.getValidatedStatus()) {
                messageRows.fail(userRoleImportDTO.getRowIndex(), userRoleImportDTO.getValidatedMessage());
                continue;
            }

            String username = userRoleImportDTO.getUsername();
            final String tenantUsername = userService.getDomainAccountName(username,tenant.getTenantCode());
            Optional<User> userOptional = userService.findByTenantIdAndUsername(tenantId, tenantUsername);
            if(!userOptional.isPresent()){
                userOptional = userService.findByTenantIdAndUsername(tenantId, username);
                if(!userOptional.isPresent()){
                    messageRows.fail(userRoleImportDTO.getRowIndex(), "该用户不存在");
                    continue;
                }
            }
            final User user = userOptional.get();

            if ("绑定".equalsIgnoreCase(userRoleImportDTO.getAction())) {
                boolean hasBound = false;
                // The user's roles are fetched from roleService for each row rather than read from
                // the user entity.
                final List<Role> userRoles = roleService.listByUserId(user.getId());
                if(CollectionUtils.isNotEmpty(userRoles)){
                    for (Role role : userRoles) {
                        if (role.getCode().equalsIgnoreCase(userRoleImportDTO.getRoleCode())) {
                            messageRows.fail(userRoleImportDTO.getRowIndex(), "该角色已经绑定");
                            hasBound = true;
                            break;
                        }
                    }
                }
                if (!hasBound) {
                    try {
                        // The role is looked up in the tenant first. If it is missing and
                        // preRoleService reports a preset role for the code, the id is taken from
                        // the roles under PreRoleService.PRE_TENANT_ID.
                        Long roleId = roleService.findIdByTenantIdAndCode(tenantId, userRoleImportDTO.getRoleCode());
                        if(roleId==null){
                            if(preRoleService.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tenantId,userRoleImportDTO.getRoleCode())){
                                roleId = roleService.findIdByTenantIdAndCode(PreRoleService.PRE_TENANT_ID, userRoleImportDTO.getRoleCode());
                            }
                        }
                        // Binding passes the single role id with isOverwrite FALSE and strict
                        // FALSE.
                        if(roleId!=null){
                            final Set<Long> bindingRoleIds =  Stream.of(roleId).collect(Collectors.toSet());
                            final PersistenceUserContext userContext = PersistenceUserContext.of()
                                    .user(user)
                                    .tenant(tenant)
                                    .bindingRoleIds(bindingRoleIds)
                                    .isOverwrite(Boolean.FALSE)
                                    .strict(Boolean.FALSE)
                                    .build();
                            saveUserService.bindRoles(userContext);
                            messageRows.success(userRoleImportDTO.getRowIndex());
                        }else{
                            messageRows.fail(userRoleImportDTO.getRowIndex(), "角色code不存在");
                        }
                    }catch(Exception e){
                        log.error("role bind error",e);
                        messageRows.fail(userRoleImportDTO.getRowIndex(), e.getMessage());
                    }

                }
            } else if ("解绑".equalsIgnoreCase(userRoleImportDTO.getAction())) {
                boolean isUnBind = false;

                // Unbinding removes only the first role whose code matches, passing its id as
                // unbindingRoleIds to bindRoles; no roles or no match fails the row as not bound.
                final List<Role> userRoles = roleService.listByUserId(user.getId());
                if(CollectionUtils.isNotEmpty(userRoles)){
                    for (Role role : userRoles) {
                        if (role.getCode().equalsIgnoreCase(userRoleImportDTO.getRoleCode())) {
                            final Set<Long> unbindingRoleIds = Stream.of(role.getId()).collect(Collectors.toSet());
                            final PersistenceUserContext userContext = PersistenceUserContext.of()
                                    .user(user)
                                    .tenant(tenant)
                                    .unbindingRoleIds(unbindingRoleIds)
                                    .isOverwrite(Boolean.FALSE)
                                    .strict(Boolean.FALSE)
                                    .build();
                            saveUserService.bindRoles(userContext);
                            isUnBind = true;
                            messageRows.success(userRoleImportDTO.getRowIndex());
                            break;
                        }
                    }
                }
                if (!isUnBind) {
                    messageRows.fail(userRoleImportDTO.getRowIndex(), "该角色code未绑定");
                }
            }
        }
    }

    /**
     * Returns the static map itself, not a copy, so any change a caller makes also changes the
     * header counts importExcel uses.
     */
    @Override
    public HashMap<String, Integer> getSheetHeaderNumber() {
        return SHEET_HEADER_NUMBER;
    }

    /**
     * Splits dataList into consecutive chunks and runs the consumer on each chunk as a separate
     * task on the excelThreadPoolExecutor bean, which is fetched from the Spring context on every
     * call. The returned future completes when all tasks have ended and completes exceptionally if
     * any task threw; callers wait on it with get(). The consumer runs on pool threads, so
     * thread-local state of the calling thread is not visible inside it.
     */
    private <T> CompletableFuture<Void> asyncBatchOperation(Consumer<List<T>> consumer, List<T> dataList) {
        final ThreadPoolExecutor threadPoolExecutor = SpringContextUtil.getBean("excelThreadPoolExecutor", ThreadPoolExecutor.class);
        // Chunk size is the integer quotient of list size and core pool size when the list is
        // larger than the pool, otherwise 1. Example: 10 rows with 4 core threads give size 2 and
        // five chunks; 9 rows give size 2 and five chunks, the last holding one row; 4 rows give
        // size 1 and four chunks. The number of chunks can therefore exceed the core pool size.
        int partitionSize = dataList.size() > threadPoolExecutor.getCorePoolSize() ? (dataList.size() / threadPoolExecutor.getCorePoolSize()) : 1;
        // ListUtils.partition returns consecutive sublists of the given size, with the last one
        // possibly shorter; an empty list gives no chunks, and allOf over no futures is already
        // complete.
        final List<List<T>> partitionList = ListUtils.partition(dataList, partitionSize);
        final List<CompletableFuture<Void>> futureList = new ArrayList<>();
        partitionList.forEach(data -> futureList.add(CompletableFuture.runAsync(() -> consumer.accept(data), threadPoolExecutor)));
        return CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0]));
    }

    /**
     * 处理用户账号信息更新
     * @param account 需要更新的账号entity
     * @param importDTO 导入请求参数
     * @param tenantCode 租户code
     */
    private void handleUserAccountUpdate(Account account, UserImportDTO importDTO, String tenantCode){
        // Each identifier is copied only into a blank account field, so an account's existing
        // email, phone or username is never replaced by the import; the username is stored in the
        // tenant-scoped domain form, as elsewhere in this class.
        if(StringUtils.isNotBlank(importDTO.getEmail()) && StringUtils.isBlank(account.getEmail())){
            account.setEmail(importDTO.getEmail());
        }
        if(StringUtils.isNotBlank(importDTO.getTelPhone()) && StringUtils.isBlank(account.getTelPhone())){
            account.setTelPhone(importDTO.getTelPhone());
        }
        if(StringUtils.isNotBlank(importDTO.getUsername()) && StringUtils.isBlank(account.getUsername())){
            final String tenantUsername =  userService.getDomainAccountName(importDTO.getUsername(),tenantCode);
            account.setUsername(tenantUsername);
        }
    }
}
