/*
 * Manages user accounts: finding them by email, phone or login name, creating or merging them, and
 * every path that changes a password, salt, bound phone or bound email. Passwords usually arrive
 * AES-encrypted, are decrypted with the configured key, and are stored as CryptUtils hashes built
 * from a per-account salt plus a global salt. Most paths here set the per-account salt to one of
 * the account's own identifiers, so binding, changing or unbinding that identifier forces a
 * re-hash from the plain password. Password checks try several salts and an unsalted MD5 form, and
 * switch a matching account onto the salt that worked. Most writes go through saveAndFlush, which
 * also publishes the account, and phone and email changes are guarded by verification codes from
 * MessageService.
 */
package com.calnelor.business.account.service;

import com.calnelor.api.model.AccountModel;
import com.calnelor.business.account.dto.PasswordCheckResultDto;
import com.calnelor.business.message.service.MessageService;
import com.calnelor.business.messagebus.AccountPubSubService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.user.AccountUserExtendDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.dto.user.AccountUserDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.feign.tenant.message.EmailContentFeignClient;
import com.calnelor.feign.tenant.message.SmsMessageFeignClient;
import com.calnelor.query.AccountQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.utils.CryptUtils;
import com.calnelor.utils.AESHelp;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;
import com.calnelor.utils.PropertiesUtils;
import com.calnelor.utils.RegExUtil;
import com.calnelor.utils.password.MD5PwdUtil;
import com.xforececlound.message.model.BaseStatus;
import com.xforececlound.message.model.EmailContentReq;
import com.xforececlound.message.model.SmsMessageReq;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.web.utils.JsonUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose collaborators arrive through the constructor, while the three configuration
 * values are injected into fields after construction, so they cannot be read inside the
 * constructor.
 */
@Service
public class AccountService {

    private static final Logger logger = LoggerFactory.getLogger(AccountService.class);

    /**
     * Shared across calls and used only as the randomness source for the eight-letter passwords
     * that save generates.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final AccountDao accountDao;

    private final EmailContentFeignClient emailContentFeignClient;

    private final SmsMessageFeignClient smsMessageFeignClient;

    private final MessageService messageService;


    /**
     * Used only by updateStatus, to delete cached login-failure counters.
     */
    private final RedisTemplate<String, String> redisTemplate;

    private final AccountUserExtendDao accountUserExtendDao;

    /**
     * Receives every account stored through this class's saveAndFlush wrapper, but not accounts
     * saved through accountDao directly.
     */
    private final AccountPubSubService accountPubSubService;

    /**
     * Tenant code compared case-insensitively; accounts of this tenant keep usernames as given
     * instead of receiving the tenant-code prefix that other tenants' OTHER accounts get.
     */
    private static final String WILMAR = "wilmar";

    public AccountService(AccountDao accountDao, EmailContentFeignClient emailContentFeignClient, SmsMessageFeignClient smsMessageFeignClient, MessageService messageService, RedisTemplate<String, String> redisTemplate, AccountUserExtendDao accountUserExtendDao, AccountPubSubService accountPubSubService) {
        this.accountDao = accountDao;
        this.emailContentFeignClient = emailContentFeignClient;
        this.smsMessageFeignClient = smsMessageFeignClient;
        this.messageService = messageService;
        this.redisTemplate = redisTemplate;
        this.accountUserExtendDao = accountUserExtendDao;
        this.accountPubSubService = accountPubSubService;
    }

    /**
     * Global salt passed as the third argument to every CryptUtils.encryptPassword call here, next
     * to the per-account salt; it defaults to empty when the property is missing.
     */
    @Value("${tenant.security.password.salt:}")
    private String salt;

    /**
     * Key for AESHelp.desEncrypt, which turns client-encrypted passwords into plain text; the
     * placeholder has no default, so the property must be set for the bean to be created.
     */
    @Value("${tenant.security.password.aes-key}")
    private String aesKey;

    /**
     * Read only in save: when true, a new account of the WILMAR tenant keeps the username exactly
     * as sent.
     */
    @Value("${tenant.center.user.create.old:true}")
    private boolean oldModelCreateUser;

    /**
     * 根据用户的任一信息去查找用户
     * @param login
     * @return
     */
    public Account findOneByLogin(AccountModel.Request.Login login) {
        // At least one identifier is required. Each is then tried as a login name in the fixed
        // order email, phone, username, and the first hit wins, so a request carrying both an
        // email and a username resolves by email. findAccountByUserName throws when one name
        // matches several accounts, which ends the search instead of falling through to the next
        // identifier.
        if (StringUtils.isBlank(login.getEmail()) && StringUtils.isBlank(login.getTelPhone()) && StringUtils.isBlank(login.getUsername())) {
            throw new IllegalArgumentException("用户名不能为空");
        }

        Account account = null;

        // 查找顺序，邮箱 - 手机 - 用户名
        if (StringUtils.isNotBlank(login.getEmail())) {
            account = findAccountByUserName(login.getEmail());
        }
        if (account == null && StringUtils.isNotBlank(login.getTelPhone())) {
            account = findAccountByUserName(login.getTelPhone());
        }
        if (account == null && StringUtils.isNotBlank(login.getUsername())) {
            account = findAccountByUserName(login.getUsername());
        }
        if (account == null) {
            throw new IllegalArgumentException("无法找到账户");
        }
        return account;
    }

    /**
     * 根据用户名去找用户
     * @param username
     * @return
     */
    public Account findOneByUsername(String username) {
        // Searched without a tenant code. Duplicates are tolerated: a warning is logged and the
        // first row the DAO returns is used. No rows raises IllegalArgumentException rather than
        // returning null.
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(null, username, false);
        List<Account> accounts = accountDao.findAll(specification);
        if (CollectionUtils.isEmpty(accounts)) {
            throw new IllegalArgumentException("未找到账户实体(" + username + ")");
        } else {
            if (accounts.size() > 1) {
                logger.warn("用户名不唯一 username:{}", username);
            }
            return accounts.get(0);
        }
    }

    public Account findOneByUsername(String tenantCode, String username) {
        // Same rules as the single-argument version, but the search is scoped by tenant code.
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(tenantCode, username, false);
        List<Account> accounts = accountDao.findAll(specification);
        if (CollectionUtils.isEmpty(accounts)) {
            throw new IllegalArgumentException("未找到账户实体(" + tenantCode + "," + username + ")");
        } else {
            if (accounts.size() > 1) {
                logger.warn("用户名不唯一 tenantCode:{},username:{}", tenantCode, username);
            }
            return accounts.get(0);
        }
    }

    /**
     * Wilmar系列租户特殊处理
     * @param tenantCode
     * @param username
     * @return
     */
    public Account findOneByUsernameV2(String tenantCode, String username) {
        // Chooses the lookup form. The WILMAR tenant and any email or mobile number are looked up
        // scoped by tenant; any other name is looked up globally as tenantCode + username, the
        // prefixed form save stores for OTHER accounts. Example: tenant code t1 and name bob
        // search for t1bob.
        if (WILMAR.equalsIgnoreCase(tenantCode) && StringUtils.isNotEmpty(username)) {
            return this.findOneByUsername(tenantCode, username);
        }
        if (RegExUtil.checkEmail(username) || RegExUtil.checkMobile(username)) {
            return this.findOneByUsername(tenantCode, username);
        }
        return this.findOneByUsername(tenantCode + username);
    }

    /**
     * 根据查询条件获取记录
     * @param query
     * @return
     */
    public Account findOneByQuery(AccountModel.Request.Login query) {
        // Unlike findOneByUsername, no match returns null; save relies on this to decide between
        // creating a new account and merging.
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(query);
        List<Account> accountList = accountDao.findAll(specification);
        if (CollectionUtils.isEmpty(accountList)) {
            return null;
        }
        if (accountList.size() > 1) {
            logger.warn("用户名不唯一：{}", query.toString());
        }
        return accountList.get(0);
    }

    /**
     * 根据查询条件查找所有记录
     * @param query
     * @return
     */
    public List<Account> findAllByQuery(AccountModel.Request.Login query) {
        // Returns every match, so update can see whether any match belongs to a different account.
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(query);
        return accountDao.findAll(specification);
    }

