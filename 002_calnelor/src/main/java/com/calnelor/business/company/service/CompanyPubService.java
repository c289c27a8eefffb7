/*
 * Publishes a company, with its organization company numbers and extensions, as a JSON message to
 * the pub/sub service, using a Guava AsyncEventBus backed by its own thread pool. pub posts a
 * Context holding the company id, and the listener registered in afterPropertiesSet receives it on
 * a pool thread and calls pubMsg. pubMsg waits, loads the company, tenants, organization and
 * extensions, and sends the message. afterPropertiesSet must have run before pub, since the bus
 * and pool are created there, and destroy shuts the pool down.
 */
package com.calnelor.business.company.service;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.calnelor.business.pub.service.PubsubService;
import com.calnelor.business.tenant.service.OrgUserService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.OrgCompanynoDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyExtension;
import com.calnelor.entity.OrgCompanyRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.json.ExtensionView;
import com.calnelor.utils.ThreadPoolConfig;

import io.geewit.web.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import lombok.Builder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CompanyPubService implements InitializingBean, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(OrgUserService.class);
    private static final String EVENT_BUS_COMPANY_PUB = "EVENT_BUS_COMPANY_PUB";
    @Autowired
    private CompanyDao companyDao;
    @Autowired
    private OrgStructDao orgStructDao;
    @Autowired
    private TenantCompanyRelDao tenantCompanyRelDao;
    @Autowired
    private OrgCompanynoDao orgCompanynoDao;

    /**
     * This is an optional bean: when none exists the field stays null and pubMsg returns without
     * sending.
     */
    @Autowired(required = false)
    private PubsubService pubsubService;

    @Autowired
    private CompanyExtensionService companyExtensionService;
    @Value("${xforce.pub.company:xforce.tenant.company}")
    private String companyPubCode;

    private AsyncEventBus asyncEventBus;
    private ThreadPoolExecutor threadPoolExecutor;

    @Override
    public void destroy() {
        // shutdown stops new tasks but lets already queued publications run to completion.
        this.threadPoolExecutor.shutdown();
    }

    @Override
    public void afterPropertiesSet() {
        // The pool has 20 core and 50 maximum threads, with a queue of 1500 pending events.
        this.threadPoolExecutor = ThreadPoolConfig.config().corePoolSize(20).maximumPoolSize(50).queueSize(1500).name(EVENT_BUS_COMPANY_PUB).build();
        // Exceptions thrown by the subscriber are only logged, together with the subscriber
        // context as JSON; the caller of pub never sees them.
        this.asyncEventBus = new AsyncEventBus(this.threadPoolExecutor, (exception, context) -> {
            logger.error(exception.getMessage(), exception);
            logger.error("context:{}", JsonUtils.toJson(context));
        });
        this.asyncEventBus.register(new AsyncProcessListener());
    }

    public void pub(Long companyId) {
        logger.info("异步company pub,companyId={}", companyId);
        Context context = Context.builder().companyId(companyId).build();
        try {
            // This returns once the event is handed to the pool and publishing happens later on
            // another thread, so a missing company or a send failure is not reported to the
            // caller.
            this.asyncEventBus.post(context);
        } catch (Exception e) {
            String message = "公司信息pub失败，当前服务器繁忙，请稍后重试";
            logger.error(message, e);
            throw new RuntimeException(message);
        }
    }

    public void pubMsg(Long companyId) {
        try {
            // Waits 10 seconds before reading the company; an interrupt is logged and processing
            // continues.
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
            logger.error("error", e);
        }
        if(null == pubsubService) {
            logger.info("pubsubService == null, pubsub.enable=false");
            return;
        }
        Optional<Company> optionalCompany = companyDao.findById(companyId);
        if(!optionalCompany.isPresent()) {
            logger.info("company pub error，company is null companyId={}", companyId);
            return;
        }
        Company company = optionalCompany.get();
        List<Tenant> tenants = tenantCompanyRelDao.findTenantsByCompanyId(companyId);
        if(CollectionUtils.isEmpty(tenants)) {
            logger.info("company pub error，tenant is null companyId={}", companyId);
            return;
        }
        // When several tenants are linked, only the first one returned names the message's tenant.
        Tenant tenant = tenants.get(0);
        logger.info("company pub companyId={}", companyId);
        List<OrgStruct> orgList = orgStructDao.findByCompanyId(companyId);
        OrgStruct org = null;
        if(!CollectionUtils.isEmpty(orgList)) {
            // Likewise, only the first organization's company numbers are attached.
            org = orgList.get(0);
        }
        List<OrgCompanyRel> companyNos =null;
        if (null != org){
            companyNos= orgCompanynoDao.findByOrgId(org.getOrgId());
            company.setCompanyNos(companyNos.stream().map(OrgCompanyRel::getCompanyNo).collect(Collectors.toList()));
        }

        // Extensions replace the company's field only when some exist; otherwise whatever the
        // loaded entity holds is kept.
        List<CompanyExtension> extensions = companyExtensionService.findByComapnyId(companyId);
        if(!CollectionUtils.isEmpty(extensions)) {
            company.setExtensions(extensions);
        }

        Map<String, String> tagkvs = new HashMap<>();
        tagkvs.put("requestName", companyPubCode);
        // The tenant id is sent both as the tenantId tag and as the businessNo tag.
        tagkvs.put("tenantId", tenant.getTenantId().toString());
        tagkvs.put("businessNo", tenant.getTenantId().toString());

        try {
            // The ExtensionView.Extension view selects which company fields go into the JSON.
            String saveObjJson = JsonUtils.toJson(company, ExtensionView.Extension.class);
            logger.info("company pub saveObj = {}", saveObjJson);
            String msgId = pubsubService.sendMessage(this.companyPubCode, saveObjJson, tagkvs);
            logger.info("company pub success msgId={},companyId={}", msgId, companyId);
        } catch (Exception e) {
            // Failures are logged and swallowed, so nothing retries the message.
            logger.error("xforce.pub.company error", e);
        }
    }

    /**
     * The class is non-static so that doProcess can call pubMsg on the enclosing service.
     */
    protected class AsyncProcessListener {

        /**
         * Guava routes each posted Context to this method by its parameter type.
         */
        @Subscribe
        public void doProcess(Context context) {
            logger.info("AsyncProcessListener.doProcess.company.pub,context.companyId = {}", context.companyId);
            pubMsg(context.companyId);
        }
    }

    @Builder
    static class Context {
        private Long companyId;
    }
}
