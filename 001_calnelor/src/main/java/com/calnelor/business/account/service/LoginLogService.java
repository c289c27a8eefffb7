/*
 * Records and reads user login history: create writes one log row per login off the caller's
 * thread, and page and getLoginLog read rows back by query filters or by account.
 */
package com.calnelor.business.account.service;

import com.calnelor.api.model.LoginLogModel;
import com.calnelor.dao.LoginLogDao;
import com.calnelor.entity.LoginLog;
import com.calnelor.query.LoginLogQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.repository.query.Param;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LoginLogService {
    private static final Logger log = LoggerFactory.getLogger(LoginLogService.class);
    private final LoginLogDao loginLogDao;

    public LoginLogService(LoginLogDao loginLogDao) {
        this.loginLogDao = loginLogDao;
    }

    public Page<LoginLog> page(LoginLogModel.Request.Query query, Pageable pageable) {
        Specification<LoginLog> specification = LoginLogQueryHelper.querySpecification(query);
        return loginLogDao.findAll(specification, pageable);
    }

    /**
     * When called through the Spring proxy, this runs on the asyncThreadPoolExecutor bean. The
     * caller therefore returns before the row is written and does not see any exception or
     * rollback. saveAndFlush pushes the insert to the database inside this method's own
     * transaction.
     */
    @Async("asyncThreadPoolExecutor")
    @Transactional(rollbackFor = Exception.class)
    public void create(LoginLogModel.Request.Save save) {
        log.info("用户登录:tenantId:{},accountId:{},userId:{},loginName:{},loginTime:{}",
                save.getTenantId(),
                save.getAccountId(),
                save.getUserId(),
                save.getLoginName(),
                save.getLoginTime());
        LoginLog entity = new LoginLog();
        BeanUtils.copyProperties(save, entity);
        loginLogDao.saveAndFlush(entity);
    }

    /**
     * Returns every log row for the account in one unpaged list; page is the paged alternative.
     */
    public List<LoginLog> getLoginLog(@Param("accountId") Long accountId) {
        return this.loginLogDao.findByAccountId(accountId);
    }
}