    /**
     * 根据登录信息查找租户ID
     * @param login
     * @return
     */
    public List<Long> findTenantIdsByLogin(AccountModel.Request.Login login) {
        // The DAO is asked only for tenantId values; the caller's login object keeps this
        // attribute set after the call.
        login.setAttributes(Stream.of("tenantId").collect(Collectors.toSet()));
        List<Long> tenantIds = accountDao.findAttributes(login, Sort.unsorted());
        // The result, a not-empty predicate and an exception for an unknown login name are handed
        // to ObjectCheckAndExcuteUtils; the list itself is returned unchanged.
        ObjectCheckAndExcuteUtils.docheckAndExcute(tenantIds, org.apache.commons.collections.CollectionUtils::isNotEmpty
                , x -> x, new IllegalArgumentException("不存在的登录名"));
        return tenantIds;
    }

    /**
     * Changes a password after checking the old one. The old password is tried against the stored
     * hash with the account salt, then with username, email and phone as salt; a hit on one of
     * these makes it the new salt. If none matches, the unsalted CryptUtils.encode form is
     * compared, and an account with a blank salt then gets username, else phone, else email as
     * salt. The new password is hashed with whatever salt results.
     */
    @Transactional(rollbackFor = {Exception.class})
    public void resetPassword(AccountModel.Request.ChangePassword request) {
        String username = request.getUsername();
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(null, username, false);
        Account account = accountDao.findOne(specification).orElseThrow(()->new IllegalArgumentException("未找到账号实体"));
        logger.info("username = " + username);
        String accountSalt = account.getSalt();
        boolean match = false;
        // safeDesPassword returns the input unchanged when decryption fails, so both
        // client-encrypted and plain old passwords are accepted here.
        String rawPassword = safeDesPassword(request.getOriginalPassword());
        account.setRawPassword(rawPassword);

        String originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
        logger.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
        if (originalEncryptedPassword.equals(account.getPassword())) {
            match = true;
        }
        if (!match) {
            // The fallback salts cover hashes made with one of the account's identifiers; the salt
            // column is only rewritten when one of them matches.
            accountSalt = account.getUsername();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
            logger.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;
                account.setSalt(account.getUsername());
            }
        }
        if (!match) {
            accountSalt = account.getEmail();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
            logger.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;
                account.setSalt(account.getEmail());
            }
        }
        if (!match) {
            accountSalt = account.getTelPhone();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
            logger.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;
                account.setSalt(account.getTelPhone());
            }
        }
        if (!match) {
            // Last attempt, for hashes made without any salt; if it also fails, the request is
            // rejected with the username in the message.
            String oldEncryptedPassword = CryptUtils.encode(rawPassword);
            if (!oldEncryptedPassword.equals(account.getPassword())) {
                throw new IllegalArgumentException("未找到账号:" + request.getUsername());
            }
            if (StringUtils.isBlank(account.getSalt())) {
                account.setSalt(StringUtils.isNotBlank(account.getUsername()) ? account.getUsername()
                        : StringUtils.isNotBlank(account.getTelPhone()) ? account.getTelPhone() : account.getEmail());
            }
        }

        // The same-password check compares against the currently stored hash: with salt alice, a
        // new password equal to the old one hashes to the stored value and is refused.
        String encryptedPassword = CryptUtils.encryptPassword(account.getSalt(), safeDesPassword(request.getPassword()), salt);
        if (encryptedPassword.equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能和原密码一样");
        }
        account.setPassword(encryptedPassword);
        // The change flag is cleared on every successful reset.
        account.setChangePasswordFlag(false);
        // Saved through the publishing wrapper, so subscribers receive the new hash.
        this.saveAndFlush(account);
    }

    @Transactional(rollbackFor = {Exception.class})
    public void updatePasswordCiphertext(AccountModel.Request.UpdatePasswordCiphertext request) {
        // Stores an already hashed value as given: no decryption, salting or salt change happens,
        // so the caller supplies the final hash. An identical value returns early without saving
        // or publishing.
        Account account = findById(request.getAccountId());

        if (request.getPassword().equals(account.getPassword())) {
            return;
        }

        logger.info("修改明文密码成功，accountId = {}", request.getAccountId());
        if (request.getPassword().equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能和原密码一样");
        }
        account.setPassword(request.getPassword());
        account.setChangePasswordFlag(false);
        this.saveAndFlush(account);
    }

    @Transactional(rollbackFor = {Exception.class})
    public void resetCurrentUserPassword(AccountModel.Request.ChangeCurrentPassword request) {
        // Resets the logged-in user's password after a verification code. An account value
        // containing @ is treated as an email and checked against the email code; anything else is
        // treated as a phone number and checked against the SMS code.
        String at = "@";
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        boolean resp;
        if (request.getAccount().contains(at)) {
            resp = this.messageService.checkAuthEmailCode(request.getValidCode(), request.getAccount(), request.getMsgId());
        } else {
            resp = this.messageService.checkAuthSmsCode(request.getValidCode(), request.getAccount(), request.getMsgId());
        }
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        // desPassword throws on input it cannot decrypt, so unlike resetPassword a plain-text
        // password is refused here.
        String decryptedPassword = this.desPassword(request.getPassword());
        Account account = accountDao.findById(authorizedUser.getAccountId())
                .orElseThrow(()->new IllegalArgumentException("未找到账号实体(" + authorizedUser.getAccountId() + ")"));
        // The code only proves control of request.getAccount(); this comparison ties that address
        // to the current user, ignoring case. Example: a valid code for another person's phone
        // passes the code check but fails here because it differs from account.getTelPhone().
        String boundTarget = request.getAccount().contains(at) ? account.getEmail() : account.getTelPhone();
        if (StringUtils.isBlank(boundTarget) || !StringUtils.equalsIgnoreCase(request.getAccount(), boundTarget)) {
            throw new IllegalArgumentException("验证账号与当前用户不匹配");
        }
        // The existing salt is kept; only a blank one is replaced, by username, then phone, then
        // email. If all are blank the salt stays blank and is still passed to encryptPassword.
        String dynamicSalt = account.getSalt();
        if (StringUtils.isBlank(dynamicSalt)) {
            if (StringUtils.isNotBlank(account.getUsername())) {
                dynamicSalt = account.getUsername();
            } else if (StringUtils.isNotBlank(account.getTelPhone())) {
                dynamicSalt = account.getTelPhone();
            } else if (StringUtils.isNotBlank(account.getEmail())) {
                dynamicSalt = account.getEmail();
            }
        }
        String encryptedPassword = CryptUtils.encryptPassword(dynamicSalt, decryptedPassword, salt);
        if (encryptedPassword.equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能和原密码一样");
        }
        // The salt is written back so that a newly chosen fallback salt is stored together with
        // the hash built from it.
        account.setRawPassword(decryptedPassword);
        account.setPassword(encryptedPassword);
        account.setSalt(dynamicSalt);
        this.saveAndFlush(account);
    }

    /**
     * 根据查询条件查询分页结果集
     * @param query
     * @param pageable 分页条件
     * @return
     */
    public Page<Account> page(AccountModel.Request.Query query, Pageable pageable) {
        // All filter rules come from AccountQueryHelper.querySpecification; this method only
        // applies paging.
        Specification<Account> specification = AccountQueryHelper.querySpecification(query);
        return accountDao.findAll(specification, pageable);
    }

    /**
     * 根据查询条件查询分页结果集
     * @param specification 查询条件
     * @param pageable 分页
     * @return
     */
    public Page<Account> page(Specification<Account> specification, Pageable pageable) {
        return accountDao.findAll(specification, pageable);
    }

    /**
     * 根据查询条件查询结果集
     *
     * @return
     */
    public List<Account> list(AccountModel.Request.Query query, Sort sort) {
        Specification<Account> specification = AccountQueryHelper.querySpecification(query);
        Iterable<Account> iterable = accountDao.findAll(specification, sort);
        // Copies the DAO result into a list; the stream is parallel, but collecting to a list
        // keeps the order the DAO returned.
        List<Account> list = StreamSupport.stream(iterable.spliterator(), true).collect(Collectors.toList());
        return list;
    }

    /**
     * 根据查询条件查询结果集
     * @param specification 查询条件
     * @param sort 排序
     * @return
     */
    public List<Account> list(Specification<Account> specification, Sort sort) {
        return accountDao.findAll(specification, sort);
    }

    /**
     * 创建记录
     *
     * @param model
     * @return
     */
    @Transactional(rollbackFor = {Exception.class})
    public Account create(AccountModel.Request.Create model) {
        // Creation path for API models: no tenant is passed, so save takes tenant data from the
        // current user context, and merging is off, so an existing account with the same email,
        // phone or username makes save throw.
        return save(null, model, model.isEnableSendMsg(), model.isRandomPassword(), false, model.getUpdateIgnoreProperties());
    }

    /**
     * 保存记录（密码原样保存）
     *
     * @param model
     * @return
     */
    @Transactional(rollbackFor = {Exception.class})
    public <S extends AccountModel.Request.Save> Account saveOriginPassword(S model) {
        // Saves the model's fields, password included, exactly as given with no hashing. An Update
        // model with a positive id edits that account; otherwise the account is found by phone,
        // then by email, and a new one is created only when neither matches, so duplicates are
        // merged instead of rejected. accountDao.saveAndFlush is called directly, so nothing is
        // published.
        Account entity = null;
        long accountId = 0;
        if (model instanceof AccountModel.Request.Update) {
            accountId = ((AccountModel.Request.Update) model).getAccountId();
        }

        if (accountId > 0) {
            entity = findById(accountId);
        } else {
            if (StringUtils.isNotBlank(model.getTelPhone())) {
                entity = accountDao.findByTelPhone(model.getTelPhone());
            }
            if (entity == null && StringUtils.isNotBlank(model.getEmail())) {
                entity = accountDao.findByEmail(model.getEmail());
            }
            if (entity == null) {
                entity = new Account();
            }
        }

        // Every model property is copied; unlike save, no property is excluded here.
        BeanUtils.copyProperties(model, entity);
        return accountDao.saveAndFlush(entity);
    }


    public boolean validPassword(AccountModel.Request.Login login, Account existAccount) {

        // Delegates to the private checkPassword, which may switch the salt of existAccount in
        // memory; this method carries no @Transactional annotation and saves nothing itself.
        PasswordCheckResultDto passwordCheckResultDto = this.checkPassword(login.getPassword(), existAccount);
        if(passwordCheckResultDto.isPwdCorrect()){
            return true;
        }
        String message =  "用户名密码错误" ;
        logger.info(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * 保存记录
     *
     * @param model
     * @return
     */
    public <S extends AccountModel.Request.Save> Account save(Tenant tenant, S model, boolean isEnableSendMsg, boolean isRandomPassword, boolean isMergeAccount, List<String> updateIgnoreProperties) {
        // Central create-or-update routine behind both create methods. The order matters: the
        // username is prefixed first, so the duplicate lookup uses the stored form; then the
        // entity is found or created, model fields are copied, identifiers are placed into email,
        // phone or username, tenant data is resolved, and for Create models the password is hashed
        // and the notice sent before the final save.
        logger.info("isEnableSendMsg = {}, isRandomPassword = {}, isMergeAccount = {}", isEnableSendMsg, isRandomPassword, isMergeAccount);
        Account entity = null;
        long accountId = 0;
        // fillSalt runs before anything reads getSalt, which the hashing and salt copying further
        // down depend on.
        model.fillSalt();
        if (model instanceof AccountModel.Request.Update) {
            accountId = ((AccountModel.Request.Update) model).getAccountId();
        }
        String username = model.getUsername();

        boolean updateTelphone = true;
        boolean updateEmail = true;
        boolean updateUsername = true;
        boolean updatePassword = true;
        boolean updateSalt = true;
        // With no tenant the code is empty, and since every string starts with the empty string,
        // the prefix rule below never fires.
        String tenantCode = (tenant != null) ? StringUtils.defaultString(tenant.getTenantCode()) : StringUtils.EMPTY;
        // Only OTHER accounts outside the WILMAR tenant get the tenant-code prefix, and only once.
        // Example: tenant code t1 turns bob into t1bob, while t1bob stays t1bob. Only the local
        // username changes; the model keeps the value as sent.
        if(AccountType.OTHER.equals(model.getType())  &&
                !WILMAR.equalsIgnoreCase(tenantCode) &&
                StringUtils.isNotEmpty(model.getUsername())&&
                Objects.nonNull(model.getUsername())&&
                !model.getUsername().startsWith(tenantCode)){
            username = tenantCode + model.getUsername();
        }
        boolean isNew;
        // A positive id from an Update model edits that account. Otherwise the email, phone and
        // prefixed username together look for an existing account: none creates a new one, a hit
        // throws unless merging is allowed, and with merging the hit is updated in place.
        if (accountId > 0) {
            entity = findById(accountId);
            isNew = false;
        } else {
            AccountModel.Request.Login query = new AccountModel.Request.Login();
            query.setEmail(model.getEmail());
            query.setTelPhone(model.getTelPhone());
            query.setUsername(username);
            entity = findOneByQuery(query);
            if (entity == null) {
                entity = new Account();
                isNew = true;
            } else if (!isMergeAccount) {
                String message = "已存在该账号" + "(email:" + model.getEmail() + ",telPhone:" + model.getTelPhone() + ",username:" + model.getUsername() + ")";
                throw new IllegalArgumentException(message);
            } else {
                //merge a account
                isNew = false;
            }
        }
        if (tenant != null) {
            entity.setTenantId(tenant.getTenantId());
        }

        // 根据条件填充用户属性
        if (StringUtils.isBlank(model.getEmail())) {
            model.setEmail(null);
        }
        if (StringUtils.isBlank(model.getTelPhone())) {
            model.setTelPhone(null);
        }
        if (StringUtils.isBlank(model.getUsername())) {
            model.setUsername(null);
        }
        // username is never copied directly, because the stored form may carry the tenant prefix
        // or must not repeat the phone or email; it is set explicitly further down.
        if (isNew) {
            BeanUtils.copyProperties(model, entity, Stream.of("username").toArray(String[]::new));
        } else {
            // The caller's ignore list is extended in place with username, so updateUsername
            // always ends up false for existing accounts and existing OTHER accounts never get a
            // new username from this method.
            if (!CollectionUtils.isEmpty(updateIgnoreProperties)) {
                updateIgnoreProperties.add("username");
            } else {
                updateIgnoreProperties = Stream.of("username").collect(Collectors.toList());
            }
            BeanUtils.copyProperties(model, entity, updateIgnoreProperties.stream().distinct().toArray(String[]::new));
            if (!CollectionUtils.isEmpty(updateIgnoreProperties)) {
                // Ignore names are matched case-insensitively and switch off the explicit writes
                // below; telPhone therefore also matches the telphone spelling.
                for (String updateIgnoreProperty : updateIgnoreProperties) {
                    if ("telphone".equalsIgnoreCase(updateIgnoreProperty)) {
                        updateTelphone = false;
                    } else if ("email".equalsIgnoreCase(updateIgnoreProperty)) {
                        updateEmail = false;
                    } else if ("username".equalsIgnoreCase(updateIgnoreProperty)) {
                        updateUsername = false;
                    } else if ("password".equalsIgnoreCase(updateIgnoreProperty)) {
                        updatePassword = false;
                    } else if ("salt".equalsIgnoreCase(updateIgnoreProperty)) {
                        updateSalt = false;
                    }
                }
            }
        }
        // OTHER accounts are identified by username alone. Other types keep phone and email as
        // identifiers; when both are blank the username must be present and is reused as email if
        // it contains @, or as phone if it is a mobile number, but only when the entity has no
        // value there yet. With no usable identifier at all the call fails.
        if (AccountType.OTHER.equals(model.getType())) {
            if (updateUsername) {
                entity.setUsername(username);
            }
        } else {
            if (StringUtils.isNotBlank(model.getTelPhone()) && updateTelphone) {
                entity.setTelPhone(model.getTelPhone());
            }
            if (StringUtils.isNotBlank(model.getEmail()) && updateEmail) {
                entity.setEmail(model.getEmail());
            }

            if (StringUtils.isBlank(model.getTelPhone()) && StringUtils.isBlank(model.getEmail())) {
                if (StringUtils.isNotBlank(model.getUsername())) {
                    if (StringUtils.contains(model.getUsername(), "@")) {
                        if (StringUtils.isBlank(entity.getEmail()) && updateEmail) {
                            entity.setEmail(model.getUsername());
                        }
                    } else if (RegExUtil.checkMobile(model.getUsername()) && StringUtils.isBlank(entity.getTelPhone()) && updateTelphone) {
                        entity.setTelPhone(model.getUsername());
                    }
                    if(Objects.isNull(username)){
                        username = model.getUsername();
                    }
                } else {
                    throw new IllegalArgumentException("没有定义合法用户名");
                }
            }
        }
        // Tenant data comes from the explicit tenant when given, else from the current user
        // context; with neither, tenantId stays null and the tenant block below is skipped.
        // tenantCode is overwritten here, after the prefix has already been applied.
        Long tenantId = null;
        String tenantName = null;
        if (tenant != null) {
            tenantId = tenant.getTenantId();
            tenantName = tenant.getTenantName();
            tenantCode = tenant.getTenantCode();
        } else {
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            if (authorizedUser != null) {
                tenantId = authorizedUser.getTenantId();
                tenantName = authorizedUser.getTenantName();
                tenantCode = authorizedUser.getTenantCode();
            }
        }

        // Only Create models carry a password. A blank one is replaced by eight random ASCII
        // letters when either random flag is set, otherwise creation fails. Only a supplied
        // password is recorded as the raw password.
        if (model instanceof AccountModel.Request.Create) {
            String password;
            if (StringUtils.isBlank(((AccountModel.Request.Create) model).getPassword())) {
                if (isRandomPassword || ((AccountModel.Request.Create) model).isRandomPassword()) {
                    // 随机生成密码
                    password = RandomStringUtils.random(8, 0, 0, true, false, null, SECURE_RANDOM);
                    logger.info("用户(username:{}, telphone:{}, email:{})的随机密码:*", model.getUsername(), model.getTelPhone(), model.getEmail());
                } else {
                    throw new IllegalArgumentException("没有定义密码");
                }
            } else {
                password = ((AccountModel.Request.Create) model).getPassword();
                entity.setRawPassword(password);
            }

            // Hashing needs the model salt, so with a null salt this step is skipped. The ignore
            // entries password and salt suppress the hash write and the salt write independently.
            if (model.getSalt() != null && updatePassword) {
                String encryptedPassword = CryptUtils.encryptPassword(model.getSalt(), password, salt);
                entity.setPassword(encryptedPassword);
            }
            if (updateSalt) {
                entity.setSalt(model.getSalt());
            }

            // Notice failures are caught and only logged, so a failed email or SMS never rolls
            // back the account.
            if (isEnableSendMsg) {
                // 发送密码推送
                try {
                    AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo = null;
                    if(model instanceof  AccountModel.Request.Create){
                        customizedNoticeInfo = ((AccountModel.Request.Create) model).getCustomizedNoticeInfo();
                    }
                    logger.info("isEnableSendMsg, this.sendMessage(tenantId:{}, email:{}, telphone:{}, password:*, tenantName:{}, username:{})",
                            tenantId, entity.getEmail(), entity.getTelPhone(), tenantName, username);
                    sendMessage(tenantId, entity.getEmail(), entity.getTelPhone(), password, tenantName, username,customizedNoticeInfo);
                } catch (Exception e) {
                    logger.warn("信息发送异常", e);
                }
            }
        }
        // Applied only when a tenant is known: a new account of the WILMAR tenant keeps the
        // username as sent while oldModelCreateUser is true, the tenant id is set, and double
        // authentication is switched off.
        if (tenantId != null) {
            //wilmar 租户新建用户且为老模式时,用户名保持传入值,不添加租户前缀
            if (isNew && WILMAR.equalsIgnoreCase(tenantCode) && oldModelCreateUser) {
                entity.setUsername(model.getUsername());
            }
            entity.setTenantId(tenantId);
            entity.setDoubleAuthFlag(false);
        }
        // Final username write. For non-OTHER types the username column is only filled when the
        // name differs from both the stored phone and email, ignoring case; example: a name of
        // 13800000000 with that same phone stored leaves username untouched. This non-OTHER write
        // is not gated by the ignore list, so an existing non-OTHER account can get a new username
        // here.
        if (AccountType.OTHER.equals(model.getType())) {
            if (Objects.nonNull(model.getUsername()) && updateUsername) {
                entity.setUsername(username);
            }
        } else {
            if (Objects.nonNull(model.getUsername())) {
                boolean isNotPhone = !model.getUsername().equalsIgnoreCase(entity.getTelPhone());
                boolean isNotEmail = !model.getUsername().equalsIgnoreCase(entity.getEmail());
                if (isNotPhone && isNotEmail) {
                    entity.setUsername(username);
                }
            }
        }
        // Saved through the publishing wrapper.
        return this.saveAndFlush(entity);
    }

    @Transactional(rollbackFor = {Exception.class})
    public Account update(long accountId, AccountModel.Request.Update model) {
        // Copies everything except id, password and salt, then rejects the change if the new
        // email, phone or username matches any other account; throwing rolls back the transaction,
        // so the copied values are not saved. Unlike save, the username is copied as sent, with no
        // tenant prefix.
        Account existEntity = findById(accountId);
        BeanUtils.copyProperties(model, existEntity, Stream.of("accountId", "password", "salt").toArray(String[]::new));
        AccountModel.Request.Login query = new AccountModel.Request.Login();
        query.setEmail(model.getEmail());
        query.setTelPhone(model.getTelPhone());
        query.setUsername(model.getUsername());
        List<Account> accountList = findAllByQuery(query);
        if (accountList != null) {
            for (Account account : accountList) {
                if (!account.getAccountId().equals(existEntity.getAccountId())) {
                    throw new IllegalArgumentException(" 账号已经存在: (" + model.getEmail() + "," + model.getTelPhone() + "," + model.getUsername() + ")");
                }
            }
        }
        return this.saveAndFlush(existEntity);
    }

    /**
     * Creates an account from loose fields or, when merging, folds them into the single existing
     * match. Returns null without any lookup when phone, email and username are all blank. A
     * non-blank username needs a non-null tenant, since its tenant code is read.
     */
    public Account create(Tenant tenant, String telphone, String email, String username, String password, Integer status, AccountType type, boolean isEnableSendMsg, boolean isRandomPassword, boolean isMergeAccount, boolean changePasswordFlag, List<String> updateIgnoreProperties, AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo) {
        logger.info("telphone = {}, email = {}, username = {}, status = {}, isMergeAccount = {}, isEnableSendMsg = {}, changePasswordFlag = {}", telphone, email, username, status, isMergeAccount, isEnableSendMsg, changePasswordFlag);
        Account account;
        if (StringUtils.isBlank(telphone) && StringUtils.isBlank(email) && StringUtils.isBlank(username)) {
            return null;
        }
        AccountModel.Request.Login query = new AccountModel.Request.Login();
        if (StringUtils.isNotBlank(telphone)) {
            query.setTelPhone(telphone);
        }
        if (StringUtils.isNotBlank(email)) {
            query.setEmail(email);
        }
        if (StringUtils.isNotBlank(username)) {
            query.setUsername(username);
            // The query uses the stored form of the name: outside the WILMAR tenant, a plain login
            // name that is neither email nor mobile gets the tenant-code prefix, e.g. code t1 and
            // name bob query t1bob. The unprefixed name is what is passed on to save, which adds
            // the prefix itself for OTHER accounts.
            if(!WILMAR.equalsIgnoreCase(tenant.getTenantCode()) &&  !username.startsWith(tenant.getTenantCode()) &&
                    !RegExUtil.checkEmail(username) && !RegExUtil.checkMobile(username) ){
                query.setUsername(tenant.getTenantCode() + username);
            }
        }
        List<Account> accountList = findAllByQuery(query);
        // No match builds a Create model and runs the full save path, including hashing, the
        // random password and the notice.
        if (CollectionUtils.isEmpty(accountList)) {
            // 不存在
            AccountModel.Request.Create newAccount = new AccountModel.Request.Create();
            newAccount.setTelPhone(telphone);
            newAccount.setEmail(email);
            newAccount.setUsername(username);
            newAccount.setPassword(password);
            newAccount.setStatus(status);
            newAccount.setType(type);
            newAccount.setEnableSendMsg(isEnableSendMsg);
            newAccount.setChangePasswordFlag(changePasswordFlag);
            newAccount.setCustomizedNoticeInfo(customizedNoticeInfo);
            account = this.save(tenant, newAccount, isEnableSendMsg, isRandomPassword, isMergeAccount, updateIgnoreProperties);
        } else {
            String message = "账号已经存在: (" + email + "," + telphone + "," + username + ")";
            logger.warn(message);
            // More than one match is always an error; a single match is an error unless merging is
            // enabled.
            if (accountList.size() > 1) {
                throw new IllegalArgumentException(message);
            } else if (!isMergeAccount) {
                throw new IllegalArgumentException(message);
            } else {
                account = accountList.get(0);
                // Merging: a username that is an email or mobile number is moved into that field;
                // a plain name is stored with the tenant prefix unless it already contains the
                // tenant code or the tenant is WILMAR. Non-empty phone and email then overwrite
                // the account's values, while password and salt stay untouched.
                if (RegExUtil.checkEmail(username)) {
                    email = username;
                } else if (RegExUtil.checkMobile(username)) {
                    telphone = username;
                } else   if(Objects.nonNull(tenant)&&StringUtils.isNotBlank(username)){
                    if(username.contains(tenant.getTenantCode())){
                        account.setUsername(username);
                    }else if(WILMAR.equalsIgnoreCase(tenant.getTenantCode())){
                        account.setUsername(username);
                    }else{
                        account.setUsername(tenant.getTenantCode() + username);
                    }
                }
                if (StringUtils.isNotEmpty(telphone)) {
                    account.setTelPhone(telphone);
                }
                if (StringUtils.isNotEmpty(email)) {
                    account.setEmail(email);
                }
                account = this.saveAndFlush(account);
            }
        }
        return account;
    }

    /**
     * 获取记录
     *
     * @param accountId 账号ID
     * @return
     */
    public Account findById(long accountId) {
        // An unknown id throws instead of returning null, so callers get a loaded account or an
        // exception.
        return accountDao.findById(accountId).orElseThrow(()->new IllegalArgumentException("未找到实体"));
    }

    /**
     * 删除
     *
     * @param accountId 账号ID
     */
    @Transactional(rollbackFor = {Exception.class})
    public void deleteById(long accountId) {
        // Existence is checked first, so an unknown id fails with a message naming it.
        accountDao.findById(accountId).orElseThrow(()->new IllegalArgumentException("未找到账户实体(" + accountId + ")"));
        accountDao.deleteById(accountId);
    }

    /**
     * 更新账号状态
     *
     * @param accountId 账号ID
     */
    @Transactional(rollbackFor = {Exception.class})
    public Account updateStatus(long accountId, int status) {
        // The caller cannot change the status of their own account; with no user context this
        // check is skipped.
        IAuthorizedUser currentUser = UserInfoHolder.get();
        if(currentUser != null && currentUser.getAccountId() != null && currentUser.getAccountId().equals(accountId)){
            throw new IllegalArgumentException("操作失败！不能锁定/禁用自己的账号!");
        }
        Account account = accountDao.findById(accountId).orElseThrow(()->new IllegalArgumentException("未找到账户实体(" + accountId + ")"));
        account.setStatus(status);

        // For status 1 the login-failure counters for the username, phone and email keys are
        // deleted from Redis, e.g. ACCOUNT_LOGIN_FAILS_bob. Redis errors are only logged, so the
        // status change is still saved.
        if(1 == status){
            try {
                String username = "ACCOUNT_LOGIN_FAILS_"+account.getUsername();
                String mobile = "ACCOUNT_LOGIN_FAILS_" +account.getTelPhone();
                String email = "ACCOUNT_LOGIN_FAILS_" +account.getEmail();
                String [] keys = {username,mobile,email};
                redisTemplate.delete(Arrays.asList(keys));
            }catch (Exception e) {
                logger.warn(e.getMessage());
            }
        }

        return this.saveAndFlush(account);
    }

    /**
     * 发送消息
     *
     * @param tenantId
     * @param email
     * @param telPhone
     * @param plantPassword
     * @param tenantName
     * @param username
     */
    public void sendMessage(Long tenantId, String email, String telPhone, String plantPassword, String tenantName, String username,AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo) {
        // Sends the initial password by email or SMS, never both. Returns quietly when email,
        // phone and username are all blank; a missing tenant id becomes 0 for both the request
        // body and the path value.
        logger.info("email = {}, telPhone = {}, username = {}", email, telPhone, username);
        if (StringUtils.isBlank(email) && StringUtils.isBlank(telPhone) && StringUtils.isBlank(username)) {
            logger.info("StringUtils.isBlank(email) && StringUtils.isBlank(telPhone) && StringUtils.isBlank(username), return");
            return;
        }

        if (tenantId == null) {
            tenantId = 0L;
        }

        // Default templates come from PropertiesUtils; a customized notice replaces both templates
        // and seeds the parameter map, and the standard keys are put afterwards, so they win over
        // custom parameters of the same name.
        String emailTemplate = PropertiesUtils.EMAIL_USER_CREATE;
        String smsTemplate = PropertiesUtils.SMS_USER_CREATE;
        Map<String, String> params = new HashMap<>();

        //处理自定义模板问题
        if(Objects.nonNull(customizedNoticeInfo)){
            emailTemplate = customizedNoticeInfo.getEmailTemplate();
            smsTemplate = customizedNoticeInfo.getSmsTemplate();
            params.putAll(customizedNoticeInfo.getParams());
        }

        // Email is used when it passes the email check; SMS only when the email is absent or
        // invalid and the phone is a valid mobile. The channels use different parameter names:
        // account, password, tenantName and userName for email; password, tenant and username, set
        // to the phone, for SMS.
        if (RegExUtil.checkEmail(email)) {
            // 发邮件
            params.put("account", email);
            params.put("password", plantPassword);
            params.put("tenantName", tenantName);
            params.put("userName", username);
            EmailContentReq emailContentReq = new EmailContentReq();
            emailContentReq.setEmail(email);
            emailContentReq.setTemplateCode(emailTemplate);
            emailContentReq.setTenantId(tenantId);
            emailContentReq.setProps(params);
            emailContentReq.setAppId(1L);
            logger.info("send message to email = {}", email);
            // A null result is tolerated; a returned status code is only logged and nothing here
            // reacts to it.
            BaseStatus sendResult = emailContentFeignClient.send(String.valueOf(tenantId), emailContentReq);
            if (sendResult != null) {
                logger.info("send message to email = {},result={}", email, sendResult.getCode());
            }
        } else if (RegExUtil.checkMobile(telPhone)) {
            // 发短信
            params.put("password", plantPassword);
            params.put("tenant", tenantName);
            params.put("username", telPhone);
            SmsMessageReq smsMessageReq = new SmsMessageReq();
            smsMessageReq.setMobile(telPhone);
            smsMessageReq.setTemplateCode(smsTemplate);
            // SMS parameters travel as one JSON string, while the email request takes the map.
            smsMessageReq.setTemplateParamJson(JsonUtils.toJson(params));
            smsMessageReq.setTenantId(tenantId);
            smsMessageReq.setSignName("票税助手");
            logger.info("send message to telphone = {}", telPhone);
            BaseStatus sendResult = smsMessageFeignClient.send(String.valueOf(tenantId), smsMessageReq);
            if (sendResult != null) {
                logger.info("send message to phone = {},result={}", telPhone, sendResult.getCode());
            }
        } else {
            logger.warn("do not send any message, because of none email or telphone");
        }

    }

    /**
     * 密码校验
     *
     * @param accountId
     * @param password
     * @return
     */
    @Transactional(rollbackFor = {Exception.class})
    public Account checkPasswordByAccountId(Long accountId, String password) {
        // Verifies a password by account id. The method is transactional and the account is loaded
        // inside it, so a salt switch made by checkPassword on this managed entity is written at
        // commit even though nothing is saved explicitly.
        Optional<Account> optionalAccount = accountDao.findById(accountId);
        if (!optionalAccount.isPresent()) {
            throw new IllegalArgumentException("不存在的用户");
        }
        Account account = optionalAccount.get();
        PasswordCheckResultDto passwordCheckResultDto = this.checkPassword(password, account);
        if (passwordCheckResultDto.isPwdCorrect()) {
            account = passwordCheckResultDto.getAccount();
            return account;
        } else {
            throw new IllegalArgumentException("密码错误");
        }
    }

    /**
     * Looks up by login name; no match returns null so callers choose their own message, while
     * several matches throw with a data-error message.
     */
    private Account findAccountByUserName(String username) {
        List<Account> accountList = accountDao.findAllByLoginName(username);
        if (accountList == null || accountList.isEmpty()) {
            return null;
        }
        if (accountList.size() > 1) {
            throw new IllegalArgumentException("用户数据错误，请联系管理员核对账号信息！");
        }
        return accountList.get(0);
    }

    /**
     * 密码校验,匹配时按需更新账户的盐和密码
     *
     * @param decryptedPassword
     * @param definedSalt
     * @param existAccount
     * @return
     */
    public static PasswordCheckResultDto checkPassword(String decryptedPassword, String definedSalt, Account existAccount) {

        // Tries the stored salt first, then email, phone and username as salt, skipping blank ones
        // and any equal to the stored salt, since that hash was already tried. This order differs
        // from resetPassword, which tries username before email and phone. A fallback hit switches
        // the salt to that value, and the password written back is the hash that matched. Last
        // comes the unsalted MD5 form via loginResetPassword, and any exception there counts as a
        // wrong password. Changes are made in memory only; persisting them is up to the caller.
        PasswordCheckResultDto passwordCheckResult = new PasswordCheckResultDto();
        passwordCheckResult.setAccount(existAccount);

        if (StringUtils.isNotBlank(existAccount.getSalt())) {
            String encryptPassword = CryptUtils.encryptPassword(existAccount.getSalt(), decryptedPassword, definedSalt);
            if (encryptPassword.equals(existAccount.getPassword())) {
                passwordCheckResult.setPwdCorrect(true);
                return passwordCheckResult;
            }
        }

        if (StringUtils.isNotBlank(existAccount.getEmail()) && !StringUtils.equals(existAccount.getEmail(), existAccount.getSalt())) {
            String encodePwd = CryptUtils.encryptPassword(existAccount.getEmail(), decryptedPassword, definedSalt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResult.setPwdCorrect(true);
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getEmail());
                return passwordCheckResult;
            }

        }
        if (StringUtils.isNotBlank(existAccount.getTelPhone()) && !StringUtils.equals(existAccount.getTelPhone(), existAccount.getSalt())) {
            String encodePwd = CryptUtils.encryptPassword(existAccount.getTelPhone(), decryptedPassword, definedSalt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResult.setPwdCorrect(true);
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getTelPhone());
                return passwordCheckResult;
            }
        }
        if (StringUtils.isNotBlank(existAccount.getUsername()) && !StringUtils.equals(existAccount.getUsername(), existAccount.getSalt())) {
            String encodePwd = CryptUtils.encryptPassword(existAccount.getUsername(), decryptedPassword, definedSalt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResult.setPwdCorrect(true);
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getUsername());
                return passwordCheckResult;
            }
        }

        try {
            loginResetPassword(passwordCheckResult, existAccount, decryptedPassword, definedSalt);
            return passwordCheckResult;
        } catch (Exception e) {
            logger.warn("md5加密异常");
            passwordCheckResult.setPwdCorrect(false);
            return passwordCheckResult;
        }
    }

    /**
     * Decrypts with the AES key, keeping the input as given when decryption fails, then checks
     * with the configured global salt.
     */
    private PasswordCheckResultDto checkPassword(String inputPassword, Account existAccount) {
        String decryptedPassword;
        try {
            decryptedPassword = desPassword(inputPassword);
        } catch (Exception e) {
            decryptedPassword = inputPassword;
        }
        return checkPassword(decryptedPassword, salt, existAccount);
    }

    /**
     * Compares the stored value to MD5PwdUtil.encode of the plain password. On a match the hash is
     * rebuilt salted with the username, or the phone when it is blank, else the email, and that
     * value becomes the salt, so the next check succeeds on the first salted attempt.
     */
    private static PasswordCheckResultDto loginResetPassword(PasswordCheckResultDto passwordCheckResultDto, Account existAccount, String decryptedPassword, String salt) {
        String usesername = existAccount.getUsername();
        if (StringUtils.isBlank(usesername)) {
            if (StringUtils.isNotBlank(existAccount.getTelPhone())) {
                usesername = existAccount.getTelPhone();
            } else {
                usesername = existAccount.getEmail();
            }
        }
        if (StringUtils.equals(existAccount.getPassword(), MD5PwdUtil.encode(decryptedPassword))) {
            String encryptedPassword = CryptUtils.encryptPassword(usesername, decryptedPassword, salt);
            existAccount.setSalt(usesername);
            existAccount.setPassword(encryptedPassword);
            passwordCheckResultDto.setPwdCorrect(true);
        } else {
            passwordCheckResultDto.setPwdCorrect(false);
        }
        return passwordCheckResultDto;
    }

    /**
     * 密码校验
     *
     * @param username
     * @param password
     * @return
     */
    @Transactional(rollbackFor = {Exception.class})
    public Account checkPasswordByUserName(String username, String password) {
        // Same as checkPasswordByAccountId but finds the account by login name; duplicate login
        // names throw before any password is checked.
        Account account = findAccountByUserName(username);
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }
        PasswordCheckResultDto passwordCheckResultDto = this.checkPassword(password, account);
        if (passwordCheckResultDto.isPwdCorrect()) {
            account = passwordCheckResultDto.getAccount();
            return account;
        } else {
            throw new IllegalArgumentException("密码错误");
        }
    }

    /**
     * 更换绑定的手机号
     *
     * @param request
     */
    @Transactional(rollbackFor = {Exception.class})
    public void changePhone(AccountModel.Request.ChangePhone request) {

        // Changes the logged-in user's bound phone. Order: format check, SMS code sent to the new
        // number, password check, then re-hash. The new phone becomes the salt, so the hash must
        // be rebuilt from the plain password or it would no longer match. Whether the number is
        // already taken is checked by sendChangePhoneCode when the code is issued, not here.
        if (!RegExUtil.checkMobile(request.getPhone())) {
            throw new IllegalArgumentException("手机号码格式不正确");
        }

        // The context is logged at info level, but only when debug logging is enabled.
        if (logger.isDebugEnabled()) {
            logger.info("上下文信息：{}", UserInfoHolder.currentUser());
        }

        Long accountId = UserInfoHolder.currentUser().getAccountId();

        // The code must have been sent to the new number itself.
        boolean resp = this.messageService.checkAuthSmsCode(request.getCaptcha(), request.getPhone(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }

        // The plain password is decrypted here for the new hash, while checkPasswordByAccountId
        // receives the original input and decrypts it again on its own.
        String password;
        try {
            password = this.desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }
        //检查密码是否正确
        Account account = this.checkPasswordByAccountId(accountId, request.getPassword());
        String encryptPassword = CryptUtils.encryptPassword(request.getPhone(), password, salt);
        account.setPassword(encryptPassword);
        account.setSalt(request.getPhone());
        account.setTelPhone(request.getPhone());
        // Clears the bind-auth flag, as the other password-checked bind and change methods here
        // do.
        account.setBindAuthFlag(Boolean.FALSE);
        this.saveAndFlush(account);
    }

    /**
     * 绑定手机号
     *
     * @param request
     */
    @Transactional(rollbackFor = {Exception.class})
    public void bindPhone(AccountModel.Request.BindPhone request) {

        // Same flow as changePhone, but the account is found by the request's username instead of
        // the user context, so no logged-in user is needed. Whether the phone is already bound
        // elsewhere is not checked here.
        if (!RegExUtil.checkMobile(request.getPhone())) {
            throw new IllegalArgumentException("手机号码格式不正确");
        }
        boolean resp = this.messageService.checkAuthSmsCode(request.getCaptcha(), request.getPhone(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        //检查密码是否正确
        Account account = this.checkPasswordByUserName(request.getUsername(), request.getPassword());
        String password;
        try {
            password = this.desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }
        // The hash is rebuilt with the new phone as salt, matching the salt stored just after it.
        String encryptPassword = CryptUtils.encryptPassword(request.getPhone(), password, salt);
        account.setPassword(encryptPassword);
        account.setTelPhone(request.getPhone());
        account.setSalt(request.getPhone());
        account.setBindAuthFlag(Boolean.FALSE);
        this.saveAndFlush(account);
    }

    /**
     * 变更邮箱
     */
    @Transactional(rollbackFor = {Exception.class})
    public void changeEmail(AccountModel.Request.ChangeEmail request) {

        // Email counterpart of changePhone: the email code is checked, the password verified for
        // the current user, and the hash rebuilt with the new email as salt.
        if (!RegExUtil.checkEmail(request.getEmail())) {
            throw new IllegalArgumentException("邮箱格式不正确");
        }

        Long accountId = UserInfoHolder.currentUser().getAccountId();

        // 验证邮箱中的验证码
        boolean resp = this.messageService.checkAuthEmailCode(request.getCaptcha(), request.getEmail(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        //检查密码是否正确
        String password;
        try {
            password = this.desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }
        Account account = this.checkPasswordByAccountId(accountId, request.getPassword());
        String encryptPassword = CryptUtils.encryptPassword(request.getEmail(), password, salt);
        account.setPassword(encryptPassword);
        account.setEmail(request.getEmail());
        // The salt is read back from the email just set, so it equals request.getEmail().
        account.setSalt(account.getEmail());
        account.setBindAuthFlag(Boolean.FALSE);
        this.saveAndFlush(account);
    }

    /**
     * 绑定邮箱
     */
    @Transactional(rollbackFor = {Exception.class})
    public void bindEmail(AccountModel.Request.BindEmail request) {

        // Email counterpart of bindPhone, finding the account by the request's username.
        if (!RegExUtil.checkEmail(request.getEmail())) {
            throw new IllegalArgumentException("邮箱格式不正确");
        }
        // 验证邮箱中的验证码
        boolean resp = this.messageService.checkAuthEmailCode(request.getCaptcha(), request.getEmail(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        //检查密码是否正确
        String password;
        try {
            password = this.desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }
        Account account = this.checkPasswordByUserName(request.getUsername(), request.getPassword());
        String encryptPassword = CryptUtils.encryptPassword(request.getEmail(), password, salt);
        account.setPassword(encryptPassword);
        account.setEmail(request.getEmail());
        account.setSalt(account.getEmail());
        account.setBindAuthFlag(Boolean.FALSE);
        this.saveAndFlush(account);
    }


    /**
     * Strict decryption: any failure becomes IllegalArgumentException, with the cause logged only
     * at debug level. Callers that accept plain input wrap it in try/catch.
     */
    private String desPassword(String password) {
        try {
            return AESHelp.desEncrypt(aesKey, password);
        } catch (Exception e) {
            logger.debug("密码解析错误:{}", e.getMessage());
            throw new IllegalArgumentException("密码解析错误");
        }
    }

    /**
     * Lenient decryption that returns the input unchanged on any failure.
     */
    private String safeDesPassword(String password) {
        try {
            return AESHelp.desEncrypt(aesKey, password);
        } catch (Exception e) {
            return password;
        }
    }

    /**
     * Refuses a number already bound to an account before a code is issued; the returned value
     * comes straight from MessageService.
     */
    public String sendChangePhoneCode(String phone) {
        if (!RegExUtil.checkMobile(phone)) {
            throw new IllegalArgumentException("手机号码格式不正确");
        }
        Account account = accountDao.findByTelPhone(phone);
        if (null != account) {
            throw new IllegalArgumentException("该手机号已存在");
        }
        return messageService.sendAuthSmsCode(phone);
    }

    /**
     * Email counterpart of sendChangePhoneCode, refusing an address already bound to an account.
     */
    public String sendChangeEmailCode(String email) {
        if (!RegExUtil.checkEmail(email)) {
            throw new IllegalArgumentException("邮箱格式不正确");
        }
        Account account = accountDao.findByEmail(email);
        if (null != account) {
            throw new IllegalArgumentException("该邮箱已存在");
        }
        return messageService.sendAuthEmailCode(email);
    }


    /**
     * Picks where to send a code for a login name: the name itself when it is an email, else when
     * it is a mobile number, else the account's phone, else its email. Example: for login bob with
     * both phone and email stored, the SMS path is taken. With no usable channel it throws.
     */
    public String sendValidCode(String username) {
        Account account = this.findAccountByUserName(username);
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }
        boolean isEmail = false;
        boolean isPhone = false;
        String email = null;
        String phone = null;
        if(RegExUtil.checkEmail(username)){
            isEmail = true;
            email = username;
        }else if(RegExUtil.checkMobile(username)){
            isPhone = true;
            phone = username;
        } else if (account.getTelPhone() != null && RegExUtil.checkMobile(account.getTelPhone())) {
            isPhone = true;
            phone = account.getTelPhone();
        } else if (account.getEmail() != null && RegExUtil.checkEmail(account.getEmail())) {
            isEmail = true;
            email = account.getEmail();
        }
        if (isEmail) {
            return messageService.sendAuthEmailCode(email);
        } else if (isPhone) {
            return messageService.sendAuthSmsCode(phone);
        } else {
            throw new IllegalArgumentException("不存在的账号");
        }
    }


    /**
     * 修改密码
     *
     * @param request
     */
    @Transactional(rollbackFor = {Exception.class})
    public void updatePwd(AccountModel.ChangePwd request) {
        // Password reset by verification code. The channel is chosen the same way as in
        // sendValidCode, so the same login name leads to the same email or phone.
        Account account = this.findAccountByUserName(request.getUsername());
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }
        boolean isEmail = false;
        boolean isPhone = false;
        String email = null;
        String phone = null;

        if(RegExUtil.checkEmail(request.getUsername())){
            isEmail = true;
            email = request.getUsername();
        }else if(RegExUtil.checkMobile(request.getUsername())){
            isPhone = true;
            phone = request.getUsername();
        }else if (account.getTelPhone() != null && RegExUtil.checkMobile(account.getTelPhone())) {
            isPhone = true;
            phone = account.getTelPhone();
        } else if (account.getEmail() != null && RegExUtil.checkEmail(account.getEmail())) {
            isEmail = true;
            email = account.getEmail();
        }
        boolean resp;
        if (isEmail) {
            resp = this.messageService.checkAuthEmailCode(request.getValidCode(), email, request.getMsgId());
        } else if (isPhone) {
            resp = this.messageService.checkAuthSmsCode(request.getValidCode(), phone, request.getMsgId());
        } else {
            throw new IllegalArgumentException("手机号/邮箱格式不正确");
        }
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        // The new hash is salted with the login name as typed, and the salt column is set to it;
        // example: resetting via bob stores bob as salt even if the previous salt was the email.
        // The email or phone field is rewritten with the value the code went to, which for a plain
        // login name is the account's own value.
        String rawPassword = this.safeDesPassword(request.getPassword());
        String password = CryptUtils.encryptPassword(request.getUsername(), rawPassword, salt);
        if (password.equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能和原密码一样");
        }
        account.setRawPassword(rawPassword);
        account.setPassword(password);
        if (isEmail) {
            account.setEmail(email);
        } else {
            account.setTelPhone(phone);
        }
        account.setSalt(request.getUsername());
        this.saveAndFlush(account);
    }


    /**
     * Tenant-scoped lookup that returns every match and throws when there is none.
     */
    public List<Account> findByTenantCodeAndUsername(String tenantCode, String username) {
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(tenantCode, username, false);
        List<Account> accounts = accountDao.findAll(specification);
        if (accounts.isEmpty()) {
            throw new IllegalArgumentException("未找到账户实体(tenantCode:" + tenantCode + ",username:" + username);
        }
        return accounts;
    }

    @Transactional(rollbackFor = {Exception.class})
    public void unBindPhone(AccountModel.Request.UnBindPhone request) {
        // Unbinds the current user's phone after a password check against the current salt,
        // comparing hashes ignoring case. A failed decryption keeps the input as typed.
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        Account account = this.findById(accountId);
        String password;
        try {
            password = this.desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }

        String validPassword = CryptUtils.encryptPassword(account.getSalt(), password, salt);
        if (StringUtils.isBlank(account.getTelPhone())) {
            throw new IllegalArgumentException("未绑定手机号，不能解绑");
        }
        if (!account.getPassword().equalsIgnoreCase(validPassword)) {
            throw new IllegalArgumentException("密码错误");
        }
        // At least one other identifier must remain, since it also supplies the new salt below.
        if (StringUtils.isBlank(account.getUsername()) && StringUtils.isBlank(account.getEmail())) {
            throw new IllegalArgumentException("没有域账号与邮箱，手机号不能解绑");
        }
        // If the phone was the salt, the salt moves to username, else email, and the hash is
        // rebuilt; otherwise the same salt yields the same hash. The phone becomes an empty
        // string, not null.
        String accountSalt = account.getSalt();
        if (account.getTelPhone().equals(account.getSalt())) {
            accountSalt = StringUtils.isNotBlank(account.getUsername()) ? account.getUsername() : account.getEmail();
        }
        String encryptPassword = CryptUtils.encryptPassword(accountSalt, password, salt);
        account.setPassword(encryptPassword);
        account.setTelPhone("");
        account.setSalt(accountSalt);
        this.saveAndFlush(account);
    }




    @Transactional(rollbackFor = {Exception.class})
    public void unBindEmail(AccountModel.Request.UnBindEmail request) {
        // Email counterpart of unBindPhone. Here the password check runs before the check that an
        // email is bound, and a failed decryption silently keeps the input as typed.
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        Account account = this.findById(accountId);
        String password = request.getPassword();
        try {
            password = this.desPassword(request.getPassword());
        } catch (Exception e) {

        }

        // Holds the hash of the input under the current salt; it is compared to the stored hash
        // ignoring case.
        String validPassword = CryptUtils.encryptPassword(account.getSalt(), password, salt);
        if (!account.getPassword().equalsIgnoreCase(validPassword)) {
            throw new IllegalArgumentException("密码错误");
        }

        if (StringUtils.isBlank(account.getEmail())) {
            throw new IllegalArgumentException("未绑定邮箱，不能解绑");
        }

        if (StringUtils.isBlank(account.getUsername()) && StringUtils.isBlank(account.getTelPhone())) {
            throw new IllegalArgumentException("没有域账号与邮箱，手机号不能解绑");
        }
        String accountSalt = account.getSalt();
        // When the email was the salt, it moves to username, else phone, before the hash is
        // rebuilt.
        if (account.getEmail().equals(account.getSalt())) {
            accountSalt = StringUtils.isNotBlank(account.getUsername()) ? account.getUsername() : account.getTelPhone();
        }
        String encryptPassword = CryptUtils.encryptPassword(accountSalt, password, salt);
        account.setPassword(encryptPassword);
        account.setEmail("");
        account.setSalt(accountSalt);
        this.saveAndFlush(account);
    }


    /**
     * 修改密码(不需要输入验证码 密码需要加密)
     *
     * @param accountId 用户id
     * @param password  密码
     */
    @Transactional(rollbackFor = {Exception.class})
    public void changePassword(long accountId, String password) {
        // Sets a new password for an account id without a code. A blank salt falls back to email,
        // then phone, then username, an order different from the other fallbacks here. The input
        // must be decryptable, and the save goes through accountDao directly, so no account event
        // is published.
        Account existAccount = accountDao.findById(accountId).orElseThrow(()->new IllegalArgumentException("找不到对应的账户(" + accountId + ")"));
        String accountSalt = existAccount.getSalt();
        if (StringUtils.isEmpty(accountSalt)) {
            if (StringUtils.isNotEmpty(existAccount.getEmail())) {
                accountSalt = existAccount.getEmail();
            } else if (StringUtils.isNotEmpty(existAccount.getTelPhone())) {
                accountSalt = existAccount.getTelPhone();
            } else if (StringUtils.isNotEmpty(existAccount.getUsername())) {
                accountSalt = existAccount.getUsername();
            }
        }
        String rawPassword = this.desPassword(password);
        existAccount.setRawPassword(rawPassword);
        String encryptPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
        // 新密码和原密码不能一样
        if (encryptPassword.equals(existAccount.getPassword())) {
            throw new IllegalArgumentException("新密码不能和原密码一样");
        }
        existAccount.setSalt(accountSalt);
        existAccount.setPassword(encryptPassword);
        accountDao.saveAndFlush(existAccount);

    }

    /**
     * Delegates to the extended user DAO for the users linked to this account.
     */
    public List<AccountUserDTO> accountUserList(long accountId) {
        return accountUserExtendDao.findUserByAccountId(accountId);
    }

    /**
     * 更新登录时间
     *
     * @param accountId
     */
    @Transactional(rollbackFor = {Exception.class})
    public void updateLastLoginTime(Long accountId) {
        // A missing account only logs a warning. No field is changed before the save, and the DAO
        // is called directly, so nothing is published.
        Optional<Account> optionalAccount = accountDao.findById(accountId);
        if (!optionalAccount.isPresent()) {
            logger.warn("更新登录时间失败，accountId:{}", accountId);
            return;
        }
        Account account = optionalAccount.get();
        accountDao.saveAndFlush(account);
    }

    /**
     * Saves, then publishes the stored entity through AccountPubSubService. Methods that call
     * accountDao.saveAndFlush directly, such as changePassword, updateDoubleAuth and
     * updateBindAuth, skip the publish.
     */
    public Account saveAndFlush(Account account) {
        account = accountDao.saveAndFlush(account);
        accountPubSubService.publish(account);
        return account;
    }

    /**
     * Returns the stored hash, or null for an unknown id instead of throwing.
     */
    public String getEncryptedPwd(Long accountId) {
        Optional<Account> account = accountDao.findById(accountId);
        return account.map(Account::getPassword).orElse(null);
    }

    public void updateDoubleAuth(long accountId, boolean status) {
        Optional<Account> accountOptional = accountDao.findById(accountId);
        if (accountOptional.isPresent()) {
            Account account = accountOptional.get();
            account.setDoubleAuthFlag(status);
            accountDao.saveAndFlush(account);
        } else {
            throw new IllegalArgumentException("账号不存在！");
        }
    }

    /**
     * Same shape as updateDoubleAuth, for the bind-auth flag: not published, and an unknown id
     * throws.
     */
    public void updateBindAuth(long accountId, boolean status) {
        Optional<Account> accountOptional = accountDao.findById(accountId);
        if (accountOptional.isPresent()) {
            Account account = accountOptional.get();
            account.setBindAuthFlag(status);
            accountDao.saveAndFlush(account);
        } else {
            throw new IllegalArgumentException("账号不存在！");
        }
    }

    public void bindWithoutPassword(AccountModel.Request.UpdateAccountWithoutPassword request) {
        // Binds a phone or email to the current user after checkParams has verified format and
        // code; the target must not already be any account's login name. A bind type other than
        // phone or email skips both checks and sets nothing, but the account is still saved and
        // published.
        IAuthorizedUser user = UserInfoHolder.currentUser();
        if (user == null) {
            throw new IllegalArgumentException("没有合法上下文");
        }

        Account account = checkParams(request, user.getAccountId());
        // The target is checked as a login name, so it conflicts with a match in any identifier
        // the DAO searches.
        List<Account> accountList = this.accountDao.findAllByLoginName(request.getBindTarget());
        if (!CollectionUtils.isEmpty(accountList)) {
            throw new IllegalArgumentException(request.getBindTarget() + "已存在");
        }

        if ("phone".equals(request.getBindType())) {
            account.setTelPhone(request.getBindTarget());
        }

        if ("email".equals(request.getBindType())) {
            account.setEmail(request.getBindTarget());
        }
        saveAndFlush(account);
    }

    public void changeBindWithoutPassword(AccountModel.Request.UpdateAccountWithoutPassword request) {
        // Like bindWithoutPassword, but checks only the matching field: a target already on this
        // account returns without saving, one on another account throws, and otherwise the value
        // is written and published.
        IAuthorizedUser user = UserInfoHolder.currentUser();
        if (user == null) {
            throw new IllegalArgumentException("没有合法上下文");
        }
        Account account = checkParams(request, user.getAccountId());
        if ("phone".equals(request.getBindType())) {
            Account accountInDb = accountDao.findByTelPhone(request.getBindTarget());
            if (accountInDb != null) {
                if (account.getAccountId().equals(accountInDb.getAccountId())) {
                    return;
                } else {
                    throw new IllegalArgumentException(request.getBindTarget() + "已存在");
                }
            }
            if (StringUtils.isEmpty(account.getTelPhone()) || !account.getTelPhone().equals(request.getBindTarget())) {
                account.setTelPhone(request.getBindTarget());
                saveAndFlush(account);
            }
        }

        if ("email".equals(request.getBindType())) {
            Account accountInDb = accountDao.findByEmail(request.getBindTarget());
            if (accountInDb != null) {
                if (account.getAccountId().equals(accountInDb.getAccountId())) {
                    return;
                } else {
                    throw new IllegalArgumentException(request.getBindTarget() + "已存在");
                }
            }
            if (StringUtils.isEmpty(account.getEmail()) || !account.getEmail().equals(request.getBindTarget())) {
                account.setEmail(request.getBindTarget());
                saveAndFlush(account);
            }
        }
    }

    /**
     * Checks format and the matching verification code for phone or email bind types, then loads
     * the account; other types go straight to the load. A missing account throws.
     */
    private Account checkParams(AccountModel.Request.UpdateAccountWithoutPassword request, Long accountId) {

        String bindType = request.getBindType();
        if ("phone".equals(bindType)) {
            if (!RegExUtil.checkMobile(request.getBindTarget())) {
                throw new IllegalArgumentException("非法的手机号");
            }
            //验证手机验证码
            boolean resp = messageService.checkAuthSmsCode(request.getCaptcha(), request.getBindTarget(), request.getMsgId());
            if (!resp) {
                throw new IllegalArgumentException("验证码错误");
            }
        }
        if ("email".equals(bindType)) {
            if (!RegExUtil.checkEmail(request.getBindTarget())) {
                throw new IllegalArgumentException("邮箱格式不正确");
            }
            //验证邮箱验证码
            boolean resp = messageService.checkAuthEmailCode(request.getCaptcha(), request.getBindTarget(), request.getMsgId());
            if (!resp) {
                throw new IllegalArgumentException("验证码错误");
            }
        }
        Account account = accountDao.findById(accountId).orElse(null);
        if (account == null) {
            throw new IllegalArgumentException("账号不存在");
        }
        return account;
    }

}
