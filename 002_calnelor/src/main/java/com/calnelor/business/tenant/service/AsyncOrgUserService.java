/*
 * Runs the binding of users to an organization on a pool thread instead of the caller's thread.
 * afterPropertiesSet builds an AsyncEventBus on the injected ThreadPoolExecutor and registers the
 * inner listener. autoBindParentUsers checks the ids and posts a Context stamped with the post
 * time. On a pool thread, the listener sleeps for the configured delay and then calls
 * OrgUserService.autoBindUsers. afterPropertiesSet must run before any post, since the bus field
 * is null until then.
 */
package com.calnelor.business.tenant.service;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.Builder;
import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 异步分配组织用户.
 */
@Service
public class AsyncOrgUserService implements InitializingBean, DisposableBean {

  private static final Logger logger = LoggerFactory.getLogger(AsyncOrgUserService.class);

  /**
   * Delay in milliseconds before binding starts; it is 3000 when the property is not set.
   */
  @Value("${xforce.tenant.auto-bind-org-user-sleep-mills:3000}")
  private Long autoBindOrgUserSleepMills;

  private AsyncEventBus asyncEventBus;

  @Autowired
  private ThreadPoolExecutor threadPoolExecutor;

  @Autowired
  private OrgUserService orgUserService;


  /**
   * 初始化eventBus.
   *
   */
  @Override
  public void afterPropertiesSet() {

    // This handler only logs exceptions thrown by subscribers, so they never reach the caller of
    // autoBindParentUsers.
    asyncEventBus = new AsyncEventBus(threadPoolExecutor, (exception, context) -> {

      logger.error(exception.getMessage(), exception);

    });

    asyncEventBus.register(new AsyncProcessListener());

  }

  /**
   * 分配组织用户.
   *
   */
  public void autoBindParentUsers(final Long tenantId, final Long orgId) {

    logger.info("tenantId:{}, orgId: {}", tenantId, orgId);

    // Null or zero ids end the call without posting; negative ids pass here, but the listener's
    // orgId > 0 check drops a negative orgId.
    if (Objects.isNull(tenantId) || tenantId == 0 || Objects.isNull(orgId) || orgId == 0) {
      logger.info("tenantId == 0 || orgId == 0, return");
      return;
    }

    val context = Context.builder().tenantId(tenantId).orgId(orgId).startTime(System.currentTimeMillis()).build();

    try {

      // An exception while handing the event to the executor becomes an IllegalArgumentException
      // with a server-busy message.
      asyncEventBus.post(context);

    } catch (Exception e) {

      logger.error("asyncExcelProcess:" + e.getMessage(), e);
      throw new IllegalArgumentException("导入数据失败，当前服务器繁忙，请稍后重试");
    }
  }

  /**
   * destroy.
   *
   */
  @Override
  public void destroy() {
    // no op
  }

  /**
   * 异步上下文.
   *
   */
  @Builder
  static class Context {

    //租户编号
    long tenantId;

    //组织编号
    long orgId;
    //开始时间
    long startTime;

  }

  /**
   * 异步事件处理.
   *
   */
  protected class AsyncProcessListener {

    /**
     * 事件处理.
     *
     */
    @Subscribe
    public void doProcess(final Context context) {

      logger.info(
          "AsyncOrgUserService:current active thread={}, max thread count={},"
              + "current queue size={},task count={},completed task count={}", threadPoolExecutor.getActiveCount(),
          threadPoolExecutor.getLargestPoolSize(), threadPoolExecutor.getQueue().size(),
          threadPoolExecutor.getTaskCount(), threadPoolExecutor.getCompletedTaskCount());

      // waitTime is the time since the post; for example, 3000 minus 2950 gives 50 ms spent
      // waiting for a pool thread.
      logger.info("AsyncProcessListener.doProcess, context.tenantId = {}, context.orgId = {}, waitTime={}",
          context.tenantId, context.orgId, (System.currentTimeMillis() - context.startTime));

      if (context.orgId > 0) {

        try {
          // The finally block runs the binding even when the sleep is interrupted, after the
          // interrupt flag is restored.
          Thread.sleep(autoBindOrgUserSleepMills);
        } catch (InterruptedException e) {
          logger.warn(e.getMessage());
          //恢复中断标志
          Thread.currentThread().interrupt();
        } finally {

          try {
            orgUserService.autoBindUsers(context.tenantId, context.orgId, context.startTime);

          } catch (Exception e) {
            // A binding failure is only logged as a warning, without a stack trace, and is not
            // retried.
            logger.warn(e.getMessage());
          }

        }
      }
    }
  }

}
