/*
 * Manages login accounts: finding them by email, phone or username, creating or merging them,
 * checking passwords, rotating passwords, and binding or unbinding a phone or email after a
 * verification code passes. Clients send passwords AES-encrypted under the configured key.
 * desPassword decrypts them and throws on failure, while safeDesPassword falls back to the input
 * as given. CryptUtils.encryptPassword then hashes the plain text with a per-account salt plus the
 * global configured salt. The stored salt is not reliably set, so verification tries the stored
 * salt, then the contact fields and username, then older encodings, and rewrites salt and hash
 * when a fallback matches. Most writes go through saveAndFlush, which persists and then publishes
 * the account on the pub/sub service, and several methods read the caller from UserInfoHolder, so
 * they need an authenticated request context.
 */
package com.calnelor.business.account.service;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.business.account.dto.PasswordCheckResultDto;
import com.calnelor.business.message.service.MessageService;
import com.calnelor.business.messagebus.AccountPubSubService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.LoginLogDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.user.AccountUserExtendDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.dto.user.AccountUserDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.LoginLog;
import com.calnelor.entity.Tenant;
import com.calnelor.event.model.AccountCreatedMessageEvent;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.feign.tenant.message.EmailContentFeignClient;
import com.calnelor.feign.tenant.message.SmsMessageFeignClient;
import com.calnelor.query.AccountQueryHelper;
import com.calnelor.query.TenantQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.utils.CryptUtils;
import com.calnelor.utils.AESHelp;
import com.calnelor.utils.PropertiesUtils;
import com.calnelor.utils.RegExUtil;
import com.calnelor.utils.password.MD5PwdUtil;
import com.xforececlound.message.model.BaseStatus;
import com.xforececlound.message.model.EmailContentReq;
import com.xforececlound.message.model.SmsMessageReq;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.web.utils.JsonUtils;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 用户管理
 */
@Service
public class AccountService implements ApplicationEventPublisherAware {
    private static final Logger log = LoggerFactory.getLogger(AccountService.class);

    /**
     * One shared generator for the random initial passwords made in save; SecureRandom can be used
     * from several threads, so a single static instance serves every call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AccountDao accountDao;
    private final TenantDao tenantDao;
    private final LoginLogDao loginLogDao;
    private final EmailContentFeignClient emailContentFeignClient;
    private final SmsMessageFeignClient smsMessageFeignClient;
    private final MessageService messageService;
    private final RedisTemplate<String, String> redisTemplate;
    private final AccountUserExtendDao accountUserExtendDao;
    private final AccountPubSubService accountPubSubService;
    /**
     * Runs the email-code check and the SMS-code check of updatePwd side by side.
     */
    private final ThreadPoolExecutor executorPool;
    /**
     * PHONE and EMAIL are the bind-type values the without-password bind methods compare against.
     * A bind type that equals neither skips the code check in checkParams and leaves both contact
     * fields alone.
     */
    private final String PHONE = "phone";
    private final String EMAIL = "email";

    /**
     * Global salt passed as the third argument of every CryptUtils.encryptPassword call here, next
     * to each account's own salt. When the property is absent, Spring injects an empty string.
     */
    @Value("${tenant.security.password.salt:}")
    private String salt;

    /**
     * Key that desPassword and safeDesPassword hand to AESHelp.desEncrypt. The placeholder has no
     * default, so the context fails to start if the property is missing.
     */
    @Value("${tenant.security.password.aes-key}")
    private String aesKey;

    /**
     * Set by Spring through the ApplicationEventPublisherAware callback; save uses it to publish
     * the account-created event before sending the notice.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Constructor injection; the executor is the bean qualified asyncThreadPoolExecutor and is
     * used only by updatePwd.
     */
    public AccountService(AccountDao accountDao,
                          TenantDao tenantDao,
                          LoginLogDao loginLogDao,
                          EmailContentFeignClient emailContentFeignClient,
                          SmsMessageFeignClient smsMessageFeignClient,
                          MessageService messageService,
                          RedisTemplate<String, String> redisTemplate,
                          AccountUserExtendDao accountUserExtendDao,
                          AccountPubSubService accountPubSubService,
                          @Qualifier("asyncThreadPoolExecutor") ThreadPoolExecutor threadPoolExecutor) {
        this.accountDao = accountDao;
        this.tenantDao = tenantDao;
        this.loginLogDao = loginLogDao;
        this.emailContentFeignClient = emailContentFeignClient;
        this.smsMessageFeignClient = smsMessageFeignClient;
        this.messageService = messageService;
        this.redisTemplate = redisTemplate;
        this.accountUserExtendDao = accountUserExtendDao;
        this.accountPubSubService = accountPubSubService;
        this.executorPool = threadPoolExecutor;
    }

