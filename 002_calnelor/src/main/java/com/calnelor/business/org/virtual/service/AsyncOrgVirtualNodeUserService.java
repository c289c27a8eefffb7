/*
 * Runs automatic user binding for a virtual organization node in the background.
 * afterPropertiesSet builds an AsyncEventBus on the injected thread pool and registers one
 * listener, so it must run before autoBindParentUsers can post. autoBindParentUsers checks the ids
 * and posts a Context. On a pool thread, the listener waits one second and then calls
 * WrapperOrgVirtualNodeUserService.autoBindUsers, logging any failure instead of rethrowing it.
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

    /**
     * Delay in milliseconds the listener waits before binding each node.
     */
    private static final long SLEEP_MILLS = 1000L;

    /**
     * Not final because it is created in afterPropertiesSet; it stays null until Spring calls that
     * method.
     */
    private AsyncEventBus asyncEventBus;

    private final ThreadPoolExecutor threadPoolExecutor;

    private final WrapperOrgVirtualNodeUserService wrapperOrgVirtualNodeUserService;

    public AsyncOrgVirtualNodeUserService(WrapperOrgVirtualNodeUserService wrapperOrgVirtualNodeUserService,
                                          @Qualifier("asyncThreadPoolExecutor") ThreadPoolExecutor threadPoolExecutor){
        this.threadPoolExecutor = threadPoolExecutor;
        this.wrapperOrgVirtualNodeUserService = wrapperOrgVirtualNodeUserService;
    }

    @Override
    public void afterPropertiesSet() {
        // Guava calls this handler for exceptions thrown by subscribers, so listener failures are
        // only logged.
        this.asyncEventBus = new AsyncEventBus(threadPoolExecutor, (exception, context) -> log.error(exception.getMessage(), exception));
        this.asyncEventBus.register(new AsyncProcessListener());
    }

    protected class AsyncProcessListener {

        @Subscribe
        public void doProcess(Context context) {
            log.info("AsyncProcessListener.doProcess, context.tenantId = {}, context.nodeId = {}", context.tenantId, context.nodeId);

            // Non-positive node ids are dropped here, so negative ids that pass the zero check in
            // autoBindParentUsers still do nothing; tenantId is not checked again.
            if(context.nodeId > 0) {
                try {
                    // The finally block runs the binding even if the sleep is interrupted, and the
                    // interrupt flag is restored for the pool thread.
                    Thread.sleep(SLEEP_MILLS);
                } catch (InterruptedException e){
                    log.warn(e.getMessage());

                    Thread.currentThread().interrupt();
                } finally {
                    try {
                        // Exceptions are logged as warnings and swallowed, so a failed binding is
                        // not retried.
                        wrapperOrgVirtualNodeUserService.autoBindUsers(context.tenantId, context.nodeId);
                    } catch (Exception e) {
                        log.warn(e.getMessage());
                    }
                }
            }
        }
    }

    public void autoBindParentUsers(Long tenantId,Long nodeId){
        log.info("tenantId:{}, nodeId: {}", tenantId, nodeId);

        // Null and zero ids return quietly without posting; the Context fields are primitive
        // longs, so a null would otherwise fail on unboxing.
        if(tenantId == null || tenantId == 0 || nodeId == null || nodeId == 0){
            log.info("tenantId == 0 || nodeId == 0, return");

            return ;
        }

        final Context context = Context.builder()
                .tenantId(tenantId).nodeId(nodeId)
                .build();

        try {
            // An exception thrown while posting is logged and rethrown as IllegalArgumentException
            // with a server-busy message, so the caller sees the failure.
            asyncEventBus.post(context);
        } catch (Exception e){
            log.error("asyncExcelProcess:" + e.getMessage(), e);

            throw new IllegalArgumentException("导入数据失败，当前服务器繁忙，请稍后重试");
        }
    }

    @Builder
    static class Context {
        long tenantId;
        long nodeId;
    }
}
