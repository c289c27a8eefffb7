/*
 * Polls a message-bus client every second and keeps local tenant, company, org, account, user and
 * user-org binding records in step with four configured topics. The scheduled poller posts each
 * matching message to a Guava AsyncEventBus that runs on the injected thread pool. The inner
 * listener passes each message to handleMessage, which picks one of four upsert routines by
 * pubCode, then acks the message's receipt handle. Most routines skip a write when the stored
 * update time, formatted as yyyyMMddHHmmss, equals the incoming updateTime string. The client is
 * created at bean initialisation and retried by the poller, and the event bus is built in
 * afterPropertiesSet.
 */
package com.calnelor.business.messagebus.bus;

import com.alibaba.fastjson.JSON;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.messagebus.model.ZeusCompany;
import com.calnelor.business.messagebus.model.ZeusTenant;
import com.calnelor.business.messagebus.model.ZeusUser;
import com.calnelor.business.messagebus.model.ZeusUserRelCompany;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.ResponseMessage;
import com.calnelor.janus.message.sdk.request.AckRequest;
import com.calnelor.janus.message.sdk.response.AckResponse;
import com.calnelor.janus.message.sdk.response.SubResponse;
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

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * The bean, and with it the scheduled poll, exists only when xforce.zeus.sync.enabled evaluates to
 * true, and that property defaults to false.
 */