    @Override
    public void setApplicationEventPublisher(@NotNull ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Tries email, then phone, then username, each through findAccountByUserName, and stops at the
     * first hit. If the email matches an account, the phone and username are not consulted. Throws
     * when all three are blank or when none match, and also throws from findAccountByUserName when
     * one value matches more than one account.
     */
    public Account findOneByLogin(AccountModel.Request.Login login) {
        if (StringUtils.isBlank(login.getEmail())
                && StringUtils.isBlank(login.getTelPhone())
                && StringUtils.isBlank(login.getUsername())) {
            throw new IllegalArgumentException("用户名不能为空");
        }
        Account account = null;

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
     * Looks up by username with a null tenant code. When several accounts match, it logs a warning
     * and returns the first from the DAO, so callers must not rely on which one they get; an empty
     * result throws.
     */
    public Account findOneByUsername(String username) {
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(
                (String) null,
                username,
                false
        );
        List<Account> accounts = accountDao.findAll(specification);

        if (CollectionUtils.isEmpty(accounts)) {
            throw new IllegalArgumentException("未找到账户实体(" + username + ")");
        }

        if (accounts.size() > 1) {
            log.warn("用户名不唯一 username:{}", username);
        }

        return accounts.get(0);
    }

    /**
     * Same lookup as the one-argument overload, but the tenant code goes into the specification,
     * and the error and warning messages carry both values.
     */
    public Account findOneByUsername(String tenantCode, String username) {
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(
                tenantCode,
                username,
                false
        );
        List<Account> accounts = accountDao.findAll(specification);

        if (CollectionUtils.isEmpty(accounts)) {
            throw new IllegalArgumentException("未找到账户实体(" + tenantCode + "," + username + ")");
        }

        if (accounts.size() > 1) {
            log.warn("用户名不唯一 tenantCode:{},username:{}", tenantCode, username);
        }

        return accounts.get(0);
    }

    /**
     * Chooses how to query from the username's shape. For one hard-coded tenant code with a
     * non-empty username, or when the username is an email or a mobile number, it queries with the
     * tenant code and the name unchanged. Otherwise it drops the tenant filter and queries for the
     * tenant-prefixed name. Example: tenant "abc" and "user1" gives "abcuser1", while "abcuser1"
     * stays as it is because the prefix is already present; the prefix test is case-sensitive.
     */
    public Account findOneByUsernameV2(String tenantCode, String username) {
        if ("wilmar".equalsIgnoreCase(tenantCode) && StringUtils.isNotEmpty(username)) {
            return findOneByUsername(tenantCode, username);
        }
        if (RegExUtil.checkEmail(username) || RegExUtil.checkMobile(username)) {
            return findOneByUsername(tenantCode, username);
        }

        return findOneByUsername(StringUtils.prependIfMissing(username, tenantCode));
    }

    /**
     * 通过开放的属性查询账号信息
     */
    public Account findOneByQuery(AccountModel.Request.Login query) {
        // Unlike findOneByUsername, a missing account yields null rather than an exception; save
        // and the tenant-aware create rely on that null to tell "new" from "exists".
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(
                query);
        List<Account> accountList = accountDao.findAll(specification);
        if (CollectionUtils.isEmpty(accountList)) {
            return null;
        }
        if (accountList.size() > 1) {
            log.warn("用户名不唯一：{}", query.toString());
        }

        return accountList.get(0);
    }

    /**
     * 通过开放的属性查询账号列表
     */
    public List<Account> findAllByQuery(AccountModel.Request.Login query) {
        // Same specification as findOneByQuery, but it returns every match, possibly an empty
        // list, so callers can detect duplicates.
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(
                query);
        return accountDao.findAll(specification);
    }

    /**
     * Overwrites the caller's attribute set with the single name tenantId before calling
     * findAttributes, so the passed login object is changed as a side effect.
     */
    public List<Long> findTenantIdsByLogin(AccountModel.Request.Login login) {
        login.setAttributes(Stream.of("tenantId").collect(Collectors.toSet()));
        return accountDao.findAttributes(login, Sort.unsorted());
    }

    @Transactional(rollbackFor = Exception.class)
    public void resetPassword(AccountModel.Request.ChangePassword request) {
        String username = request.getUsername();
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(
                (String) null,
                username,
                false
        );
        Account account = accountDao.findOne(specification).orElseThrow(() -> new IllegalArgumentException("未找到账号实体"));

        log.info("username = " + username);

        String accountSalt = account.getSalt();
        boolean match = false;
        String rawOriginalPassword = safeDesPassword(request.getOriginalPassword());
        String rawPassword = safeDesPassword(request.getPassword());
        // Records the decoded new password on the entity before verification; if verification
        // throws, the rollback drops this change.
        account.setRawPassword(rawPassword);
        String originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawOriginalPassword, salt);
        log.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
        if (originalEncryptedPassword.equals(account.getPassword())) {
            match = true;
        }

        // 第一次出问题：有的底层表没有盐值数据
        if (!match) {
            accountSalt = account.getUsername();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawOriginalPassword, salt);
            log.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;

                // 对当前数据进行修正
                account.setSalt(account.getUsername());
            }
        }
        // 第二次出问题：登录是以email登录的，但是没有相应的盐值记录
        if (!match) {
            accountSalt = account.getEmail();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawOriginalPassword, salt);
            log.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;

