/*
 * Imports users and their links to organisations, roles and tags from a multi-sheet Excel
 * workbook, sending each sheet by its name to a typed row reader and a save routine. Each save
 * routine resolves the tenant from the context, splits its rows into partitions with
 * asyncBatchOperation, runs them on the import/export thread pool and blocks until all finish,
 * then files the sheet's MessageRow into the context. Per row, the workers find the user, apply
 * the row's action and record success or failure against the row index in one MessageRow that all
 * partitions of that sheet share. Tag sheets are merged per user into one comma-separated tag
 * value.
 */
package com.calnelor.business.tenant.service;

import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.google.common.collect.Lists;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.bo.org.OrgCompanyQueryBo;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.enums.SourceTypeEnum;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.DataRow;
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
import com.calnelor.config.ImportExportThreadPool;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.dto.org.OrgCompanyDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;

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
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UserImportService implements ExcelReaderService {

  private static final Logger logger = LoggerFactory
      .getLogger(UserImportService.class);



  /**
   * Maps each sheet name the importer recognises to the number of header rows the reader skips
   * before data starts. It is public, static and mutable, and getSheetHeaderNumber hands out this
   * same instance.
   */
  public static final HashMap<String, Integer> SHEET_HEADER_NUMBER = new HashMap<>(6);

  /**
   * Every recognised sheet uses this header row count, so all six entries below carry the same
   * value.
   */
  private static final Integer HEADER_ROW_NUMBER = 2;

  @Autowired
  private UserService userService;

  @Autowired
  private TenantService tenantService;

  @Autowired
  private OrgService orgService;

  @Autowired
  private RoleService roleService;

  @Autowired
  private PreRoleService preRoleService;

  @Autowired
  private AccountService accountService;


  static {
    // Keys must match the sheet names tested in importExcel exactly. A sheet missing here gets a
    // null header number, while a name present here but not tested there is read by nothing.
    SHEET_HEADER_NUMBER.put("人员基本信息", HEADER_ROW_NUMBER);
    SHEET_HEADER_NUMBER.put("人员和组织关系", HEADER_ROW_NUMBER);
    SHEET_HEADER_NUMBER.put("人员和角色", HEADER_ROW_NUMBER);
    SHEET_HEADER_NUMBER.put("人员和税控设备", HEADER_ROW_NUMBER);
    SHEET_HEADER_NUMBER.put("人员和税控终端", HEADER_ROW_NUMBER);
    SHEET_HEADER_NUMBER.put("人员和发票类型", HEADER_ROW_NUMBER);
  }

  @Override
  public BusinessType getBusinessType() {
    return ExcelConfigBusinessType.USER_IMPORT;
  }

  @Override
  public Context importExcel(final Context context) {
    List<ExcelSheet> sheets = context.getExcelBook().getExcelSheets();
    for (ExcelSheet sheet : sheets) {
      // One MessageRow per sheet collects results from every batch the listener delivers for that
      // sheet, including batches handled on worker threads.
      MessageRow messageRows = new MessageRow(sheet.getSheetName());
      Integer headerNumber = SHEET_HEADER_NUMBER.get(
          sheet.getSheetName());
      if ("人员基本信息".equalsIgnoreCase(sheet.getSheetName())) {
        AnalysisEventListener<UserImportDTO> excelDataListener = null;
        excelDataListener = SimpleDataReadListener
            .listener(context, rows -> {
              // 人员数据导入
              saveUserData(messageRows, context, rows);
            });
        context.getSimpleExcelReader()
            .read(UserImportDTO.class,
                excelDataListener, sheet.getSheetName(), headerNumber);
      } else if ("人员和组织关系".equalsIgnoreCase(sheet.getSheetName())) {
        AnalysisEventListener<UserOrgImportDTO> excelDataListener = null;
        excelDataListener = SimpleDataReadListener
            .listener(context, rows -> {
              // 人员组织关系导入
              saveUserOrgData(messageRows, context, rows);
            });
        context.getSimpleExcelReader()
            .read(UserOrgImportDTO.class,
                excelDataListener, sheet.getSheetName(), headerNumber);
      } else if ("人员和角色".equalsIgnoreCase(sheet.getSheetName())) {
        AnalysisEventListener<UserRoleImportDTO> excelDataListener = null;
        excelDataListener = SimpleDataReadListener
            .listener(context, rows -> {
              // 人员角色关系导入
              saveUserRoleData(messageRows, context, rows);
            });
        context.getSimpleExcelReader()
            .read(UserRoleImportDTO.class,
                excelDataListener, sheet.getSheetName(), headerNumber);
      } else if ("人员和发票类型".equalsIgnoreCase(sheet.getSheetName())) {
        // The three tag sheets share one DTO type and one save routine. Only the tag name passed
        // in differs, and it decides which DTO column supplies the tag value.
        AnalysisEventListener<UserTagImportDTO> excelDataListener = null;
        excelDataListener = SimpleDataReadListener
            .listener(context, rows -> {
              // 人员标签关系导入
              saveUserTagData(messageRows, context, rows, "invoiceType");
            });
        context.getSimpleExcelReader()
            .read(UserTagImportDTO.class,
                excelDataListener, sheet.getSheetName(), headerNumber);
      } else if ("人员和税控设备".equalsIgnoreCase(sheet.getSheetName())) {
        AnalysisEventListener<UserTagImportDTO> excelDataListener = null;
        excelDataListener = SimpleDataReadListener
            .listener(context, rows -> {
              // 人员标签关系导入
              saveUserTagData(messageRows, context, rows, "printingEquipment");
            });
        context.getSimpleExcelReader()
            .read(UserTagImportDTO.class,
                excelDataListener, sheet.getSheetName(), headerNumber);
      } else if ("人员和税控终端".equalsIgnoreCase(sheet.getSheetName())) {
        AnalysisEventListener<UserTagImportDTO> excelDataListener = null;
        excelDataListener = SimpleDataReadListener
            .listener(context, rows -> {
              // 人员标签关系导入
              saveUserTagData(messageRows, context, rows, "ticketOpeningTerminal");
            });
        context.getSimpleExcelReader()
            .read(UserTagImportDTO.class,
                excelDataListener, sheet.getSheetName(), headerNumber);
      }
    }
    return context;
  }


  /**
   * 用户
   */
  public void saveUserData(MessageRow messageRows, Context context, List<UserImportDTO> list) {
    Long tenantId = context.getFileDTO().getTenantId();
    Tenant tenant = tenantService.findById(tenantId);
    logger.info("user-data-size:{}", list.size());

    try {
      this.asyncBatchOperation(data -> saveUser(data, messageRows, tenant, tenantId, context), list)
          .get();
    } catch (InterruptedException | ExecutionException e) {
      logger.error("save user error:{}", e.getMessage());
      throw new IllegalArgumentException("导入用户失败，当前服务器繁忙，请稍后重试");
    }
    // Storing the messages only after get() returns means the context sees all rows of this batch,
    // not a partial set.
    context.messageRow(messageRows.getSheetName(), messageRows);

  }

  private void saveUser(List<UserImportDTO> list, MessageRow messageRows, Tenant tenant,
      Long tenantId, Context context) {
    logger.info("batch-user-data-size:{}", list.size());
    for (UserImportDTO userImportDTO : list) {
      // 日志中不输出密码
      logger.info("user excel info:{}", JSONObject.toJSONString(userImportDTO,
          (PropertyFilter) (object, name, value) -> !"password".equals(name)));
      if (!userImportDTO.getValidatedStatus()) {
        messageRows.fail(userImportDTO.getRowIndex(),
            userImportDTO.getValidatedMessage());
        continue;
      }
      // At least one of the three login identifiers must be present. Blank-but-non-empty strings
      // such as a single space still pass this check.
      if (StringUtils.isEmpty(userImportDTO.getEmail())
          && StringUtils.isEmpty(userImportDTO.getTelPhone())
          && StringUtils.isEmpty(userImportDTO.getUsername())) {
        messageRows.fail(userImportDTO.getRowIndex(),
            "账号不能为空");
        continue;
      }
      String username = getAccountName(userImportDTO);
      username = userService.getDomainAccountName(username, tenant.getTenantCode());
      User user = null;
      // The query carries every identifier the row provides. The username is domain-qualified with
      // the tenant code so it matches how usernames are stored for accounts.
      AccountModel.Request.Login query = new AccountModel.Request.Login();
      if (StringUtils.isNotBlank(userImportDTO.getTelPhone())) {
        query.setTelPhone(userImportDTO.getTelPhone());
      }
      if (StringUtils.isNotBlank(userImportDTO.getEmail())) {
        query.setEmail(userImportDTO.getEmail());
      }
      if (StringUtils.isNotBlank(userImportDTO.getUsername())) {
        query.setUsername(userService.getDomainAccountName(userImportDTO.getUsername(),
            tenant.getTenantCode()));
      }

      Account account = null;
      List<Account> accountList = accountService.findAllByQuery(query);
      // Zero matching accounts leaves account and user null, so only the create branch can succeed
      // for that row. Exactly one match is reused and has its blank login fields filled from the
      // row. More than one match is rejected as a conflict.
      if (!CollectionUtils.isEmpty(accountList)) {
        if (accountList.size() == 1) {
          account = accountList.get(0);
          this.handleUserAccountUpdate(account, userImportDTO, tenant.getTenantCode());
        } else {
          messageRows.fail(userImportDTO.getRowIndex(),"平台已存在多个对应账号，导入冲突");
          context.messageRow(messageRows.getSheetName(), messageRows);
          continue;
        }
      }
      if (account != null) {
        // The lookup ignores user status, so a disabled user in this tenant still counts as
        // existing. It blocks creation and allows update.
        user = userService.findUserByTenantIdAndAccountIdWithoutStatus(tenantId, account.getAccountId());
      }

      if ("新建".equalsIgnoreCase(userImportDTO.getAction())) {
        // Creation fails when the found account already has a user in this tenant. An account that
        // exists but has no user here is passed on to saveUserPure to be linked instead of
        // recreated.
        if (user != null) {
          messageRows.fail(userImportDTO.getRowIndex(),
              "用户已经存在");
          continue;
        }

        if (StringUtils.isEmpty(userImportDTO.getPassword())) {
          messageRows.fail(userImportDTO.getRowIndex(),
              "密码不能为空");
          continue;
        }
        // Only a null source type gets the internal default. An empty string skips the default and
        // is then left unmapped by the isNotBlank check further down.
        if (Objects.isNull(userImportDTO.getSourceType())) {
          userImportDTO.setSourceType(SourceTypeEnum.INTERNAL.getSourceTypeDesc());
        }
        UserModel.Request.Create userModel = new UserModel.Request.Create();
        userModel.setType(AccountType.OTHER);
        // Properties are copied before the explicit setters below, so the sex, source type,
        // tenant, address and account values set afterwards override whatever the copy put there.
        BeanUtils.copyProperties(userImportDTO, userModel);

        AccountModel.Request.Create accountModel = new AccountModel.Request.Create();
        accountModel.setTelPhone(userImportDTO.getTelPhone());
        accountModel.setEmail(userImportDTO.getEmail());
        accountModel.setUsername(userImportDTO.getUsername());
        if (StringUtils.isNotBlank(userImportDTO.getUsername())) {
          String tenantUserName = userService
              .getDomainAccountName(userImportDTO.getUsername(), tenant.getTenantCode());
          accountModel.setUsername(tenantUserName);
        }
        if (userImportDTO.getChangePasswordFlag() != null) {
          accountModel.setChangePasswordFlag(userImportDTO.getChangePasswordFlag() > 0);
        }
        accountModel.setType(AccountType.OTHER);
        // The password was already required non-empty above, so on this path an imported create
        // always uses the sheet's password and never a random one.
        if (!StringUtils.isEmpty(userImportDTO.getPassword())) {
          accountModel.setPassword(userImportDTO.getPassword());
          accountModel.setRandomPassword(false);
        }
        // Either email or phone upgrades both the user and the account from OTHER to PHONE_EMAIL.
        // A row with only a username stays OTHER.
        if (!StringUtils.isEmpty(accountModel.getEmail())
            || !StringUtils.isEmpty(accountModel.getTelPhone())) {
          userModel.setType(AccountType.PHONE_EMAIL);
          accountModel.setType(AccountType.PHONE_EMAIL);
        }
        if (StringUtils.isNotBlank(userImportDTO.getUserSex())) {
          // Any text containing 男 maps to 0, and every other non-blank text maps to 1. For
          // example, 男性 gives 0 and 女 gives 1.
          if (userImportDTO.getUserSex().contains("男")) {
            userModel.setUserSex(0);
          } else {
            userModel.setUserSex(1);
          }
        }
        if (StringUtils.isNotBlank(userImportDTO.getSourceType())) {
          // A value containing the internal description maps to the internal source type code, and
          // anything else maps to external. After the default above, a missing value therefore
          // ends up internal.
          if (userImportDTO.getSourceType().contains(SourceTypeEnum.INTERNAL.getSourceTypeDesc())) {
            userModel.setSourceType(SourceTypeEnum.INTERNAL.getSourceType());
          } else {
            userModel.setSourceType(SourceTypeEnum.EXTERNAL.getSourceType());
          }
        }

        userModel.setTenantId(tenantId);
        userModel.setContactAddr(userImportDTO.getContactAddr());
        userModel.setAccount(accountModel);
        // A failure while saving one row is recorded against that row and does not stop the rest
        // of the partition.
        try {
          userService.saveUserPure(tenant, userModel, accountModel, account);
          messageRows.success(userImportDTO.getRowIndex());
        } catch (Exception e) {
          logger.error("修改异常", e);
          messageRows.fail(userImportDTO.getRowIndex(), e.getMessage());
        }
      } else if ("修改".equalsIgnoreCase(userImportDTO.getAction())) {
        // Only non-empty cells overwrite user fields, so leaving a cell empty keeps the stored
        // value. Status and the change-password flag are the exceptions: they are always
        // rewritten.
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
          // Status is treated as a flag. For example, 1 sets status and activeStatus to 1, while
          // 0, a negative value or an empty cell sets both to 0 and so disables the user.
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
          // The account is non-null here because the user was found through it. A missing or
          // non-positive flag in the sheet resets the account's change-password flag to false.
          if (userImportDTO.getChangePasswordFlag() != null
              && userImportDTO.getChangePasswordFlag() > 0) {
            account.setChangePasswordFlag(true);
          } else {
            account.setChangePasswordFlag(false);
          }
          if (userImportDTO.getExpiredDate() != null) {
            user.setExpiredDate(userImportDTO.getExpiredDate());
          }

          try {
            userService.updateUserPure(user, account);
            messageRows.success(userImportDTO.getRowIndex());
          } catch (Exception e) {
            logger.error("修改异常", e);
            messageRows.fail(userImportDTO.getRowIndex(), e.getMessage());
          }

        } else {
          messageRows.fail(userImportDTO.getRowIndex(),
              "该用户不存在");
        }
      }
    }

  }

  /**
   * 用户组织关联
   */
  public void saveUserOrgData(MessageRow messageRows, Context context, List<UserOrgImportDTO> list) {
    Long tenantId = context.getFileDTO().getTenantId();
    Tenant tenant = tenantService.findById(tenantId);

    try {
      this.asyncBatchOperation(data -> saveUserOrg(data, messageRows, tenant, tenantId, context),
          list).get();
    } catch (InterruptedException | ExecutionException e) {
      logger.error("save user-org error:{}", e.getMessage());
      throw new IllegalArgumentException("导入用户关联组织失败，当前服务器繁忙，请稍后重试");
    }

    context.messageRow(messageRows.getSheetName(), messageRows);
  }

  private void saveUserOrg(List<UserOrgImportDTO> list, MessageRow messageRows, Tenant tenant,
      Long tenantId, Context context) {
    for (UserOrgImportDTO orgImportDTO : list) {
      logger.info("user org:{}", JSONObject.toJSONString(orgImportDTO));
      if (!orgImportDTO.getValidatedStatus()) {
        messageRows.fail(orgImportDTO.getRowIndex(),
            orgImportDTO.getValidatedMessage());
        continue;
      }
      String username = orgImportDTO.getUsername();
      String tenantUsername = userService
          .getDomainAccountName(username, tenant.getTenantCode());
      Optional<User> userOptional = userService
          .findByTenantIdAndUsername(tenantId, tenantUsername);
      User user = null;
      if (!userOptional.isPresent()) {
        userOptional = userService.findByTenantIdAndUsername(tenantId, username);
        if (!userOptional.isPresent()) {
          messageRows.fail(orgImportDTO.getRowIndex(),
              "该用户不存在");
          continue;
        }
      }
      user = userOptional.get();
      // The reload requests the currentOrgs extra info, which the unbind branch iterates. The
      // plain lookup result may not carry it.
      user = userService.findById(user.getId(), BinaryUtils.toBinary(ExtraInfo.currentOrgs));
      String orgCode = orgImportDTO.getOrgCode();
      String taxNum = orgImportDTO.getTaxNum();

      if ("绑定".equalsIgnoreCase(orgImportDTO.getAction())) {
        boolean isBind = false;
        // The duplicate check compares only organisation codes, ignoring case. When a row gives
        // only a tax number its code is null, equalsIgnoreCase(null) is false, and no existing
        // binding is detected here.
        if (!CollectionUtils.isEmpty(user.getOrgs())) {
          for (OrgStruct org : user.getOrgs()) {
            if (org.getOrgCode().equalsIgnoreCase(orgImportDTO.getOrgCode())) {
              messageRows.fail(orgImportDTO.getRowIndex(),
                  "该组织已经绑定");
              isBind = true;
              break;
            }
          }
        }
        if (!isBind) {
          // code与taxNum不能同时为空
          try {
            // The code path takes precedence. When a code is given, the tax number only narrows
            // the code's matches, and when no code is given, the tax number is looked up on its
            // own through the company query.
            if (!StringUtils.isBlank(orgCode) || !StringUtils.isBlank(taxNum)) {
              if (StringUtils.isNotBlank(orgCode)) {
                List<OrgStruct> orgStructList = orgService
                    .findByTenantIdAndOrgCode(tenantId, orgImportDTO.getOrgCode());
                if (!CollectionUtils.isEmpty(orgStructList)) {
                  Optional<OrgStruct> optionalOrgStruct;
                  if (StringUtils.isNotBlank(taxNum)) {
                    // With a tax number, the organisation must match both code and tax number
                    // exactly. Without one, the first organisation with that code is used, in
                    // whatever order the service returns them.
                    optionalOrgStruct = orgStructList.stream()
                            .filter(item -> taxNum.equals(item.getTaxNum())).findFirst();
                  } else {
                    optionalOrgStruct = orgStructList.stream().findFirst();
                  }
                  if (optionalOrgStruct.isPresent()) {
                    OrgStruct orgStruct = optionalOrgStruct.get();
                    // Organisations of type GROUP are refused, so users can only be bound to
                    // non-group organisations through this sheet.
                    if (orgStruct.getOrgType().equals(OrgType.GROUP)) {
                      messageRows.fail(orgImportDTO.getRowIndex(),
                              "不能绑定母公司");
                    } else {
                      userService.bindOrgs(user, Lists.newArrayList(optionalOrgStruct.get().getOrgId()), null, false, false, false);
                      messageRows.success(orgImportDTO.getRowIndex());
                    }
                  } else {
                    messageRows.fail(orgImportDTO.getRowIndex(),
                      "组织代码和公司税号不一致或不存在");
                  }
                } else {
                  messageRows.fail(orgImportDTO.getRowIndex(),
                    "组织code未找到！");
                }
              } else {
                // code为空，taxNum不为空
                OrgCompanyQueryBo orgCompanyQueryBo = new OrgCompanyQueryBo();
                orgCompanyQueryBo.setTaxNum(taxNum);
                orgCompanyQueryBo.setTenantId(tenantId);
                List<OrgCompanyDTO> orgCompanyDTOList = orgService
                    .findOrgCompanyByTaxNum(orgCompanyQueryBo);

                if (!CollectionUtils.isEmpty(orgCompanyDTOList)) {
                  // When several companies share the tax number, the first one returned is bound.
                  userService.bindOrgs(user,
                      Lists
                          .newArrayList(orgCompanyDTOList.get(0).getOrgId()),
                      null, false, false, false);
                  messageRows.success(orgImportDTO.getRowIndex());
                } else {
                  messageRows.fail(orgImportDTO.getRowIndex(),
                    "公司税号未找到！");
                }
              }
            } else {
              messageRows.fail(orgImportDTO.getRowIndex(),
                "组织代码和公司税号不能同时为空");
              context.messageRow(messageRows.getSheetName(), messageRows);
              continue;
            }
          } catch (Exception e) {
            logger.error("绑定组织异常", e);
            messageRows.fail(orgImportDTO.getRowIndex(), e.getMessage());
          }
        }


      } else if ("解绑".equalsIgnoreCase(orgImportDTO.getAction())) {

        boolean isUnBind = false;
        // At least one of code and tax number is required. The loop below binds nothing else, so
        // only one organisation per row is unbound.
        if (StringUtils.isBlank(orgCode) && StringUtils.isBlank(taxNum)) {
          messageRows.fail(orgImportDTO.getRowIndex(),
              "组织代码和公司税号不能同时为空");
          context.messageRow(messageRows.getSheetName(), messageRows);
          continue;
        } else {
          if (!CollectionUtils.isEmpty(user.getCurrentOrgs())) {
            for (OrgStruct org : user.getCurrentOrgs()) {
              // Matching rules, all case-insensitive: code and tax number both given means both
              // must match; only a code means the code must match; only a tax number means the tax
              // number must match. The first matching current organisation is unbound and the
              // search stops.
              if (StringUtils.isNotBlank(orgCode)) {
                if (StringUtils.isNotBlank(taxNum)) {
                  if (orgCode.equalsIgnoreCase(org.getOrgCode()) && taxNum
                      .equalsIgnoreCase(org.getTaxNum())) {
                    userService.unbindOrgs(tenantId, user.getId(), null,
                        Lists.newArrayList(org.getOrgId()));
                    isUnBind = true;
                    messageRows.success(orgImportDTO.getRowIndex());
                    break;
                  }
                } else {
                  if (orgCode.equalsIgnoreCase(org.getOrgCode())) {
                    userService.unbindOrgs(tenantId, user.getId(), null,
                        Lists.newArrayList(org.getOrgId()));
                    isUnBind = true;
                    messageRows.success(orgImportDTO.getRowIndex());
                    break;
                  }
                }
              } else {
                if (taxNum.equalsIgnoreCase(org.getTaxNum())) {
                  userService.unbindOrgs(tenantId, user.getId(), null,
                      Lists.newArrayList(org.getOrgId()));
                  isUnBind = true;
                  messageRows.success(orgImportDTO.getRowIndex());
                  break;
                }
              }
            }
          }
          // Covers both a user with no current organisations and one whose organisations do not
          // match the row.
          if (!isUnBind) {
            messageRows.fail(orgImportDTO.getRowIndex(),
                "该组织未绑定");
          }
        }
      }
    }
  }

  /**
   * 用户标签
   *
   * @param tagName 标签名称
   */
  public void saveUserTagData(MessageRow messageRows, Context context, List<UserTagImportDTO> list,
      String tagName) {
    Long tenantId = context.getFileDTO().getTenantId();
    Tenant tenant = tenantService.findById(tenantId);

    logger.info("import-tag-data:{},{}", tenant.getTenantCode(),tagName);

    for (UserTagImportDTO tag : list) {
      // Invalid rows are only reported here and do not stop the loop. The stream below filters
      // them out again, so they never reach saveUserTag.
      if (!tag.getValidatedStatus()) {
        messageRows.fail(tag.getRowIndex(),
            tag.getValidatedMessage());
      }
    }

    logger.info("user-tag-size:{}", list.size());
    // Rows are grouped by username so that all of one user's rows land in the same partition. This
    // way only one thread reads and rewrites a given user's tag. Rows that failed validation or
    // have an empty username are not processed.
    Map<String, List<UserTagImportDTO>> tagMap = list.stream()
        .filter(tag -> tag.getValidatedStatus())
        .filter(tag -> StringUtils.isNotEmpty(tag.getUsername()))
        .collect(Collectors.groupingBy(UserTagImportDTO::getUsername));
    List<Map.Entry<String, List<UserTagImportDTO>>> dataList = new ArrayList<>(tagMap.entrySet());

    try {
      this.asyncBatchOperation(data -> saveUserTag(data, messageRows, tenant, tenantId, context, tagName),
          dataList).get();
    } catch (InterruptedException | ExecutionException e) {
      logger.error("save user-tag error:{}", e.getMessage());
      throw new IllegalArgumentException("导入用户标签失败，当前服务器繁忙，请稍后重试");
    }
    context.messageRow(messageRows.getSheetName(), messageRows);
  }

  private void saveUserTag(List<Map.Entry<String, List<UserTagImportDTO>>> list, MessageRow messageRows, Tenant tenant,
      Long tenantId, Context context, String tagName) {
    // Copying the partition into a HashSet changes only the processing order. Entries come from
    // distinct map keys, so none are dropped.
    Set<Map.Entry<String, List<UserTagImportDTO>>> set = new HashSet<>(list);
    for (Map.Entry<String, List<UserTagImportDTO>> tagList : set) {
      String username = tagList.getKey();
      String tenantUsername = userService
          .getDomainAccountName(username, tenant.getTenantCode());
      Optional<User> userOptional = userService
          .findByTenantIdAndUsername(tenantId, tenantUsername);
      User user = null;
      if (!userOptional.isPresent()) {
        userOptional = userService.findByTenantIdAndUsername(tenantId, username);
        if (!userOptional.isPresent()) {
          // When the user cannot be found, every row of that user fails with the same message,
          // whatever its action.
          tagList.getValue().forEach(tag -> messageRows.fail(tag.getRowIndex(),
              "该用户不存在"));
          continue;
        }
      }
      user = userOptional.get();
      String currentTagVal = "";
      UserTag currentUserTag = null;
      List<UserTag> userTagsList = user.getUserTags();
      if (!CollectionUtils.isEmpty(userTagsList)) {
        // If the user carries several tags with this name, the last one in the list wins and is
        // the one rewritten.
        for (UserTag userTag : userTagsList) {
          if (tagName.equalsIgnoreCase(userTag.getTagName())) {
            currentTagVal = userTag.getTagValue();
            currentUserTag = userTag;
          }
        }
      }

      // Rows without an action and actions other than 绑定 and 解绑 are neither applied nor
      // reported.
      Map<String, List<UserTagImportDTO>> tagMapByAction = tagList.getValue().stream()
          .collect(Collectors.groupingBy(tag -> Objects.toString(tag.getAction(), "")));
      List<UserTagImportDTO> bindList = tagMapByAction.get("绑定");
      List<UserTagImportDTO> unbindList = tagMapByAction.get("解绑");

      // Splitting an empty current value yields a single empty string. It stays in the set but is
      // removed by the isNotBlank filter when the value is joined again.
      Set<String> tagSet = Arrays.stream(currentTagVal.split(",")).collect(Collectors.toSet());

      if ("invoiceType".equalsIgnoreCase(tagName)) {
        if (!CollectionUtils.isEmpty(bindList)) {
          currentTagVal += ("," + bindList.stream().map(tag -> tag.getInvoiceType()).distinct()
              .collect(Collectors.joining(",")));

          // Bind values are trimmed and blank ones are skipped. Because unbinds are applied after
          // binds, a value that is both bound and unbound in the same batch ends up removed.
          tagSet.addAll(bindList.stream().filter(tag -> StringUtils.isNotEmpty(tag.getInvoiceType()))
              .map(tag -> tag.getInvoiceType().trim()).distinct().collect(Collectors.toList()));
        }

        if (!CollectionUtils.isEmpty(unbindList)) {
          for (UserTagImportDTO userTagImportDTO : unbindList) {
            if (userTagImportDTO.getInvoiceType() != null) {
              // Values are trimmed before removal, so " X " in the sheet removes the stored X.
              // Removing a value the user does not have is not an error, and the row is still
              // reported as success.
              tagSet.remove(userTagImportDTO.getInvoiceType().trim());
            }
          }
        }
      } else if ("printingEquipment".equalsIgnoreCase(tagName)) {
        if (!CollectionUtils.isEmpty(bindList)) {
          currentTagVal += ("," + bindList.stream().map(tag -> tag.getPrintingEquipment()).distinct()
              .collect(Collectors.joining(",")));
          tagSet.addAll(bindList.stream().filter(tag -> StringUtils.isNotEmpty(tag.getPrintingEquipment()))
              .map(tag -> tag.getPrintingEquipment().trim()).distinct().collect(Collectors.toList()));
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
          currentTagVal += ("," + bindList.stream().map(tag -> tag.getTicketOpeningTerminal()).distinct()
              .collect(Collectors.joining(",")));
          tagSet.addAll(bindList.stream().filter(tag -> (StringUtils.isNotEmpty(tag.getTicketOpeningTerminal())))
              .map(tag -> tag.getTicketOpeningTerminal().trim()).distinct().collect(Collectors.toList()));
        }
        if (!CollectionUtils.isEmpty(unbindList)) {
          for (UserTagImportDTO userTagImportDTO : unbindList) {
            if (userTagImportDTO.getTicketOpeningTerminal() != null) {
              tagSet.remove(userTagImportDTO.getTicketOpeningTerminal().trim());
            }
          }
        }
      }

      // A user without this tag gets a new tag object without an id. That new object is saved
      // rather than deleted, even when its joined value is blank.
      if (currentUserTag == null) {
        currentUserTag = new UserTag();
        currentUserTag.setTagName(tagName);
        currentUserTag.setUserId(user.getId());
      }
      // The joined order follows HashSet iteration, not the sheet or the previous value. For
      // example, a current "A,B" with bind C and unbind A becomes some ordering of B and C.
      currentUserTag.setTagValue(tagSet.stream().filter(t -> StringUtils.isNotBlank(t))
            .collect(Collectors.joining(",")));

      try {

        // An existing tag whose value became blank is deleted instead of being stored empty. This
        // happens when every value was unbound.
        if (StringUtils.isBlank(currentUserTag.getTagValue()) && currentUserTag.getId() != null) {
          userService.deleteUserTagById(currentUserTag.getId());
        } else {

          // Strips at most one leading comma before saving. A comma can only lead when a bound
          // value itself began with one.
          if (currentUserTag.getTagValue().startsWith(",")) {
            currentUserTag.setTagValue(currentUserTag.getTagValue().replaceFirst(",", ""));
          }
          userService.saveUserTag(currentUserTag);
        }
        if (!CollectionUtils.isEmpty(bindList)) {
          for (UserTagImportDTO tag : bindList) {
            logger.info("sheetName{},bindListSize:{}",tagName,bindList.size());
            messageRows.success(tag.getRowIndex());
          }
        }
        if (!CollectionUtils.isEmpty(unbindList)) {
          for (UserTagImportDTO tag : unbindList) {
            messageRows.success(tag.getRowIndex());
          }
        }

      } catch (Exception e) {
        logger.error("更新usertag失败", e);
        // A save or delete failure marks every bind and unbind row of that user as failed. Since
        // they share one stored value, no row can succeed on its own.
        if (!CollectionUtils.isEmpty(bindList)) {
          for (UserTagImportDTO tag : bindList) {
            messageRows.fail(tag.getRowIndex(),"更新失败：" + e
                .getMessage());
          }
        }
        if (!CollectionUtils.isEmpty(unbindList)) {
          for (UserTagImportDTO tag : unbindList) {
            messageRows.fail(tag.getRowIndex(),"更新失败：" + e
                .getMessage());
          }
        }
      }
    }
  }

  /**
   * 用户角色
   */
  public void saveUserRoleData(MessageRow messageRows, Context context, List<UserRoleImportDTO> list) {
    Long tenantId = context.getFileDTO().getTenantId();
    Tenant tenant = tenantService.findById(tenantId);

    try {
      this.asyncBatchOperation(data -> saveUserRole(data, messageRows, tenant, tenantId, context), list)
          .get();
    } catch (InterruptedException | ExecutionException e) {
      logger.error("save user-role error:{}", e.getMessage());
      throw new IllegalArgumentException("导入用户角色失败，当前服务器繁忙，请稍后重试");
    }

    context.messageRow(messageRows.getSheetName(), messageRows);
  }

  private void saveUserRole(List<UserRoleImportDTO> list, MessageRow messageRows, Tenant tenant,
      Long tenantId, Context context) {

    for (UserRoleImportDTO roleImportDTO : list) {
      logger.info("user role:{}",
          JSONObject.toJSONString(roleImportDTO));
      if (!roleImportDTO.getValidatedStatus()) {
        messageRows.fail(roleImportDTO.getRowIndex(),
            roleImportDTO.getValidatedMessage());
        continue;
      }
      String username = roleImportDTO.getUsername();
      String tenantUsername = userService
          .getDomainAccountName(username, tenant.getTenantCode());
      Optional<User> userOptional = userService
          .findByTenantIdAndUsername(tenantId, tenantUsername);
      User user = null;
      if (!userOptional.isPresent()) {
        userOptional = userService.findByTenantIdAndUsername(tenantId, username);
        if (!userOptional.isPresent()) {
          messageRows.fail(roleImportDTO.getRowIndex(),
              "该用户不存在");
          continue;
        }
      }
      user = userOptional.get();



      if ("绑定".equalsIgnoreCase(roleImportDTO.getAction())) {
        boolean isBind = false;
        // Role codes are compared ignoring case, so binding "admin" when "ADMIN" is already bound
        // is reported as a duplicate rather than bound twice.
        List<Role> userRoles = roleService.listByUserId(user.getId());
        if (!CollectionUtils.isEmpty(userRoles)) {
          for (Role userRole : userRoles) {
            if (userRole.getCode().equalsIgnoreCase(roleImportDTO.getRoleCode())) {
              messageRows.fail(roleImportDTO.getRowIndex(),
                  "该角色已经绑定");
              isBind = true;
              break;
            }
          }
        }
        if (!isBind) {
          try {
            // The role is looked up in the tenant first. The check passes only when that lookup
            // gave null and a preset role with this code exists. The next function then looks the
            // code up under PreRoleService.PRE_TENANT_ID, and the last one passes the id through
            // unchanged.
            Long roleId = roleService.findIdByTenantIdAndCode(tenantId, roleImportDTO.getRoleCode());
            roleId = ObjectCheckAndExcuteUtils.docheckAndExcute(roleId,
                    roleIdTemp -> {
                      if (Objects.isNull(roleIdTemp)) {
                        return preRoleService.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tenantId, null, roleImportDTO.getRoleCode(), RoleTypeEnum.PRE.getType()) > 0;
                      }
                      return false;
                    },
                    x -> roleService.findIdByTenantIdAndCode(PreRoleService.PRE_TENANT_ID, roleImportDTO.getRoleCode()),
                    x -> x);
            // A null id means the code was found neither among the tenant's roles nor as a preset
            // role.
            if (roleId != null) {
              userService.bindRoles(tenantId, null, user.getId(),
                      Lists
                              .newArrayList(roleId),
                      null, null, null, false, false, false);
              messageRows.success(roleImportDTO.getRowIndex());
            } else {
              messageRows.fail(roleImportDTO.getRowIndex(),
                      "角色code不存在");
            }
          } catch (Exception e) {
            logger.error("role bind error", e);
            messageRows.fail(roleImportDTO.getRowIndex(), e.getMessage());
          }
        }


      } else if ("解绑".equalsIgnoreCase(roleImportDTO.getAction())) {
        boolean isUnBind = false;
        // Only the first role whose code matches, ignoring case, is unbound. The row fails when
        // the user has no roles or none match.
        List<Role> userRoles = roleService.listByUserId(user.getId());
        if (!CollectionUtils.isEmpty(userRoles)) {
          for (Role userRole : userRoles) {
            if (userRole.getCode().equalsIgnoreCase(roleImportDTO.getRoleCode())) {

              userService.unbindRoles(tenantId, user.getId(),
                  Lists.newArrayList(userRole.getId()));
              isUnBind = true;
              messageRows.success(roleImportDTO.getRowIndex());
              break;
            }
          }

        }
        if (!isUnBind) {
          messageRows.fail(roleImportDTO.getRowIndex(),
              "该角色code未绑定");
        }
      }
    }
  }


  /**
   * Picks the first non-empty identifier in the order email, phone, username. For example, a row
   * with an empty email and a phone number yields the phone number. The result is null only if all
   * three are empty, which saveUser rules out beforehand.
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

  @Override
  public HashMap<String, Integer> getSheetHeaderNumber() {
    return SHEET_HEADER_NUMBER;
  }

  /**
   * Splits dataList into chunks of size / CORE_POOL_SIZE rows, with integer division and a minimum
   * of 1, and runs each chunk as its own task on the shared pool. The returned future completes
   * when all tasks have finished, or exceptionally if any of them threw. The chunk count can
   * exceed the core size: with a core size of 4, 10 rows give chunks of 2, so 5 tasks, and 3 rows
   * give chunks of 1, so 3 tasks. An empty list gives no tasks and a future that is already
   * complete.
   */
  private CompletableFuture<Void> asyncBatchOperation(Consumer<List> operation,
      List dataList) {
    int partitionSize =
        dataList.size() > ImportExportThreadPool.CORE_POOL_SIZE ? dataList.size()
            / ImportExportThreadPool.CORE_POOL_SIZE : 1;
    List<List<DataRow>> partitionList = ListUtils.partition(dataList, partitionSize);
    List<CompletableFuture<Void>> futureList = new ArrayList();
    partitionList.forEach(data -> futureList
        .add(CompletableFuture.runAsync(() -> operation.accept(data), ImportExportThreadPool.get())));
    return CompletableFuture.allOf(futureList.toArray(new CompletableFuture[]{}));
  }

  /**
   * Fills only the account's blank login fields from the row and never overwrites existing ones.
   * For example, an account with an email but no phone, given a row with both, gains only the
   * phone. A username is stored domain-qualified with the tenant code.
   */
  private void handleUserAccountUpdate(Account account, UserImportDTO importDTO, String tenantCode) {
    if (StringUtils.isNotBlank(importDTO.getEmail()) && StringUtils.isBlank(account.getEmail())) {
      account.setEmail(importDTO.getEmail());
    }
    if (StringUtils.isNotBlank(importDTO.getTelPhone()) && StringUtils.isBlank(account.getTelPhone())) {
      account.setTelPhone(importDTO.getTelPhone());
    }
    if (StringUtils.isNotBlank(importDTO.getUsername()) && StringUtils.isBlank(account.getUsername())) {
      String tenantUsername = userService.getDomainAccountName(
              importDTO.getUsername(), tenantCode);
      account.setUsername(tenantUsername);
    }
  }

}