@Component
@ConditionalOnExpression("${xforce.zeus.sync.enabled:false}")
public class ZeusPayerSyncService implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ZeusPayerSyncService.class);

    @Autowired
    private CompanyService companyService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private OrgService orgService;
    @Autowired
    private UserDao userDao;
    @Autowired
    private AccountDao accountDao;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private UserService userService;
    @Autowired
    private OrgUserRelDao orgUserRelDao;

    /**
     * Defaults to an empty string when unset, and is passed unchanged with the token to
     * MBClient.getInstance.
     */
    @Value("${remote.message.bus.server.url:}")
    private String url;

    @Value("${remote.message.bus.server.token:}")
    private String token;

    /**
     * The four topic codes are compared case-insensitively with each message's pubCode, both in
     * the poll filter and in the dispatch in handleMessage, so the two places must list the same
     * topics.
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
     * Stays null until MBClient.getInstance succeeds. The poller thread uses it to subscribe, and
     * the event-bus threads use it to ack.
     */
    private MBClient client;


    /**
     * Runs every event-bus handler, so messages from one poll can be handled at the same time and
     * in any order; destroy shuts it down.
     */
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * Built in afterPropertiesSet, and the poller posts to it without checking it for null.
     */
    private AsyncEventBus asyncEventBus;

    /**
     * Runs every 1000 ms, timed from the start of each run, and the run itself only fetches and
     * hands off messages.
     */
    @Scheduled(fixedRate = 1000L)
    public void pullZeusMessage() {
        //拉取msg并投递到事件总线，由handleMessage处理
        log.info("polling zeusPayer message...");
        // If initialisation failed, a new client is tried on every tick, and the poll is skipped
        // until one is created.
        if (client == null) {
            initPubsubConf();
            if (client == null) {
                return;
            }
        }
        SubResponse subResponse = client.sub();
        if (subResponse.getSuccess()) {
            subResponse.getResponseMessages().forEach(e -> {
                // Messages whose pubCode matches none of the four topics are neither posted nor
                // acked here.
                if (companyTopic.equalsIgnoreCase(e.getPubCode())
                        || userTopic.equalsIgnoreCase(e.getPubCode())
                        || tenantTopic.equalsIgnoreCase(e.getPubCode())
                        || userRelCompanyTopic.equalsIgnoreCase(e.getPubCode())) {
                    log.info("get message id:{},pubCode:{}", e.getId(), e.getPubCode());
                    // post returns at once, and handling and acking happen later on a pool thread.
                    asyncEventBus.post(e);
                }
            });
        } else {
            log.error("pull zeus message error:{}", subResponse.getError());
        }
    }

    @Override
    public void destroy() throws Exception {
        // shutdown lets queued handlers finish but accepts no new tasks.
        threadPoolExecutor.shutdown();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The handler only logs. The listener already catches its own exceptions, so this handler
        // mainly catches failures inside the event-bus dispatch itself.
        asyncEventBus = new AsyncEventBus(threadPoolExecutor, (exception, context) -> {
            //广播出现异常,这可能是代码的问题,因此如果出现异常则应该需要修复代码后重新启动APP
            log.error(exception.getMessage(), exception);
        });
        // Guava finds the @Subscribe method by its ResponseMessage parameter type, so every posted
        // ResponseMessage reaches process.
        asyncEventBus.register(new AsyncEventProcessListener());//广播注册与处理
    }

    @PostConstruct
    public void initPubsubConf() {

        try {
            log.info("starting init MBClient...");
            // On failure the message is logged and client stays null, which makes pullZeusMessage
            // retry on later ticks.
            client = MBClient.getInstance(url, token);
        } catch (Exception e) {
            log.error("error while initializing pubsub config:{}", e.getMessage());
        }
    }


    /**
     * Returns true on every path, including null messages, empty content and exceptions from the
     * four routines. The listener therefore acks every message it receives, and a failed message
     * is logged rather than redelivered.
     */
    public boolean handleMessage(ResponseMessage message) {
        if (message == null) {
            log.error("cannot handle null message");
            return true;
        }
        String content = message.getContent();
        if (ObjectUtils.isEmpty(content)) {
            log.error("cannot handle null content, messageId {}", message.getId());
            return true;
        }

        // Each routine signals bad input by throwing, and the exception is caught and logged here
        // so the message is still acked.
        if (companyTopic.equalsIgnoreCase(message.getPubCode())) {
            try {
                doCompany(content);
            } catch (Exception e) {
                log.error("消费zeus公司异常", e);
            }
        } else if (userTopic.equalsIgnoreCase(message.getPubCode())) {
            try {
                doUser(content);
            } catch (Exception e) {
                log.error("消费zeus用户异常", e);
            }
        } else if (tenantTopic.equalsIgnoreCase(message.getPubCode())) {
            try {
                doTenant(content);
            } catch (Exception e) {
                log.error("消费zeus租户异常", e);
            }
        } else if (userRelCompanyTopic.equalsIgnoreCase(message.getPubCode())) {
            try {
                doUserRelCompany(content);
            } catch (Exception e) {
                log.error("消费zeus人员-rel-公司异常", e);
            }
        }

        return true;
    }

    /**
     * It is a non-static inner class so that it can call handleMessage and use the outer client
     * when acking.
     */
    private class AsyncEventProcessListener {
        @Subscribe
        public void process(ResponseMessage responseMessage) {
            try {
                boolean result = handleMessage(responseMessage);
                if (result) {
                    // Acks only this message's receipt handle. A failed ack is only logged, so the
                    // bus may deliver the message again.
                    AckRequest ackRequest = new AckRequest(Collections.singletonList(responseMessage.getReceiptHandle()));
                    AckResponse ackResponse = client.ack(ackRequest);
                    if (!ackResponse.getSuccess()) {
                        log.error("ack message error:[{}]", responseMessage.getId());
                    }
                } else {
                    log.error("failed to handle message:{}", responseMessage.getId());
                }
            } catch (Exception e) {
                // Also catches exceptions thrown by the ack call, so one failing message never
                // stops the event bus.
                log.error("error while handling message with messageId:{}, exception: {}", responseMessage.getId(), e.getMessage());
            }
        }
    }


    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe and these
     * routines run on several pool threads.
     */
    private void doCompany(String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Parses the JSON into a company part and a tenant-relation part. The checks below throw
        // when either part, the external id or the tenant id is missing.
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
        //检查税号与id的唯一性
        com.calnelor.entity.Company saveObj = companyService.getByTaxNum(companyModel.getTaxNum());

        // The second lookup finds a local company by treating the message's externalId as the
        // local companyId.
        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setCompanyId(companyModel.getExternalId());
        com.calnelor.entity.Company extCompany = companyService.findOne(query).orElse(null);

        //税号对应的公司与id对应的公司不一致则抛异常
        if (null != saveObj && null != extCompany && !saveObj.getCompanyId().equals(extCompany.getCompanyId())) {
            // Rejects the message when the tax number and the id point to two different local
            // companies. For example, if the tax number finds company 10 and the id finds company
            // 20, this throws. If both lookups find the same company, or only one lookup finds a
            // company, processing goes on.
            throw new IllegalArgumentException("已存在的税号id:" + saveObj.getCompanyId() + "与zeus的税号id:" + extCompany.getCompanyId() + "不一致");
        }
        // Stays empty for a new company, which makes the org step below create a fresh org.
        List<OrgStruct> orgStructs = new ArrayList<>();
        // The saved entity is rebuilt from the message alone. The status is always set to 1, and
        // the updater name gets the updater id.
        com.calnelor.entity.Company save = new com.calnelor.entity.Company();
        save.setCompanyId(companyModel.getExternalId());
        save.setTaxNum(companyModel.getTaxNum());
        save.setStatus(1);//'状态（0-已删除, 1-已启用）'
        save.setRegistLocationAddr(companyModel.getChineseAddress());
        save.setTaxpayerQualificationType(companyModel.getTaxpayerType());
        save.setCompanyName(companyModel.getCompanyName());
        save.setCompanyCode(companyModel.getCompanyCode());
        save.setHostTenantId(tenantId);
        save.setUpdaterId(companyModel.getUpdateUserId());
        save.setUpdaterName(companyModel.getUpdateUserId());
        // If the timestamp does not parse, updateTime is left unset and the rest of the save goes
        // ahead.
        try {
            save.setUpdateTime(sdf.parse(companyModel.getUpdateTime()));
        } catch (ParseException e) {
            //ingnore
        }
        //新增公司
        if (null == saveObj && null == extCompany) {
            // Neither lookup matched, so the company is inserted under the external id with its
            // creator fields set.
            save.setCreaterId(companyModel.getCreateUserId());
            save.setHostTenantId(relModel.getTenantId());
            save.setCreaterId(companyModel.getCreateUserId());
            save.setCreaterName(companyModel.getCreateUserId());
            try {
                save.setCreateTime(sdf.parse(companyModel.getCreateTime()));
            } catch (ParseException e) {
                //ignore
            }
            companyService.saveAndFlush(save);
        } else {
            //修改公司

            //如果updateTime相同，不做状态更新
            if (null != extCompany) {
                //以id为主更新
                if (null != extCompany.getUpdateTime() && sdf.format(extCompany.getUpdateTime()).equals(companyModel.getUpdateTime())) {
                    // The stored time matches the message, so the method returns before both the
                    // company save and the org sync.
                    log.info("company.updateTime一致，不做操作id:{}", extCompany.getCompanyId());
                    return;
                }
                // When both lookups hit, the check above guarantees they are the same company, so
                // the id-based match is used.
                save.setCompanyId(extCompany.getCompanyId());

                companyService.saveAndFlush(save);

                // Existing orgs for this tenant and company are loaded so that their names and
                // codes can be refreshed below.
                orgStructs = orgService.findByTenantIdAndCompanyId(tenantId, save.getCompanyId());
            } else {
                //以税号为主更新
                if (null != saveObj.getUpdateTime() && sdf.format(saveObj.getUpdateTime()).equals(companyModel.getUpdateTime())) {
                    log.info("company.updateTime一致，不做操作id:{}", saveObj.getCompanyId());
                    return;
                }
                // With only a tax-number match, the local companyId is kept instead of the
                // message's externalId, so the existing row is the one updated.
                save.setCompanyId(saveObj.getCompanyId());

                companyService.saveAndFlush(save);

                orgStructs = orgService.findByTenantIdAndCompanyId(tenantId, save.getCompanyId());
            }
        }
        // When no org exists for this tenant and company, an enabled COMPANY-type org is created
        // from the saved company's name and code. Otherwise every matching org is renamed and
        // re-enabled.
        if (CollectionUtils.isEmpty(orgStructs)) {
            OrgStruct org = new OrgStruct();
            org.setTenantId(tenantId);
            org.setCompanyId(save.getCompanyId());
            org.setOrgName(save.getCompanyName());
            org.setOrgCode(save.getCompanyCode());
            org.setOrgType(OrgType.COMPANY.value());
            org.setStatus(1);
            org.setOrgDesc("zeus同步");
            orgService.saveOrgStructEntity(org);
        } else {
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
        // Parses the JSON into a tenant id, an account part and a user part. The checks below
        // throw when any of them, or the account's external id, is missing.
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
        //密码统一转为大写
        accountModel.setPassword(accountModel.getPassword().toUpperCase());

        // Keyed by accountId, so the same account found by more than one of email, mobile and
        // username counts once. For example, if email and mobile both find account 7, the size is
        // 1. If email finds 7 and username finds 9, the size is 2 and the message is rejected.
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
            log.error("zeus一个账号对应用户中心多个账号，email：{},mobile：{}，account：{}", accountModel.getEmail(), accountModel.getMobile(), accountModel.getAccountName());
            throw new IllegalArgumentException("zeus一个账号对应用户中心多个账号");
        }
        // No local account matches, so an account is created under the message's external id. The
        // raw and stored password both get the upper-cased value.
        if (accountMap.size() == 0) {
            //新增
            Account account = new Account();
            account.setAccountId(accountModel.getExternalId());
            account.setRawPassword(accountModel.getPassword());
            account.setPassword(accountModel.getPassword());
            account.setUsername(accountModel.getAccountName());
            account.setTelPhone(accountModel.getMobile());
            account.setEmail(accountModel.getEmail());
            //修改密码标志
            account.setChangePasswordFlag(false);
            account.setCreaterId(accountModel.getCreateUserId());
            account.setCreaterName(accountModel.getCreateUserId());
            try {
                account.setCreateTime(sdf.parse(accountModel.getCreateTime()));
            } catch (ParseException e) {
                //ingnore
            }
            account.setUpdaterId(accountModel.getUpdateUserId());
            account.setUpdaterName(accountModel.getUpdateUserId());
            try {
                account.setUpdateTime(sdf.parse(accountModel.getUpdateTime()));
            } catch (ParseException e) {
                //ingnore
            }
            // The account returned by the save supplies the accountId for the new user.
            account = accountDao.saveAndFlush(account);

            User user = new User();
            ZeusUser.Model.Build.buildUserEntity(user, userModel);
            // tenantId and accountId are set after the build helper runs, so these values win.
            user.setTenantId(tenantId);
            user.setAccountId(account.getAccountId());
            user.setCreaterId(userModel.getCreateUserId());
            user.setCreaterName(userModel.getCreateUserId());
            try {
                user.setCreateTime(sdf.parse(userModel.getCreateTime()));
            } catch (ParseException e) {
                //ingnore
            }
            user.setUpdaterId(userModel.getUpdateUserId());
            user.setUpdaterName(userModel.getUpdateUserId());
            try {
                user.setUpdateTime(sdf.parse(userModel.getUpdateTime()));
            } catch (ParseException e) {
                //ingnore
            }
            userDao.saveAndFlush(user);
        }
        // accountMap is not changed by the create branch, so a newly created account never falls
        // into this update branch.
        if (accountMap.size() == 1) {
            //修改
            Account account = accountMap.entrySet().stream().findFirst().get().getValue();
            // The single matched account must carry the same id as the message's external id, or
            // the message is rejected before anything is written.
            if (!account.getAccountId().equals(accountModel.getExternalId())) {
                String message = "zeus对应的accountId：{" + accountModel.getExternalId() + "}与用户中心accountId：{" + account.getAccountId() + "}不一致";
                throw new IllegalArgumentException(message);
            }

            //如果updateTime相同，不做状态更新
            if (sdf.format(account.getUpdateTime()).equals(accountModel.getUpdateTime())) {
                // An unchanged account skips only the account write, and the user part below is
                // still compared and saved.
                log.info("accout.updateTime一致，不做操作id:{}", account.getAccountId());
            } else {
                account.setRawPassword(accountModel.getPassword());
                account.setPassword(accountModel.getPassword());
                try {
                    account.setUpdateTime(sdf.parse(accountModel.getUpdateTime()));
                } catch (ParseException e) {
                    //ingnore
                }
                account.setUpdaterId(accountModel.getUpdateUserId());
                account.setUpdaterName(accountModel.getUpdateUserId());
                accountDao.saveAndFlush(account);
            }

            // The user is looked up by the user part's external id. If it is missing the method
            // throws, but any account update above has already been flushed.
            Optional<User> optionalUser = userDao.findById(userModel.getExternalId());
            if (!optionalUser.isPresent()) {
                throw new IllegalArgumentException("不存在的zeus.userId:" + userModel.getExternalId());
            }
            User user = optionalUser.get();
            //如果updateTime相同，不做状态更新
            if (sdf.format(user.getUpdateTime()).equals(userModel.getUpdateTime())) {
                log.info("user.updateTime一致，不做操作id:{}", user.getId());
                // The user is unchanged, so nothing more is written.
                return;
            }
            ZeusUser.Model.Build.buildUserEntity(user, userModel);
            user.setTenantId(tenantId);
            user.setAccountId(account.getAccountId());
            try {
                user.setUpdateTime(sdf.parse(userModel.getUpdateTime()));
            } catch (ParseException e) {
                //ingnore
            }
            user.setUpdaterId(userModel.getUpdateUserId());
            user.setUpdaterName(userModel.getUpdateUserId());
            userDao.saveAndFlush(user);
        }
    }


    /**
     * Updates an existing tenant from the message. It never creates one.
     */
    private void doTenant(String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        ZeusTenant.Model.TenantModel tenantModel = JSON.parseObject(content, ZeusTenant.Model.TenantModel.class);

        // A message without an external id is skipped without error, and it is still acked.
        Long externalId = tenantModel.getExternalId();
        if (null == externalId) {
            //跳过
            return;
        }
        // The tenant for this id is expected to exist, because its updateTime is read right away.
        Tenant tenant = tenantService.findById(externalId);
        //如果updateTime相同，不做状态更新
        if (sdf.format(tenant.getUpdateTime()).equals(tenantModel.getUpdateTime())) {
            log.info("tenant.updateTime一致，不做操作id:{}", tenant.getTenantId());
            return;
        }
        tenant.setTenantCode(tenantModel.getTenantCode());
        tenant.setTenantName(tenantModel.getTenantName());
        // The status arrives as a string. A non-numeric value throws NumberFormatException before
        // the save, and handleMessage logs it.
        tenant.setStatus(Integer.parseInt(tenantModel.getStatus()));
        tenant.setUpdaterId(tenantModel.getUpdateUserId());
        tenant.setUpdaterName(tenantModel.getUpdateUserId());
        try {
            tenant.setUpdateTime(sdf.parse(tenantModel.getUpdateTime()));
        } catch (ParseException e) {
            //ingnore
        }
        // Code, name, status and updater fields are written. Other tenant fields keep their stored
        // values.
        tenantDao.saveAndFlush(tenant);
    }

    /**
     * Replaces a user's org bindings with the orgs of the companies listed in the message, within
     * the user's own tenant.
     */
    private void doUserRelCompany(String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        ZeusUserRelCompany.Model.ZeusUserRelCompanyModel relModel = JSON.parseObject(content, ZeusUserRelCompany.Model.ZeusUserRelCompanyModel.class);

        // A message without a user id is skipped without error, and it is still acked.
        Long userId = relModel.getUserId();

        if (null == userId) {
            //跳过
            return;
        }
        // The user must exist even when the company list is empty, so an unknown user stops the
        // delete below too.
        Optional<User> optionalUser = userDao.findById(userId);
        if (!optionalUser.isPresent()) {
            throw new IllegalArgumentException("不存在的用户id:" + userId);
        }
        // An empty or missing company list removes all of this user's org relations.
        if (CollectionUtils.isEmpty(relModel.getList())) {
            //全删
            orgUserRelDao.deleteByUserId(userId);
            return;
        }
        User user = optionalUser.get();

        // A set is used so that orgs shared by several listed companies are collected once.
        // Companies with no org in the user's tenant add nothing.
        Set<Long> orgIds = new HashSet<>();
        for (Long companyId : relModel.getList()) {
            Set<Long> set = orgService.findByTenantIdAndCompanyId(user.getTenantId(), companyId).stream().map(e -> e.getOrgId()).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(set)) {
                orgIds.addAll(set);
            }
        }
        // If none of the listed companies has an org, bindOrgs is not called and the existing
        // bindings stay as they are.
        if (!CollectionUtils.isEmpty(orgIds)) {
            // Passes the tenant, user and collected org ids with the fixed null and boolean
            // arguments shown; their effect depends on bindOrgs.
            userService.bindOrgs(user.getTenantId(), userId, orgIds, null, true, false, false);
        }
    }


}
