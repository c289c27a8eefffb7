/*
 * Pulls messages from a message-bus client once a second, passes those on four configured topics
 * to a Guava AsyncEventBus running on an injected thread pool, and applies each one to local
 * company, account/user, tenant or user-to-org records before acknowledging it. afterPropertiesSet
 * must run before polling: it builds the event bus and registers the listener that pullZeusMessage
 * posts to, and it tries to create the client, which the poll otherwise creates lazily. The
 * listener calls handleMessage, which picks a sync method by the message's pubCode and catches
 * that method's exceptions, so each posted message is acknowledged whether or not it was applied.
 * The sync methods skip a record when its stored update time, formatted as yyyyMMddHHmmss, equals
 * the incoming string exactly.
 */
package com.calnelor.business.messagebus.bus;

import com.alibaba.fastjson.JSON;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.messagebus.model.ZeusCompany;
import com.calnelor.business.messagebus.model.ZeusTenant;
import com.calnelor.business.messagebus.model.ZeusUser;
import com.calnelor.business.messagebus.model.ZeusUserRelCompany;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.ResponseMessage;
import com.calnelor.janus.message.sdk.request.AckRequest;
import com.calnelor.janus.message.sdk.response.AckResponse;
import com.calnelor.janus.message.sdk.response.SubResponse;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * The bean exists only when xforce.zeus.sync.enabled evaluates to true; that property defaults to
 * false, so without it nothing is polled or synced.
 */
