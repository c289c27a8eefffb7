/*
 * Queues user binding for an organisation node so it runs in the background. autoBindParentUsers
 * checks the ids and posts a Context to a Guava AsyncEventBus. The bus runs AsyncProcessListener
 * on the injected executor. The listener waits a second, then calls
 * WrapperOrgVirtualNodeUserService.autoBindUsers. The bus exists only after Spring calls
 * afterPropertiesSet.
 */
package com.calnelor.business.org.virtual.service;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.calnelor.business.tenant.service.WrapperOrgVirtualNodeUserService;

import java.util.concurrent.ThreadPoolExecutor;

import lombok.Builder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AsyncOrgVirtualNodeUserService implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(AsyncOrgVirtualNodeUserService.class);

    private final static long SLEEP_MILLS = 1000L;

    private AsyncEventBus asyncEventBus;

    private final ThreadPoolExecutor threadPoolExecutor;
    private final WrapperOrgVirtualNodeUserService wrapperOrgVirtualNodeUserService;

    public AsyncOrgVirtualNodeUserService(
            final WrapperOrgVirtualNodeUserService wrapperOrgVirtualNodeUserService,
            @Qualifier("asyncThreadPoolExecutor") final ThreadPoolExecutor threadPoolExecutor) {
        this.threadPoolExecutor = threadPoolExecutor;
        this.wrapperOrgVirtualNodeUserService = wrapperOrgVirtualNodeUserService;
    }

    @Override
    public void afterPropertiesSet() {
        // Subscriber exceptions thrown on pool threads are only logged here and never reach the
        // caller of post.
        asyncEventBus = new AsyncEventBus(threadPoolExecutor, (exception, context) -> {
            log.error(exception.getMessage(), exception);
        });
        asyncEventBus.register(new AsyncProcessListener());
    }

    public void autoBindParentUsers(Long tenantId, Long nodeId) {
        log.info("tenantId:{}, nodeId: {}", tenantId, nodeId);
        // Null or zero ids return before anything is queued, e.g. tenantId 5 with nodeId 0 returns
        // at once; negative ids pass this check.
        if (null == tenantId || 0 == tenantId || null == nodeId || 0 == nodeId) {
            log.info("tenantId == 0 || nodeId == 0, return");
            return;
        }

        Context context = Context.builder().tenantId(tenantId).nodeId(nodeId).build();
        try {
            // Returns without waiting for the bind; a failure to post becomes an
            // IllegalArgumentException with a user-facing message.
            asyncEventBus.post(context);
        } catch (Exception e) {
            log.error("asyncExcelProcess:" + e.getMessage(), e);
            throw new IllegalArgumentException("导入数据失败，当前服务器繁忙，请稍后重试");
        }
    }

    @Builder
    static class Context {
        /**
         * Lombok builder target; the fields are primitive, so the boxed ids are unboxed when the
         * Context is built, after the null check above.
         */
        long tenantId;
        long nodeId;
    }

    protected class AsyncProcessListener {

        @Subscribe
        public void doProcess(Context context) {
            log.info("AsyncProcessListener.doProcess, context.tenantId = {}, context.nodeId = {}", context.tenantId, context.nodeId);
            // Skips negative node ids, which the entry check in autoBindParentUsers lets through.
            if (context.nodeId > 0) {
                try {
                    Thread.sleep(SLEEP_MILLS);
                } catch (InterruptedException e) {
                    log.warn(e.getMessage());
                    // Restores the interrupt flag; the finally block still runs the bind
                    // afterwards.
                    Thread.currentThread().interrupt();
                } finally {
                    try {
                        wrapperOrgVirtualNodeUserService.autoBindUsers(context.tenantId, context.nodeId);
                    } catch (Exception e1) {
                        // Bind failures are logged and swallowed, so the bus exception handler
                        // never sees them.
                        log.warn(e1.getMessage());
                    }
                }
            }
        }
    }
}