                // 对当前数据进行修正
                account.setSalt(account.getEmail());
            }
        }
        // 第三次出问题：登录是以telPhone登录的，但是没有相应的盐值记录
        if (!match) {
            accountSalt = account.getTelPhone();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawOriginalPassword, salt);
            log.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;

                // 对当前数据进行修正
                account.setSalt(account.getTelPhone());
            }
        }
        // 第四次出问题：原来的加密方式是没有盐值的
        if (!match) {
            // 上一个版本的加密方式
            String oldEncryptedPassword = CryptUtils.encode(rawOriginalPassword);
            if (!oldEncryptedPassword.equals(account.getPassword())) {
                throw new IllegalArgumentException("未找到账号:" + request.getUsername());
            }
            // A legacy match with no stored salt picks one in the order username, phone, email. An
            // existing non-blank salt is kept as it is, even though the old hash did not use it.
            if (StringUtils.isBlank(account.getSalt())) {
                account.setSalt(StringUtils.isNotBlank(account.getUsername()) ? account.getUsername()
                        : StringUtils.isNotBlank(account.getTelPhone()) ? account.getTelPhone() : account.getEmail());
            }
        }
        // Example: if the username fallback matched, account.getSalt() now holds the username, so
        // the new password is hashed with the username plus the global salt.
        String encryptedPassword = CryptUtils.encryptPassword(account.getSalt(), rawPassword, salt);

        // The comparison is meaningful because the stored hash and the new hash share a salt
        // whenever one of the salted branches matched.
        if (encryptedPassword.equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能与旧密码重复");
        }
        account.setPassword(encryptedPassword);
        // 修改用户密码后，不需要再弹窗提示用户修改密码
        account.setChangePasswordFlag(false);

        // Saves and publishes through saveAndFlush; the transaction then commits the corrected
        // salt together with the new hash.
        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updatePasswordCiphertext(AccountModel.Request.UpdatePasswordCiphertext request) {
        Account account = findById(request.getAccountId());
        // An unchanged value is a no-op: nothing is saved and nothing is published.
        if (request.getPassword().equals(account.getPassword())) {
            return;
        }

        log.info("修改明文密码成功，accountId = {}", request.getAccountId());

        if (request.getPassword().equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能与旧密码重复");
        }
        account.setPassword(request.getPassword());
        account.setChangePasswordFlag(false);

        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void resetCurrentUserPassword(AccountModel.Request.ChangeCurrentPassword request) {
        final String at = "@";
        boolean resp;
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Account account = accountDao.findById(authorizedUser.getAccountId())
                .orElseThrow(() -> new IllegalArgumentException("未找到账号实体(" + authorizedUser.getAccountId() + ")"));
        if (!StringUtils.equalsIgnoreCase(request.getAccount(), account.getEmail())
                && !StringUtils.equals(request.getAccount(), account.getTelPhone())) {
            throw new IllegalArgumentException("账号信息不匹配");
        }

        // The presence of "@" selects the channel. Because the value was just matched against the
        // account, an email-shaped value reaches the email-code check and a phone value reaches
        // the SMS-code check.
        if (request.getAccount().contains(at)) {
            resp = messageService.checkAuthEmailCode(request.getValidCode(), request.getAccount(), request.getMsgId());
        } else {
            resp = messageService.checkAuthSmsCode(request.getValidCode(), request.getAccount(), request.getMsgId());
        }
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }

        // Strict decoding: input that cannot be decrypted fails here with "密码解析错误" instead of
        // being used as plain text.
        String decryptedPassword = desPassword(request.getPassword());
        String dynamicSalt = account.getSalt();
        // A blank stored salt is filled from username, then phone, then email. If all three are
        // blank, the salt stays blank and is hashed as such.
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
            throw new IllegalArgumentException("新密码不能与旧密码重复");
        }
        account.setRawPassword(decryptedPassword);
        account.setPassword(encryptedPassword);
        // Saving the salt that was chosen means the next login matches in the first, stored-salt
        // branch of checkPassword.
        account.setSalt(dynamicSalt);

        saveAndFlush(account);
    }

    /**
     * Pages over accounts using the specification AccountQueryHelper builds from the query model.
     */
    public Page<Account> page(AccountModel.Request.Query query, Pageable pageable) {
        Specification<Account> specification = AccountQueryHelper.querySpecification(query);
        return accountDao.findAll(specification, pageable);

    }

    public Page<Account> page(Specification<Account> specification, Pageable pageable) {
        return accountDao.findAll(specification, pageable);
    }

    /**
     * Streams the DAO result in parallel; collecting to a list keeps encounter order, so the
     * requested sort survives.
     */
    public List<Account> list(AccountModel.Request.Query query, Sort sort) {
        Specification<Account> specification = AccountQueryHelper.querySpecification(query);
        Iterable<Account> iterable = accountDao.findAll(specification, sort);
        List<Account> list = StreamSupport.stream(iterable.spliterator(), true)
                .collect(Collectors.toList());
        return list;

    }

    public List<Account> list(Specification<Account> specification, Sort sort) {
        return accountDao.findAll(specification, sort);
    }

    @Transactional(rollbackFor = Exception.class)
    public Account create(AccountModel.Request.Save model) {
        return save(null, model, model.getEnableSendMsg(), model.isRandomPassword(), false, model.getUpdateIgnoreProperties(), model.isUsernameNoTenantCodeFlag());
    }

    /**
     * 直接保存原始的密码
     */
    @Transactional(rollbackFor = Exception.class)
    public <S extends AccountModel.Request.Save> Account saveOriginPassword(S model) {
        Account entity = null;
        // A null id becomes 0, and any id that is not positive takes the lookup-by-contact path.
        long accountId = (long) ObjectUtils.defaultIfNull(model.getAccountId(), 0L);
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
        BeanUtils.copyProperties(model, entity);

        return accountDao.saveAndFlush(entity);
    }

    /**
     * Returns true or throws; it never returns false. checkPassword may correct the account's salt
     * and hash when a fallback matches, but nothing is saved here, so the caller must persist
     * existAccount to keep that correction.
     */
    public boolean validPassword(AccountModel.Request.Login login, Account existAccount) {
        PasswordCheckResultDto passwordCheckResultDto = checkPassword(login.getPassword(), existAccount);

        if (passwordCheckResultDto.isPwdCorrect()) {
            return true;
        }

        // 密码错误
        String message = "用户名密码错误";
        log.info(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * 保存登录账号
     */
    public Account save(Tenant tenant, AccountModel.Request.Save model, Boolean isEnableSendMsg, Boolean isRandomPassword, Boolean isMergeAccount, Set<String> updateIgnoreProperties, Boolean isUsernameWithoutTenantCode) {
        log.info("isEnableSendMsg = {}, isRandomPassword = {}, isMergeAccount = {}", isEnableSendMsg, isRandomPassword, isMergeAccount);

        Account entity;
        long accountId = (long) ObjectUtils.defaultIfNull(model.getAccountId(), 0L);
        // Must run before model.getSalt() is read further down, since the password hash and the
        // stored salt both come from it.
        model.fillSalt();

        // 是否更新电话(updateIgnoreProperties.contains("telPhone") = false)
        boolean updateTelphone = true;
        // 是否更新邮箱(updateIgnoreProperties.contains("email") = false)
        boolean updateEmail = true;
        // 是否更新用户名(updateIgnoreProperties.contains("username") = false)
        boolean updateUsername = true;
        // 是否更新密码(updateIgnoreProperties.contains("password") = false)
        boolean updatePassword = true;
        // 是否更新盐值(updateIgnoreProperties.contains("salt") = false)
        boolean updateSalt = true;

        boolean isNew;
        String username = model.getUsername();

        // A missing tenant or a null tenant code gives "", and with "" processUsername leaves
        // every username unchanged.
        String tenantCode = tenant != null ? StringUtils.defaultString(tenant.getTenantCode()) : "";

        // Computed before the lookup so the duplicate check searches for the form that will
        // actually be stored.
        String processedUsername = processUsername(tenantCode, username, isUsernameWithoutTenantCode, model.getType());

        // A positive id must refer to an existing account (findById throws otherwise). Anything
        // else is resolved by looking up the model's email, phone and processed username.
        if (accountId > 0) {
            entity = findById(accountId);
            isNew = false;
        } else {
            AccountModel.Request.Login query = new AccountModel.Request.Login();
            query.setEmail(model.getEmail());
            query.setTelPhone(model.getTelPhone());
            query.setUsername(processedUsername);
            entity = findOneByQuery(query);
            if (entity == null) {
                entity = new Account();
                isNew = true;
            } else if (!isMergeAccount) {
                String message = "已存在该账号(email:" + model.getEmail() + ",telPhone:" + model.getTelPhone() + ",username:" + model.getUsername() + ")";
                throw new IllegalArgumentException(message);
            } else {
                // 新增模式但需要合并，未知指定覆盖还是不覆盖！定义为不覆盖
                isNew = false;
            }

        }

        if (tenant != null) {
            entity.setTenantId(tenant.getTenantId());
        }

        // Blank contact fields and username become null on the model before any of them are copied
        // to the entity.
        if (StringUtils.isBlank(model.getEmail())) {
            model.setEmail(null);
        }

        if (StringUtils.isBlank(model.getTelPhone())) {
            model.setTelPhone(null);
        }

        if (StringUtils.isBlank(model.getUsername())) {
            model.setUsername(null);
        }

        if (isNew) {
            // Username is excluded from the copy because it is set further down from
            // processedUsername, not from the raw model value.
            BeanUtils.copyProperties(model, entity, Stream.of("username").toArray(String[]::new));
        } else {
            // Adds "username" to the caller's own set when it is non-empty, so that set must be
            // mutable and the caller sees the change. Because username is always added on this
            // path, updateUsername ends up false for every existing entity.
            if (!CollectionUtils.isEmpty(updateIgnoreProperties)) {
                updateIgnoreProperties.add("username");
            } else {
                updateIgnoreProperties = Stream.of("username").collect(Collectors.toSet());
            }
            BeanUtils.copyProperties(model, entity, updateIgnoreProperties.stream().distinct().toArray(String[]::new));
            // Matching here ignores case, while the exclusion passed to copyProperties uses the
            // names exactly as given. On the new-entity path the ignore set is not read, so every
            // update flag stays true.
            if (!CollectionUtils.isEmpty(updateIgnoreProperties)) {
                for (String updateIgnoreProperty : updateIgnoreProperties) {
                    if ("telPhone".equalsIgnoreCase(updateIgnoreProperty)) {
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

        // For OTHER accounts the username is the tenant-prefixed form and contact fields are not
        // set here. Other types take phone and email from the model, respecting the ignore flags.
        if (AccountType.OTHER.equals(model.getType())) {
            if (updateUsername) {
                entity.setUsername(processedUsername);
            }
        } else {
            if (StringUtils.isNotBlank(model.getTelPhone()) && updateTelphone) {
                entity.setTelPhone(model.getTelPhone());
            }

            if (StringUtils.isNotBlank(model.getEmail()) && updateEmail) {
                entity.setEmail(model.getEmail());
            }

            if (StringUtils.isBlank(model.getTelPhone()) && StringUtils.isBlank(model.getEmail())) {
                if (!StringUtils.isNotBlank(model.getUsername())) {
                    throw new IllegalArgumentException("没有定义合法用户名");
                }
                if (StringUtils.contains(model.getUsername(), "@")) {
                    if (StringUtils.isBlank(entity.getEmail()) && updateEmail) {
                        entity.setEmail(model.getUsername());
                    }
                } else if (RegExUtil.checkMobile(model.getUsername())) {
                    if (StringUtils.isBlank(entity.getTelPhone()) && updateTelphone) {
                        entity.setTelPhone(model.getUsername());
                    }
                }
            }
        }

        Long tenantId = null;
        String tenantName = null;
        if (tenant != null) {
            tenantId = tenant.getTenantId();
            tenantName = tenant.getTenantName();
        }
        String password;
        // Keyed on the model's id being null, not on isNew, so a merged account found by lookup
        // also gets its password re-hashed here. An explicit id of 0 takes the lookup path above
        // but skips this block.
        if (model.getAccountId() == null) {
            if (StringUtils.isBlank(model.getPassword())) {
                // 随机密码
                if (isRandomPassword != null && isRandomPassword || model.isRandomPassword()) {
                    password = RandomStringUtils.random(8, 0, 0, true, false, null, RANDOM);
                    log.info("用户(username:{}, telphone:{}, email:{})已生成随机密码", model.getUsername(), model.getTelPhone(), model.getEmail());
                } else {
                    throw new IllegalArgumentException("没有定义密码");
                }
            } else {
                // Only a supplied password is recorded as the raw password; a generated one is
                // not.
                password = model.getPassword();
                entity.setRawPassword(password);
            }

            // With a null model salt no hash is written at all; ignoring "password" in the update
            // set also suppresses it.
            if (model.getSalt() != null && updatePassword) {
                String encryptedPassword = CryptUtils.encryptPassword(model.getSalt(), password, salt);
                entity.setPassword(encryptedPassword);
            }
            // Writes the model's salt even when it is null, unless "salt" is in the ignore set.
            if (updateSalt) {
                entity.setSalt(model.getSalt());
            }

            // Publishes an INSERT post-save event and then sends the notice directly. Any
            // exception from either, including from listeners that run synchronously, is logged
            // and swallowed so that the account is still saved.
            if (isEnableSendMsg != null && isEnableSendMsg) {
                try {
                    AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo = model.getCustomizedNoticeInfo();
                    log.info("isEnableSendMsg, this.sendMessage(tenantId:{}, email:{}, telphone:{}, password:*, tenantName:{}, username:{})",
                            tenantId, entity.getEmail(), entity.getTelPhone(), tenantName, username);
                    AccountCreatedMessageEvent accountCreatedMessage = AccountCreatedMessageEvent.builder()
                            .tenantId(tenantId)
                            .email(entity.getEmail())
                            .telPhone(entity.getTelPhone())
                            .tenantName(tenantName)
                            .username(username)
                            .customizedNoticeInfo(customizedNoticeInfo)
                            .build();
                    applicationEventPublisher.publishEvent(new EntityPostSaveEvent(RevisionMetadata.RevisionType.INSERT, accountCreatedMessage));
                    // The plain password, supplied or generated, is handed on so the notice
                    // template can include it; the message carries the model's username before
                    // tenant processing.
                    this.sendMessage(tenantId, entity.getEmail(), entity.getTelPhone(), password, tenantName, username, customizedNoticeInfo);
                } catch (Exception e) {
                    log.warn("信息发送异常", e);
                }
            }
        }

        // Whenever a tenant is given, each pass through save clears the double-auth flag.
        if (tenantId != null) {
            entity.setTenantId(tenantId);
            entity.setDoubleAuthFlag(false);
        }

        // For non-OTHER types the username is stored only when it differs, ignoring case, from
        // both the phone and the email; updateUsername is not consulted on this branch. Example:
        // username equal to the phone is not stored as a username, while "user1" under tenant
        // "abc" is stored as "abcuser1".
        if (AccountType.OTHER.equals(model.getType())) {
            if (model.getUsername() != null && updateUsername) {
                entity.setUsername(processedUsername);
            }
        } else {
            if (model.getUsername() != null) { // 用户名与电话和邮箱都不同时才设置为登录用户名
                boolean isNotPhone = !model.getUsername().equalsIgnoreCase(entity.getTelPhone());
                boolean isNotEmail = !model.getUsername().equalsIgnoreCase(entity.getEmail());
                if (isNotPhone && isNotEmail) {
                    entity.setUsername(processedUsername);
                }
            }
        }

        return saveAndFlush(entity);
    }

    /**
     * 更新登录账号
     */
    @Transactional(rollbackFor = Exception.class)
    public Account update(long accountId, AccountModel.Request.Save model) {

        Account existEntity = findById(accountId);
        BeanUtils.copyProperties(model, existEntity, Stream.of("accountId", "password", "salt").toArray(String[]::new));

        AccountModel.Request.Login query = new AccountModel.Request.Login();
        query.setEmail(model.getEmail());
        query.setTelPhone(model.getTelPhone());
        query.setUsername(model.getUsername());
        List<Account> accountList = findAllByQuery(query);
        if (accountList != null) {
            for (Account account : accountList) {
                if (!Objects.equals(account.getAccountId(), existEntity.getAccountId())) {
                    log.debug("查询到的账号(" + account.getAccountId() + ")不是当前需要更新的账号("
                            + existEntity.getAccountId() + ")");
                    throw new IllegalArgumentException("账号已经存在: (email:" + model.getEmail()
                            + ",telphone:" + model.getTelPhone() + ",username:" + model.getUsername()
                            + ")");
                }

            }
        }

        return saveAndFlush(existEntity);

    }


    /**
     * 新增登录账号（可选合并）
     */
    public Account create(Tenant tenant, String telphone, String email, String username, String password, Integer status, AccountType type,
                          boolean isEnableSendMsg, boolean isRandomPassword, boolean isMergeAccount, boolean changePasswordFlag, Set<String> updateIgnoreProperties, AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo, boolean isUsernameWithoutTenantCode) {
        log.info("telphone = {}, email = {}, username = {}, status = {}, isMergeAccount = {}, isEnableSendMsg = {}, changePasswordFlag = {}", telphone, email, username, status, isMergeAccount, isEnableSendMsg, changePasswordFlag);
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
        String processedUsername = username;
        if (StringUtils.isNotBlank(username)) {
            processedUsername = this.processUsername(tenant != null ? StringUtils.defaultString(tenant.getTenantCode()) : "", username, isUsernameWithoutTenantCode, type);
            query.setUsername(processedUsername);
        }

        List<Account> accountList = findAllByQuery(query);
        if (CollectionUtils.isEmpty(accountList)) {
            // The Save model gets the raw username; save applies processUsername with the same
            // tenant and flags, so the stored form matches the one queried here.
            AccountModel.Request.Save newAccount = new AccountModel.Request.Save();
            newAccount.setTelPhone(telphone);
            newAccount.setEmail(email);
            newAccount.setUsername(username);
            newAccount.setPassword(password);
            newAccount.setStatus(status);
            newAccount.setType(type);
            newAccount.setEnableSendMsg(isEnableSendMsg);
            newAccount.setChangePasswordFlag(changePasswordFlag);
            newAccount.setCustomizedNoticeInfo(customizedNoticeInfo);

            account = save(tenant, newAccount, isEnableSendMsg, isRandomPassword, isMergeAccount, updateIgnoreProperties, isUsernameWithoutTenantCode);
        } else {
            String message = "账号已经存在: (email:" + email + ",telphone:" + telphone + ",username:" + username + ")";
            log.warn(message);
            if (accountList.size() > 1) {
                throw new IllegalArgumentException(message);
            }
            if (!isMergeAccount) {
                throw new IllegalArgumentException(message);
            }

            // Merging updates only identifiers: password, status and type in the arguments are not
            // applied to the existing account.
            account = accountList.get(0);
            // A username shaped like an email or mobile number is redirected into that contact
            // field. Any other non-blank username is stored in processed form, but only when a
            // tenant is given.
            if (RegExUtil.checkEmail(username)) {
                email = username;
            } else if (RegExUtil.checkMobile(username)) {
                telphone = username;
            } else if (tenant != null && StringUtils.isNotBlank(username)) {
                // 给域账号设置用户名
                account.setUsername(processedUsername);
            }

            if (StringUtils.isNotEmpty(telphone)) {
                account.setTelPhone(telphone);
            }

            if (StringUtils.isNotEmpty(email)) {
                account.setEmail(email);
            }

            account = saveAndFlush(account);
        }

        return account;
    }

    private String processUsername(String tenantCode, String username, boolean isUsernameWithoutTenantCode, AccountType type) {
        if (StringUtils.isEmpty(username)) {
            return username;
        }

        if (isUsernameWithoutTenantCode) {
            return username;
        }

        if ("wilmar".equalsIgnoreCase(tenantCode)) {
            // wilmar的用户名都不变
            return username;
        }

        if (AccountType.OTHER.equals(type)) {
            // 自定义的用户名，都要带上租户号
            return StringUtils.prependIfMissing(username, tenantCode);
        }

        if (RegExUtil.checkEmail(username)) {
            return username;
        }

        if (RegExUtil.checkMobile(username)) {
            return username;
        }

        if (username.startsWith(tenantCode)) {
            return username;
        }

        return StringUtils.prependIfMissing(username, tenantCode);
    }

    /**
     * Throws a generic "not found" message, without the id, when the account is absent.
     */
    public Account findById(long accountId) {
        return accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException("未找到实体"));
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long accountId) {
        accountDao.findById(accountId).orElseThrow(
                () -> new IllegalArgumentException("未找到账户实体(" + accountId + ")"));
        accountDao.deleteById(accountId);
    }

    /**
     * 更新账号状态
     *
     * @param accountId 账号id
     * @param status    账号状态
     */
    @Transactional(rollbackFor = Exception.class)
    public Account updateStatus(long accountId, int status) {
        IAuthorizedUser currentUser = UserInfoHolder.get();
        if (currentUser != null && currentUser.getAccountId() != null
                && currentUser.getAccountId().equals(accountId)) {
            throw new IllegalArgumentException("操作失败！不能锁定/禁用自己的账号!");
        }

        Account account = accountDao.findById(accountId).orElseThrow(
                () -> new IllegalArgumentException("未找到账户实体(" + accountId + ")"));
        account.setStatus(status);
        // 清除账号密码错误的redis记录
        if (1 == status) {
            try {
                String username = "ACCOUNT_LOGIN_FAILS_" + account.getUsername();
                String mobile = "ACCOUNT_LOGIN_FAILS_" + account.getTelPhone();
                String email = "ACCOUNT_LOGIN_FAILS_" + account.getEmail();
                Set<String> keys = Stream.of(username, mobile, email).collect(Collectors.toSet());
                redisTemplate.delete(keys);
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }

        return saveAndFlush(account);
    }

    /**
     * Sends the new-account notice, preferring email. A valid email gets only the email. Otherwise
     * a valid mobile number gets an SMS. Otherwise only a warning is logged, so a username alone
     * never produces a message. A null tenant id is sent as 0.
     */
    public void sendMessage(Long tenantId, String email, String telPhone, String plantPassword, String tenantName, String username, AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo) {
        log.info("email = {}, telPhone = {}, username = {}", email, telPhone, username);
        if (StringUtils.isBlank(email) && StringUtils.isBlank(telPhone) && StringUtils.isBlank(username)) {
            log.info("StringUtils.isBlank(email) && StringUtils.isBlank(telPhone) && StringUtils.isBlank(username), return");
            return;
        }

        if (tenantId == null) {
            tenantId = 0L;
        }
        String emailTemplate = PropertiesUtils.EMAIL_USER_CREATE;
        String smsTemplate = PropertiesUtils.SMS_USER_CREATE;
        Map<String, String> params = new HashMap<>();
        // Custom notice info replaces both templates and seeds the parameters. The fixed keys
        // written below are put afterwards, so they overwrite custom entries with the same names.
        if (customizedNoticeInfo != null) {
            emailTemplate = customizedNoticeInfo.getEmailTemplate();
            smsTemplate = customizedNoticeInfo.getSmsTemplate();
            params.putAll(customizedNoticeInfo.getParams());
        }
        // Email templates receive account, password, tenantName and userName, with the application
        // id fixed at 1.
        if (RegExUtil.checkEmail(email)) {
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
            log.info("send message to email = {}", email);
            BaseStatus sendResult = emailContentFeignClient.send(String.valueOf(tenantId), emailContentReq);
            if (sendResult != null) {
                log.info("send message to email = {},result={}", email, sendResult.getCode());
            }
        } else if (RegExUtil.checkMobile(telPhone)) {
            params.put("password", plantPassword);
            params.put("tenant", tenantName);
            params.put("username", telPhone);
            SmsMessageReq smsMessageReq = new SmsMessageReq();
            smsMessageReq.setMobile(telPhone);
            smsMessageReq.setTemplateCode(smsTemplate);
            smsMessageReq.setTemplateParamJson(JsonUtils.toJson(params));
            smsMessageReq.setTenantId(tenantId);
            smsMessageReq.setSignName("票税助手");
            log.info("send message to telphone = {}", telPhone);
            BaseStatus sendResult = smsMessageFeignClient.send(String.valueOf(tenantId), smsMessageReq);
            if (sendResult != null) {
                log.info("send message to phone = {},result={}", telPhone, sendResult.getCode());
            }
        } else {
            log.warn("do not send any message, because of none email or telphone");
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public Account checkPasswordByAccountId(Long accountId, String password) {
        Optional<Account> optionalAccount = accountDao.findById(accountId);
        if (!optionalAccount.isPresent()) {
            throw new IllegalArgumentException("不存在的用户");
        }

        Account account = optionalAccount.get();
        PasswordCheckResultDto passwordCheckResultDto = checkPassword(password, account);
        if (passwordCheckResultDto.isPwdCorrect()) {
            account = passwordCheckResultDto.getAccount();
        } else {
            throw new IllegalArgumentException("密码错误");
        }

        return account;
    }

    /**
     * Returns null when nothing matches and throws when the login name matches more than one
     * account, so callers get at most one unambiguous account.
     */
    private Account findAccountByUserName(String username) {
        List<Account> accountList = accountDao.findAllByLoginName(username);
        if (accountList != null && !accountList.isEmpty()) {
            if (accountList.size() > 1) {
                throw new IllegalArgumentException(
                        "用户数据错误，请联系管理员核对账号信息！");
            }
            return accountList.get(0);

        }
        return null;
    }

    // 校验用户名密码
    public static PasswordCheckResultDto checkPassword(String decryptedPassword, String definedSalt, Account existAccount) {
        PasswordCheckResultDto passwordCheckResult = new PasswordCheckResultDto();
        passwordCheckResult.setAccount(existAccount);


        if (StringUtils.isNotBlank(existAccount.getSalt())) {
            final String encryptPassword = CryptUtils.encryptPassword(existAccount.getSalt(), decryptedPassword,
                    definedSalt);
            if (encryptPassword.equals(existAccount.getPassword())) {
                passwordCheckResult.setPwdCorrect(true);
                return passwordCheckResult;
            }
        }

        // 第一次出问题：登录是以email登录的，但是没有相应的盐值记录
        if (StringUtils.isNotBlank(existAccount.getEmail()) &&
                !StringUtils.equals(existAccount.getEmail(), existAccount.getSalt()) ) {
            final String encodePwd = CryptUtils.encryptPassword(existAccount.getEmail(), decryptedPassword, definedSalt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResult.setPwdCorrect(true);
                // 对当前数据进行修正
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getEmail());
                return passwordCheckResult;
            }
        }

        // 第二次出问题：登录是以telPhone登录的，但是没有相应的盐值记录
        if (StringUtils.isNotBlank(existAccount.getTelPhone()) &&
                !StringUtils.equals(existAccount.getTelPhone(), existAccount.getSalt())) {
            final String encodePwd = CryptUtils.encryptPassword(existAccount.getTelPhone(), decryptedPassword, definedSalt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResult.setPwdCorrect(true);

                // 对当前数据进行修正
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getTelPhone());
                return passwordCheckResult;
            }
        }

        // 第3次出问题：有的底层表没有盐值数据
        if (StringUtils.isNotBlank(existAccount.getUsername()) &&
                !StringUtils.equals(existAccount.getUsername(), existAccount.getSalt())) {
            final String encodePwd = CryptUtils.encryptPassword(existAccount.getUsername(), decryptedPassword, definedSalt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResult.setPwdCorrect(true);

                // 对当前数据进行修正
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getUsername());
                return passwordCheckResult;
            }
        }

        // 最后尝试使用md5加密
        try {
            loginResetPassword(passwordCheckResult, existAccount, decryptedPassword, definedSalt);
        } catch(Exception e) {
            log.warn("md5加密异常");
            passwordCheckResult.setPwdCorrect(false);
        }

        return passwordCheckResult;
    }

    /**
     * Decodes the client-encrypted password when possible and otherwise uses the input as plain
     * text, then checks it with the configured global salt.
     */
    private PasswordCheckResultDto checkPassword(String inputPassword, Account existAccount) {
        String decryptedPassword = null;

        try {
            decryptedPassword = desPassword(inputPassword);
        } catch (Exception e) {
            decryptedPassword = inputPassword;
        }

        return checkPassword(decryptedPassword, salt, existAccount);
    }

    /**
     * On a legacy MD5 match, re-hashes the password in the salted scheme. The salt is the
     * username, else the phone, else the email even if that is blank, and it is stored on the
     * account. It writes into the passed result object and also returns that object.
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
        // 历史md5密码匹配时，改为带盐值的加密
        if (StringUtils.equals(existAccount.getPassword(), MD5PwdUtil.encode(decryptedPassword))) {
            final String encryptedPassword = CryptUtils.encryptPassword(usesername, decryptedPassword, salt);
            existAccount.setSalt(usesername);
            existAccount.setPassword(encryptedPassword);
            passwordCheckResultDto.setPwdCorrect(true);
        } else {
            passwordCheckResultDto.setPwdCorrect(false);
        }
        return passwordCheckResultDto;
    }

    @Transactional(rollbackFor = Exception.class)
    public Account checkPasswordByUserName(String username, String password) {
        Account account = findAccountByUserName(username);
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }

        PasswordCheckResultDto passwordCheckResultDto = checkPassword(password, account);
        if (passwordCheckResultDto.isPwdCorrect()) {
            account = passwordCheckResultDto.getAccount();
        } else {
            throw new IllegalArgumentException("密码错误");
        }

        return account;
    }

    @Transactional(rollbackFor = Exception.class)
    public void changePhone(AccountModel.Request.ChangePhone request) {
        if (!RegExUtil.checkMobile(request.getPhone())) {
            throw new IllegalArgumentException("手机号码格式不正确");
        }
        if (log.isDebugEnabled()) {
            log.info("上下文信息：{}", UserInfoHolder.currentUser());
        }
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        boolean resp = messageService.checkAuthSmsCode(request.getCaptcha(), request.getPhone(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }

        String password;
        try {
            password = desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }
        // Passes the still-encrypted request password, since checkPasswordByAccountId decodes it
        // itself; the decoded copy above is used for the new hash.
        Account account = checkPasswordByAccountId(accountId, request.getPassword());

        String encryptPassword = CryptUtils.encryptPassword(request.getPhone(), password, salt);
        account.setPassword(encryptPassword);
        account.setSalt(request.getPhone());
        account.setTelPhone(request.getPhone());
        // Clearing the bind flag marks the binding change as done; the same happens in the other
        // bind and change methods.
        account.setBindAuthFlag(Boolean.FALSE);

        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindPhone(AccountModel.Request.BindPhone request) {
        if (!RegExUtil.checkMobile(request.getPhone())) {
            throw new IllegalArgumentException("手机号码格式不正确");
        }
        boolean resp = messageService.checkAuthSmsCode(request.getCaptcha(), request.getPhone(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }

        Account account = checkPasswordByUserName(request.getUsername(), request.getPassword());
        String password;
        try {
            password = desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }

        String encryptPassword = CryptUtils.encryptPassword(request.getPhone(), password, salt);
        account.setPassword(encryptPassword);
        account.setTelPhone(request.getPhone());
        account.setSalt(request.getPhone());
        account.setBindAuthFlag(Boolean.FALSE);

        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void changeEmail(AccountModel.Request.ChangeEmail request) {
        if (!RegExUtil.checkEmail(request.getEmail())) {
            throw new IllegalArgumentException("邮箱格式不正确");
        }
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        boolean resp = messageService.checkAuthEmailCode(request.getCaptcha(), request.getEmail(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }

        String password;
        try {
            password = desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }

        Account account = checkPasswordByAccountId(accountId, request.getPassword());

        String encryptPassword = CryptUtils.encryptPassword(request.getEmail(), password, salt);
        account.setPassword(encryptPassword);
        account.setEmail(request.getEmail());
        account.setSalt(account.getEmail());
        account.setBindAuthFlag(Boolean.FALSE);

        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindEmail(AccountModel.Request.BindEmail request) {
        if (!RegExUtil.checkEmail(request.getEmail())) {
            throw new IllegalArgumentException("邮箱格式不正确");
        }
        boolean resp = messageService.checkAuthEmailCode(request.getCaptcha(), request.getEmail(), request.getMsgId());

        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        String password;
        try {
            password = desPassword(request.getPassword());
        } catch (Exception e) {
            password = request.getPassword();
        }

        Account account = checkPasswordByUserName(request.getUsername(), request.getPassword());

        String encryptPassword = CryptUtils.encryptPassword(request.getEmail(), password, salt);
        account.setPassword(encryptPassword);
        account.setEmail(request.getEmail());
        account.setSalt(account.getEmail());
        account.setBindAuthFlag(Boolean.FALSE);

        saveAndFlush(account);
    }

    /**
     * Strict decoding: any decryption failure becomes IllegalArgumentException("密码解析错误"). Callers
     * that catch Exception around it fall back to the plain input.
     */
    private String desPassword(String password) {
        try {
            return AESHelp.desEncrypt(aesKey, password);
        } catch (Exception e) {
            log.debug("密码解析错误:{}", e.getMessage());
            throw new IllegalArgumentException("密码解析错误");
        }
    }

    /**
     * Lenient decoding: on failure the input is returned unchanged, so already-plain passwords
     * pass through.
     */
    private String safeDesPassword(String password) {
        try {
            return AESHelp.desEncrypt(aesKey, password);
        } catch (Exception e) {
            return password;
        }
    }

    /**
     * Refuses a number already held by an account before asking the message service for a code,
     * and returns that service's result unchanged.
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
     * Email counterpart of sendChangePhoneCode.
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
     * Picks where to send a code for a known account, and the first case that applies wins. A
     * username that is itself an email or mobile number is used directly. Otherwise the account's
     * phone is tried, then its email. Example: a plain login name on an account with a valid phone
     * gets an SMS to that phone. With no usable contact it throws.
     */
    public String sendValidCode(String username) {
        Account account = findAccountByUserName(username);
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }

        boolean isEmail = false;
        boolean isPhone = false;
        String email = null;
        String phone = null;
        if (RegExUtil.checkEmail(username)) {
            isEmail = true;
            email = username;
        } else if (RegExUtil.checkMobile(username)) {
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
        }

        throw new IllegalArgumentException("不存在的账号");
    }

    @Transactional(rollbackFor = Exception.class)
    public void updatePwd(AccountModel.ChangePwd request) {
        Account account = findAccountByUserName(request.getUsername());
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }
        boolean isEmail = false;
        boolean isPhone = false;
        String email = null;
        String phone = null;
        if (account.getTelPhone() != null && RegExUtil.checkMobile(account.getTelPhone())) {
            isPhone = true;
            phone = account.getTelPhone();
        }
        if (account.getEmail() != null && RegExUtil.checkEmail(account.getEmail())) {
            isEmail = true;
            email = account.getEmail();
        }
        // A missing channel is checked with an empty address rather than skipped, so both futures
        // always exist for allOf.
        final String email1 = StringUtils.isNotBlank(email) ? email : "";
        final String phone1 = StringUtils.isNotBlank(phone) ? phone : "";
        boolean resp = false;
        if (isEmail || isPhone) {
            log.info("--------------");
            CompletableFuture<Boolean> emailCodeCheck = CompletableFuture
                    .supplyAsync(
                            () -> messageService.checkAuthEmailCode(request.getValidCode(), email1, request.getMsgId()),
                            executorPool)
                    .exceptionally((ex) -> {
                        log.error("checkAuthEmailCode  error:{}", ex.getMessage());
                        return Boolean.FALSE;
                    });

            CompletableFuture<Boolean> smsCodeCheck = CompletableFuture
                    .supplyAsync(
                            () -> messageService.checkAuthSmsCode(request.getValidCode(), phone1, request.getMsgId()),
                            executorPool)
                    .exceptionally((ex) -> {
                        log.error("checkAuthSmsCode  error:{}", ex.getMessage());
                        return Boolean.FALSE;
                    });
            CompletableFuture.allOf(emailCodeCheck, smsCodeCheck).join();
            try {
                // An interrupted or failed wait leaves resp false, which ends in the code-error
                // exception below.
                resp = emailCodeCheck.get() || smsCodeCheck.get();

            } catch (InterruptedException e) {
                log.error("InterruptedException  error:{}", e.getMessage());
            } catch (ExecutionException e) {
                log.error("ExecutionException  error:{}", e.getMessage());
            }
        } else {
            throw new IllegalArgumentException("手机号/邮箱格式不正确");
        }
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");

        }

        String rawPassword = safeDesPassword(request.getPassword());
        String password = CryptUtils.encryptPassword(request.getUsername(), rawPassword, salt);
        if (password.equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能与旧密码重复");
        }

        account.setRawPassword(rawPassword);
        account.setPassword(password);
        // Writes back the email when one was valid, otherwise the phone. Both values came from
        // this account, so neither field changes.
        if (isEmail) {
            account.setEmail(email);
        } else {
            account.setTelPhone(phone);
        }

        account.setSalt(request.getUsername());
        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unBindPhone(AccountModel.Request.UnBindPhone request) {
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        Account account = findById(accountId);
        String password;
        try {
            password = desPassword(request.getPassword());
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

        if (StringUtils.isBlank(account.getUsername()) && StringUtils.isBlank(account.getEmail())) {
            throw new IllegalArgumentException("没有域账号与邮箱，手机号不能解绑");
        }

        // If the phone was the salt, the salt moves to the username, or to the email when the
        // username is blank, and the password is re-hashed so that login keeps working once the
        // phone is gone. The phone is cleared to "" rather than null.
        String accountSalt = account.getSalt();
        if (account.getTelPhone().equals(account.getSalt())) {
            accountSalt = StringUtils.isNotBlank(account.getUsername()) ? account.getUsername() : account.getEmail();
        }

        String encryptPassword = CryptUtils.encryptPassword(accountSalt, password, salt);
        account.setPassword(encryptPassword);
        account.setTelPhone("");
        account.setSalt(accountSalt);

        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unBindEmail(AccountModel.Request.UnBindEmail request) {
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        Account account = findById(accountId);
        String password = request.getPassword();
        try {
            password = desPassword(request.getPassword());
        } catch (Exception ignored) {
        }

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

        // If the email was the salt, the salt moves to the username, or to the phone when the
        // username is blank, before the email is cleared to "".
        String accountSalt = account.getSalt();
        if (account.getEmail().equals(account.getSalt())) {
            accountSalt = StringUtils.isNotBlank(account.getUsername()) ? account.getUsername() : account.getTelPhone();
        }

        String encryptPassword = CryptUtils.encryptPassword(accountSalt, password, salt);
        account.setPassword(encryptPassword);
        account.setEmail("");
        account.setSalt(accountSalt);

        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void changePassword(long accountId, String password) {
        Account existAccount = accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException("找不到对应的账户(" + accountId + ")"));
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

        String rawPassword = desPassword(password);
        existAccount.setRawPassword(rawPassword);
        String encryptPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);

        if (encryptPassword.equals(existAccount.getPassword())) {
            throw new IllegalArgumentException("新密码不能与旧密码重复");
        }
        existAccount.setSalt(accountSalt);
        existAccount.setPassword(encryptPassword);

        accountDao.saveAndFlush(existAccount);
    }

    /**
     * Returns the user records linked to the account, exactly as the extend DAO builds them.
     */
    public List<AccountUserDTO> accountUserList(long accountId) {
        return accountUserExtendDao.findUserByAccountId(accountId);
    }

    /**
     * 更新最后登录时间
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateLastLoginTime(Long accountId) {
        Optional<Account> optionalAccount = accountDao.findById(accountId);
        if (!optionalAccount.isPresent()) {
            log.warn("更新登录时间失败，accountId:{}", accountId);
            return;
        }
        LoginLog loginLog = new LoginLog();
        loginLog.setAccountId(accountId);
        loginLogDao.save(loginLog);
    }

    /**
     * 保存账号并发布账号变更消息
     *
     * @param account account
     */
    public Account saveAndFlush(Account account) {
        account = accountDao.saveAndFlush(account);

        accountPubSubService.publish(account);
        return account;
    }

    /**
     * Returns the stored hash, or null when the account does not exist.
     */
    public String getEncryptedPwd(Long accountId) {
        Optional<Account> account = accountDao.findById(accountId);
        return account.map(Account::getPassword).orElse(null);
    }

    /**
     * Sets the double-auth flag through the DAO directly, so no pub/sub message is sent; an
     * unknown id throws.
     */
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
     * 绑定信息修改标识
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

    @Transactional(rollbackFor = Exception.class)
    public void bindWithoutPassword(AccountModel.Request.UpdateAccountWithoutPassword request) {
        IAuthorizedUser user = UserInfoHolder.currentUser();
        if (user == null) {
            throw new IllegalArgumentException("没有合法上下文");
        }
        Account account = checkParams(request, user.getAccountId());

        List<Account> accountList = accountDao.findAllByLoginName(request.getBindTarget());
        if (!CollectionUtils.isEmpty(accountList)) {
            throw new IllegalArgumentException(request.getBindTarget() + "已存在");
        }

        if (PHONE.equals(request.getBindType())) {
            account.setTelPhone(request.getBindTarget());
        }

        if (EMAIL.equals(request.getBindType())) {
            account.setEmail(request.getBindTarget());
        }

        account.setBindAuthFlag(false);

        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void changeBindWithoutPassword(AccountModel.Request.UpdateAccountWithoutPassword request) {
        IAuthorizedUser user = UserInfoHolder.currentUser();
        if (user == null) {
            throw new IllegalArgumentException("没有合法上下文");
        }
        Account account = checkParams(request, user.getAccountId());

        if (PHONE.equals(request.getBindType())) {
            Account accountInDb = accountDao.findByTelPhone(request.getBindTarget());
            if (accountInDb != null) {
                if (!account.getAccountId().equals(accountInDb.getAccountId())) {
                    throw new IllegalArgumentException(request.getBindTarget() + "已存在");
                }
                // 当前要绑定的手机号码，如果自己本来就是就有就直接返回
                return;
            } else if (StringUtils.isEmpty(account.getTelPhone())
                    || !account.getTelPhone().equals(request.getBindTarget())) {
                account.setTelPhone(request.getBindTarget());
                saveAndFlush(account);
                return;
            }
        }

        if (EMAIL.equals(request.getBindType())) {
            Account accountInDb = accountDao.findByEmail(request.getBindTarget());
            if (accountInDb != null) {
                if (!account.getAccountId().equals(accountInDb.getAccountId())) {
                    throw new IllegalArgumentException(request.getBindTarget() + "已存在");
                }
                // 当前要绑定的邮箱，如果自己本来就是就有就直接返回
                return;
            } else if (StringUtils.isEmpty(account.getEmail())
                    || !StringUtils.equals(account.getEmail(), request.getBindTarget())) {
                account.setEmail(request.getBindTarget());
                saveAndFlush(account);
            }
        }

    }

    /**
     * Validates the target's format and checks the verification code for the phone or email bind
     * type, then loads the account. Other bind types get neither check, and an unknown account
     * throws.
     */
    private Account checkParams(AccountModel.Request.UpdateAccountWithoutPassword request, Long accountId) {
        String bindType = request.getBindType();

        boolean resp = false;
        if (PHONE.equals(bindType)) {
            if (!RegExUtil.checkMobile(request.getBindTarget())) {
                throw new IllegalArgumentException("非法的手机号");
            }

            resp = messageService.checkAuthSmsCode(request.getCaptcha(), request.getBindTarget(), request.getMsgId());

            if (!resp) {
                throw new IllegalArgumentException("验证码错误");
            }
        }

        if (EMAIL.equals(bindType)) {
            if (!RegExUtil.checkEmail(request.getBindTarget())) {
                throw new IllegalArgumentException("邮箱格式不正确");
            }

            resp = messageService.checkAuthEmailCode(request.getCaptcha(), request.getBindTarget(), request.getMsgId());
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

    /**
     * Lists the tenants whose admin account id is the resolved id. When byAccount is true,
     * userName is resolved as a login name; when it is false or null, userName must parse as the
     * numeric id. Example: "42" with byAccount false queries admin account 42, while "user1" with
     * byAccount false throws "无效的入参数据".
     */
    public List<Tenant> getTenantsByAccountId(String userName, Boolean byAccount) {
        Long accountId;
        if (byAccount != null && byAccount) {
            Account account = findAccountByUserName(userName);
            if (account == null) {
                throw new InvalidDataException(MessageFormat.format("账号{0}不存在", userName));
            }
            accountId = account.getAccountId();
        } else {
            try {
                accountId = Long.parseLong(userName);
            } catch (Exception exception) {
                throw new InvalidDataException("无效的入参数据");
            }
        }
        TenantModel.Request.Query tenantQuery = TenantModel.Request.Query.builder().adminAccountId(accountId).build();
        return tenantDao.findAll(TenantQueryHelper.querySpecification(tenantQuery));
    }
}