@Component
@ConditionalOnExpression("${xforce.zeus.sync.enabled:false}")
public class ZeusPayerSyncService implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ZeusPayerSyncService.class);

    private final CompanyService companyService;

    private final CompanyDao companyDao;

    private final TenantService tenantService;

    private final OrgService orgService;

    private final UserDao userDao;

    private final AccountDao accountDao;

    private final TenantDao tenantDao;

    private final UserService userService;

    private final OrgUserRelDao orgUserRelDao;

    /**
     * Both url and token default to empty strings and are passed to MBClient.getInstance as they
     * are, with no check here.
     */
    @Value("${remote.message.bus.server.url:}")
    private String url;
    @Value("${remote.message.bus.server.token:}")
    private String token;

    /**
     * Each topic code is compared to a message's pubCode ignoring case, first in pullZeusMessage
     * to filter and again in handleMessage to dispatch; every topic has a default, so only
     * overrides need configuring.
     */
    @Value("${zeus.bus.topic.company:zeus.pub.tenant-company-rel}")
    private String companyTopic;

    @Value("${zeus.bus.topic.user:zeus.pub.user}")
    private String userTopic;

    @Value("${zeus.bus.topic.tenant:zeus.pub.tenant}")
    private String tenantTopic;

    @Value("${zeus.bus.topic.user-rel-company:zeus.pub.user-rel-company}")
    private String userRelCompanyTopic;

    /**
     * Shared by the polling thread, which subscribes with it, and by the listener threads, which
     * acknowledge with it; it stays null until getInstance first succeeds.
     */
    private MBClient client;

    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * Assigned only in afterPropertiesSet; pullZeusMessage posts to it with no null check, so it
     * relies on that method having run.
     */
    private AsyncEventBus asyncEventBus;

    public ZeusPayerSyncService(CompanyService companyService,
                                CompanyDao companyDao,
                                TenantService tenantService,
                                OrgService orgService,
                                UserDao userDao,
                                AccountDao accountDao,
                                TenantDao tenantDao,
                                UserService userService,
                                OrgUserRelDao orgUserRelDao,
                                @Qualifier("asyncThreadPoolExecutor")ThreadPoolExecutor threadPoolExecutor) {
        this.companyService = companyService;
        this.companyDao = companyDao;
        this.tenantService = tenantService;
        this.orgService = orgService;
        this.userDao = userDao;
        this.accountDao = accountDao;
        this.tenantDao = tenantDao;
        this.userService = userService;
        this.orgUserRelDao = orgUserRelDao;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * With fixedRate 1000 a poll starts every second, counted from the previous start; the
     * messages are handled on the executor's threads, so a poll returns once it has posted them.
     */
    @Scheduled(fixedRate = 1000)
    public void pullZeusMessage() {
        log.info("polling zeusPayer message...");
        // Retries creating the client on each tick until one succeeds; a failed attempt ends this
        // poll before sub() is called.
        if (this.client == null) {
            try {
                this.client = MBClient.getInstance(url,token);
            } catch (Exception e) {
                log.error("error while initializing pubsub config:{}", e.getMessage());
                return;
            }
        }
        SubResponse subResponse = this.client.sub();
        if (subResponse.getSuccess()) {
            // Messages whose pubCode matches none of the four topics are neither posted nor
            // acknowledged by this class.
            subResponse.getResponseMessages().forEach(message -> {
                if (companyTopic.equalsIgnoreCase(message.getPubCode()) ||
                        userTopic.equalsIgnoreCase(message.getPubCode()) ||
                        tenantTopic.equalsIgnoreCase(message.getPubCode()) ||
                        userRelCompanyTopic.equalsIgnoreCase(message.getPubCode())) {
                    log.info("get message id:{},pubCode:{}",message.getId(),message.getPubCode());
                    asyncEventBus.post(message);
                }
            });
        } else {
            log.error("pull zeus message error:{}", subResponse.getError());
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The second argument handles exceptions thrown by subscriber methods; it logs them with
        // their stack trace.
        asyncEventBus = new AsyncEventBus(threadPoolExecutor,
                (exception, context) -> log.error(exception.getMessage(), exception));
        asyncEventBus.register(new AsyncEventProcessListener());
        try {
            log.info("starting init MBClient...");
            // A failure here is only logged. The bean still starts and client stays null until a
            // later poll creates it.
            this.client = MBClient.getInstance(url,token);
        } catch (Exception e) {
            log.error("error while initializing pubsub config:{}", e.getMessage());
        }
    }

    /**
     * 总是返回true；消息为空或处理异常时仅记录日志
     */
    public boolean handleMessage(ResponseMessage message) {
        // Dispatches by pubCode to one sync method per topic, wrapping each call in its own try so
        // an invalid payload is logged instead of reaching the listener.
        if (message == null) {
            log.error("cannot handle null message");
            return true;
        }
        String content = message.getContent();
        if (ObjectUtils.isEmpty(content)) {
            log.error("cannot handle null content, messageId {}", message.getId());
            return true;
        }
        // The else-if chain runs at most one sync method; a pubCode that matches none still
        // reaches the final return true.
        if (companyTopic.equalsIgnoreCase(message.getPubCode())) {
            try {
                doCompany(content);
            }catch (Exception e) {
                log.error("消费zeus公司异常", e);
            }
        }else if (userTopic.equalsIgnoreCase(message.getPubCode())) {
            try {
                doUser(content);
            }catch (Exception e) {
                log.error("消费zeus用户异常", e);
            }
        } else if (tenantTopic.equalsIgnoreCase(message.getPubCode())) {
            try {
                doTenant(content);
            }catch (Exception e) {
                log.error("消费zeus租户异常", e);
            }
        } else if (userRelCompanyTopic.equalsIgnoreCase(message.getPubCode())) {
            try {
                doUserRelCompany(content);
            }catch (Exception e) {
                log.error("消费zeus员工-rel-公司异常", e);
            }
        }
        return true;
    }

    /**
     * A non-static inner class, so process can call the enclosing bean's handleMessage and use its
     * client field.
     */
    private class AsyncEventProcessListener {

        @Subscribe
        public void process(ResponseMessage responseMessage) {
            try {
                boolean result = handleMessage(responseMessage);
                if (result) {
                    // Acknowledges this one message by its receipt handle; a failed ack is only
                    // logged.
                    AckRequest ackRequest = new AckRequest(Collections.singletonList(responseMessage.getReceiptHandle()));
                    AckResponse ackResponse = client.ack(ackRequest);
                    if (!ackResponse.getSuccess()) {
                        log.error("ack message error:[{}]", responseMessage.getId());
                    }
                } else {
                    log.error("failed to handle message:{}", responseMessage.getId());
                }
            } catch (Exception e) {
                // Exceptions from handling or from the ack call are logged with their message
                // only, without the stack trace.
                log.error("error while handling message with messageId:{}, exception: {}",
                        responseMessage.getId(), e.getMessage());
            }
        }
    }

    private void doCompany(String content) {
        // A new SimpleDateFormat is created on each call because that class is not thread-safe and
        // these methods run on several pool threads at once.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        ZeusCompany.Model.CompanyRelModel companyRelModel = JSON.parseObject(content, ZeusCompany.Model.CompanyRelModel.class);
        ZeusCompany.Model.CompanyModel companyModel = companyRelModel.getCompany();
        ZeusCompany.Model.RelModel relModel = companyRelModel.getRel();
        if (null == companyModel) {
            throw new IllegalArgumentException("zeus.company.companyModel is null");
        }
        if (null == relModel) {
            throw new IllegalArgumentException("zeus.company.relModel is null");
        }

        if (null == companyModel.getExternalId()) {
            throw new IllegalArgumentException("zeus.company.externalId is null");
        }
        Long tenantId = relModel.getTenantId();
        if (null == tenantId) {
            throw new IllegalArgumentException("zeus.company.tenantId is null");
        }
        // The company is looked up twice: by the incoming tax number and by the incoming
        // externalId used as the company id.
        Company saveObj = companyService.getByTaxNum(companyModel.getTaxNum());
        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setCompanyId(companyModel.getExternalId());
        Company extCompany = companyService.findOne(query).orElse(null);
        // Both lookups must agree; for example, if the tax number finds local company 5 but the
        // externalId finds company 8, the message is rejected here before anything is saved.
        if (null != saveObj && (null != extCompany) && !saveObj.getCompanyId().equals(extCompany.getCompanyId())) {
            throw new IllegalArgumentException("已存在的税号id:" + saveObj.getCompanyId() + "与zeus的税号id:" + extCompany.getCompanyId() + "不一致");
        }
        List<OrgStruct> orgStructs = new ArrayList<>();
        Company save = new Company();
        save.setCompanyId(companyModel.getExternalId());
        save.setTaxNum(companyModel.getTaxNum());
        save.setStatus(1);
        save.setRegistLocationAddr(companyModel.getChineseAddress());
        save.setTaxpayerQualificationType(companyModel.getTaxpayerType());
        save.setCompanyName(companyModel.getCompanyName());
        save.setCompanyCode(companyModel.getCompanyCode());
        save.setHostTenantId(tenantId);
        save.setUpdaterId(companyModel.getUpdateUserId());
        save.setUpdaterName(companyModel.getUpdateUserId());
        try {
            // If the update time does not parse, the field is left unset and the save still goes
            // ahead.
            save.setUpdateTime(sdf.parse(companyModel.getUpdateTime()));
        }catch (ParseException ignored) {}
        // Neither lookup matched, so a new company is inserted under externalId with creator
        // fields; orgStructs stays empty in this branch, so a new COMPANY org is always created
        // below.
        if (null == saveObj && null == extCompany) {
            save.setCreaterId(companyModel.getCreateUserId());
            save.setHostTenantId(relModel.getTenantId());
            save.setCreaterId(companyModel.getCreateUserId());
            save.setCreaterName(companyModel.getCreateUserId());
            try {
                save.setCreateTime(sdf.parse(companyModel.getCreateTime()));
            }catch (ParseException ignored) {}
            companyDao.saveAndFlush(save);
        }else if (null != extCompany) {
            if (null != extCompany.getUpdateTime() && sdf.format(extCompany.getUpdateTime()).equals(companyModel.getUpdateTime())) {
                log.info("company.updateTime一致，不做操作id:{}", extCompany.getCompanyId());
                return;
            }
            save.setCompanyId(extCompany.getCompanyId());
            companyDao.saveAndFlush(save);
            orgStructs = orgService.findByTenantIdAndCompanyId(tenantId, save.getCompanyId());
        }else {
            if (null != saveObj.getUpdateTime() && sdf.format(saveObj.getUpdateTime()).equals(companyModel.getUpdateTime())) {
                log.info("company.updateTime一致，不做操作id:{}", saveObj.getCompanyId());
                return;
            }
            save.setCompanyId(saveObj.getCompanyId());
            companyDao.saveAndFlush(save);
            orgStructs = orgService.findByTenantIdAndCompanyId(tenantId, save.getCompanyId());
        }
        // With no org for this tenant and company, one COMPANY org is created from the saved name
        // and code; otherwise each existing org is renamed, recoded and set to status 1.
        if (CollectionUtils.isEmpty(orgStructs)) {
            OrgStruct org = new OrgStruct();
            org.setTenantId(tenantId);
            org.setCompanyId(save.getCompanyId());
            org.setOrgName(save.getCompanyName());
            org.setOrgCode(save.getCompanyCode());
            org.setOrgType(OrgType.COMPANY.getValueStr());
            org.setStatus(1);
            org.setOrgDesc("zeus同步");
            orgService.saveOrgStructEntity(org);
        }else {
            for (OrgStruct org : orgStructs) {
                org.setOrgName(save.getCompanyName());
                org.setOrgCode(save.getCompanyCode());
                org.setStatus(1);
                org.setOrgDesc("zeus同步");
                orgService.saveOrgStructEntity(org);
            }
        }
    }

    private void doUser(String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        ZeusUser.Model.UserAccountModel userAccountModel = JSON.parseObject(content, ZeusUser.Model.UserAccountModel.class);
        Long tenantId = userAccountModel.getTenantId();
        ZeusUser.Model.AccountModel accountModel = userAccountModel.getAccount();
        ZeusUser.Model.UserModel userModel = userAccountModel.getUser();
        if (null == tenantId) {
            throw new IllegalArgumentException("zeus.account.tenantId is null");
        }
        if (null == userModel) {
            throw new IllegalArgumentException("zeus.account.userModel is null");
        }
        if (null == accountModel) {
            throw new IllegalArgumentException("zeus.account.accountModel is null");
        }
        if (null == accountModel.getExternalId()) {
            throw new IllegalArgumentException("zeus.account.externalId is null");
        }
        // Upper-cased before either branch uses it, so both password and rawPassword are stored in
        // upper case.
        accountModel.setPassword(accountModel.getPassword().toUpperCase());
        // Keyed by accountId, so one local account found by several fields counts once: if email
        // and mobile both find account 7 the size is 1, while if email finds 7 and mobile finds 9
        // the size is 2 and the message is rejected below.
        Map<Long, Account> accountMap = new HashMap<>();
        if (StringUtils.isNotBlank(accountModel.getEmail())) {
            Account account = accountDao.findByEmail(accountModel.getEmail());
            if (null != account) {
                accountMap.put(account.getAccountId(), account);
            }
        }
        if (StringUtils.isNotBlank(accountModel.getMobile())) {
            Account account = accountDao.findByTelPhone(accountModel.getMobile());
            if (null != account) {
                accountMap.put(account.getAccountId(), account);
            }
        }
        if (StringUtils.isNotBlank(accountModel.getAccountName())) {
            Account account = accountDao.findByUsername(accountModel.getAccountName());
            if (null != account) {
                accountMap.put(account.getAccountId(), account);
            }
        }
        if (accountMap.size() > 1) {
            log.error("zeus一个账号对应用户中心多个账号，email：{},mobile：{}，account：{}",
                    accountModel.getEmail(),
                    accountModel.getMobile(),
                    accountModel.getAccountName());
            throw new IllegalArgumentException("zeus一个账号对应用户中心多个账号");
        }
        // No local account matched, so both a new account and a new user are inserted.
        if (accountMap.size() == 0) {
            Account account = new Account();
            // The new account takes the incoming externalId as its id, so a later message for the
            // same account will match it by that id.
            account.setAccountId(accountModel.getExternalId());
            account.setRawPassword(accountModel.getPassword());
            account.setPassword(accountModel.getPassword());
            account.setUsername(accountModel.getAccountName());
            account.setTelPhone(accountModel.getMobile());
            account.setEmail(accountModel.getEmail());
            account.setChangePasswordFlag(false);
            account.setCreaterId(accountModel.getCreateUserId());
            account.setCreaterName(accountModel.getCreateUserId());
            try {
                account.setCreateTime(sdf.parse(accountModel.getCreateTime()));
            } catch (ParseException ignored) {}
            account.setUpdaterId(accountModel.getUpdateUserId());
            account.setUpdaterName(accountModel.getUpdateUserId());
            try {
                account.setUpdateTime(sdf.parse(accountModel.getUpdateTime()));
            } catch (ParseException ignored) {}
            account = accountDao.saveAndFlush(account);
            // The user's fields come from buildUserEntity, then the tenant and the id of the
            // account just saved are set on it.
            User user = new User();
            ZeusUser.Model.Build.buildUserEntity(user, userModel);
            user.setTenantId(tenantId);
            user.setAccountId(account.getAccountId());
            user.setCreaterId(userModel.getCreateUserId());
            user.setCreaterName(userModel.getCreateUserId());
            try {
                user.setCreateTime(sdf.parse(userModel.getCreateTime()));
            }catch (ParseException ignored) {}
            user.setUpdaterId(userModel.getUpdateUserId());
            user.setUpdaterName(userModel.getUpdateUserId());
            try {
                user.setUpdateTime(sdf.parse(userModel.getUpdateTime()));
            }catch (ParseException ignored) {}
            userDao.saveAndFlush(user);
        }
        if (accountMap.size() == 1) {
            Account account = accountMap.entrySet().stream().findFirst().get().getValue();

            // A single match is accepted only if it already carries the incoming externalId;
            // otherwise nothing is written.
            if (!account.getAccountId().equals(accountModel.getExternalId())) {
                String message = "zeus对应的accountId："+"{"+accountModel.getExternalId()+"}与用户中心accountId：{"+account.getAccountId()+"}不一致";
                throw new IllegalArgumentException(message);
            }
            // An unchanged account update time skips the account only; the user is still checked.
            if (sdf.format(account.getUpdateTime()).equals(accountModel.getUpdateTime())) {
                log.info("accout.updateTime一致，不做操作id:{}", account.getAccountId());
            } else {
                account.setRawPassword(accountModel.getPassword());
                account.setPassword(accountModel.getPassword());
                try {
                    account.setUpdateTime(sdf.parse(accountModel.getUpdateTime()));
                } catch (ParseException ignored) {}
                account.setUpdaterId(accountModel.getUpdateUserId());
                account.setUpdaterName(accountModel.getUpdateUserId());
                accountDao.saveAndFlush(account);
            }
            // An account match does not create a missing user: the user must already exist under
            // the incoming user externalId, or the message fails after any account update has
            // already been saved.
            Optional<User> optionalUser = userDao.findById(userModel.getExternalId());
            if (!optionalUser.isPresent()) {
                throw new IllegalArgumentException("不存在的zeus.userId:" + userModel.getExternalId());
            }
            User user = optionalUser.get();
            // Compared as strings in the 14-character yyyyMMddHHmmss form, so a payload time in
            // any other format never matches and always causes a rewrite.
            if (sdf.format(user.getUpdateTime()).equals(userModel.getUpdateTime())) {
                log.info("user.updateTime一致，不做操作id:{}", user.getId());
                return;
            }
            ZeusUser.Model.Build.buildUserEntity(user, userModel);
            user.setTenantId(tenantId);
            user.setAccountId(account.getAccountId());
            try {
                user.setUpdateTime(sdf.parse(userModel.getUpdateTime()));
            }catch (ParseException ignored) {}
            user.setUpdaterId(userModel.getUpdateUserId());
            user.setUpdaterName(userModel.getUpdateUserId());
            userDao.saveAndFlush(user);
        }
    }


    /**
     * Only updates a tenant that already exists; it never creates one.
     */
    private void doTenant(String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        ZeusTenant.Model.TenantModel tenantModel = JSON.parseObject(content, ZeusTenant.Model.TenantModel.class);
        // A missing externalId ends the method quietly, whereas the company and user methods throw
        // on missing ids.
        Long externalId = tenantModel.getExternalId();
        if (null == externalId) {
            return;
        }
        Tenant tenant = tenantService.findById(externalId);
        // Equal formatted update times mean the message is skipped and nothing is written.
        if (sdf.format(tenant.getUpdateTime()).equals(tenantModel.getUpdateTime())) {
            log.info("tenant.updateTime一致，不做操作id:{}", tenant.getTenantId());
            return;
        }
        tenant.setTenantCode(tenantModel.getTenantCode());
        tenant.setTenantName(tenantModel.getTenantName());
        // A non-numeric status throws NumberFormatException, which handleMessage logs; the tenant
        // stays unchanged because the save comes after this line.
        tenant.setStatus(Integer.parseInt(tenantModel.getStatus()));
        tenant.setUpdaterId(tenantModel.getUpdateUserId());
        tenant.setUpdaterName(tenantModel.getUpdateUserId());
        try {
            tenant.setUpdateTime(sdf.parse(tenantModel.getUpdateTime()));
        }catch (ParseException ignored) {}
        tenantDao.saveAndFlush(tenant);
    }

    /**
     * Maps the user's company ids to the org ids of those companies in the user's tenant and binds
     * the user to them, or removes all of the user's relations when the list is empty.
     */
    private void doUserRelCompany(String content) {
        ZeusUserRelCompany.Model.ZeusUserRelCompanyModel relModel = JSON.parseObject(content, ZeusUserRelCompany.Model.ZeusUserRelCompanyModel.class);
        Long userId = relModel.getUserId();
        // A missing userId is ignored without error, while an unknown userId is rejected just
        // below.
        if (null == userId) {
            return;
        }
        Optional<User> optionalUser = userDao.findById(userId);
        if (!optionalUser.isPresent()) {
            throw new IllegalArgumentException("不存在的用户id:" + userId);
        }
        // A null or empty company list deletes every org-user relation found for the user, queried
        // by userId alone.
        if (CollectionUtils.isEmpty(relModel.getList())) {
            OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder().userId(userId).build();
            List<OrgUserRel> deletingOrgUserRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
            if (!deletingOrgUserRels.isEmpty()) {
                orgUserRelDao.deleteAll(deletingOrgUserRels);
            }
            return;
        }
        User user = optionalUser.get();
        Set<Long> orgIds = new HashSet<>();
        for (Long companyId : relModel.getList()) {
            // Each company contributes the org ids of its orgs in the user's own tenant; companies
            // with no such org contribute nothing, and the set merges duplicates.
            Set<Long> set = orgService.findByTenantIdAndCompanyId(user.getTenantId(), companyId).stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(set)) {
                orgIds.addAll(set);
            }
        }
        // If no company resolves to an org, nothing is bound and the user's existing relations are
        // left as they are.
        if (!CollectionUtils.isEmpty(orgIds)) {
            userService.bindOrgs(user.getTenantId(), userId, orgIds, null, Boolean.TRUE, Boolean.FALSE);
        }
    }

}
